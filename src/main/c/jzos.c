/*
 * The native library of com.ibm.jzos (libjzos): the JNI methods of ZUtil and Spawn.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <langinfo.h>
#include <locale.h>
#include <spawn.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>
#include <unistd.h>

extern char **environ;

JNIEXPORT jstring JNICALL
Java_com_ibm_jzos_ZUtil_getCodePageCurrentLocale(JNIEnv *env, jclass cls)
{
	/* the locale that the environment sets, without changing the process's own */
	locale_t loc = newlocale(LC_CTYPE_MASK, "", (locale_t) 0);
	jstring codePage;

	if (loc == (locale_t) 0)
		return (*env)->NewStringUTF(env, nl_langinfo(CODESET));
	codePage = (*env)->NewStringUTF(env, nl_langinfo_l(CODESET, loc));
	freelocale(loc);
	return codePage;
}

static void throwErrno(JNIEnv *env, const char *exceptionClass, const char *call, int err)
{
	char message[256];
	jclass cls = (*env)->FindClass(env, exceptionClass);

	snprintf(message, sizeof message, "%s: %s", call, strerror(err));
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, message);
}

/* copies a String[] into a NULL-terminated array of C strings; NULL for a null array */
static char **toCStrings(JNIEnv *env, jobjectArray array)
{
	jsize i, n;
	char **strings;

	if (array == NULL)
		return NULL;
	n = (*env)->GetArrayLength(env, array);
	strings = calloc(n + 1, sizeof(char *));
	for (i = 0; strings != NULL && i < n; i++) {
		jstring s = (jstring) (*env)->GetObjectArrayElement(env, array, i);
		const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
		strings[i] = strdup(chars);
		(*env)->ReleaseStringUTFChars(env, s, chars);
		(*env)->DeleteLocalRef(env, s);
	}
	return strings;
}

static void freeCStrings(char **strings)
{
	char **p;

	for (p = strings; p != NULL && *p != NULL; p++)
		free(*p);
	free(strings);
}

static void setFd(JNIEnv *env, jobject fileDescriptor, int fd)
{
	jfieldID fdField = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, fileDescriptor), "fd", "I");

	(*env)->SetIntField(env, fileDescriptor, fdField, fd);
}

JNIEXPORT jint JNICALL
Java_com_ibm_jzos_Spawn_spawn(JNIEnv *env, jobject self, jstring path, jobject stdinFd,
		jobject stdoutFd, jobject stderrFd, jobjectArray args, jobjectArray envp)
{
	/* pipes[0] feeds the child's stdin, pipes[1] and pipes[2] take its stdout and stderr */
	int pipes[3][2], opened, i, rc = 0;
	const char *call = "pipe2";
	char **argv = NULL, **childEnv = NULL;
	const char *cpath = NULL;
	pid_t pid;
	posix_spawn_file_actions_t actions;

	/* close-on-exec, so that no child inherits the parent's ends */
	for (opened = 0; opened < 3; opened++)
		if (pipe2(pipes[opened], O_CLOEXEC) != 0) {
			rc = errno;
			goto done;
		}
	call = "posix_spawn";
	cpath = (*env)->GetStringUTFChars(env, path, NULL);
	argv = toCStrings(env, args);
	childEnv = toCStrings(env, envp);
	if (cpath == NULL || argv == NULL || (envp != NULL && childEnv == NULL)) {
		rc = ENOMEM;
		goto done;
	}
	posix_spawn_file_actions_init(&actions);
	posix_spawn_file_actions_adddup2(&actions, pipes[0][0], 0);
	posix_spawn_file_actions_adddup2(&actions, pipes[1][1], 1);
	posix_spawn_file_actions_adddup2(&actions, pipes[2][1], 2);
	rc = posix_spawn(&pid, cpath, &actions, NULL, argv, childEnv != NULL ? childEnv : environ);
	posix_spawn_file_actions_destroy(&actions);

done:
	if (cpath != NULL)
		(*env)->ReleaseStringUTFChars(env, path, cpath);
	freeCStrings(argv);
	freeCStrings(childEnv);
	/* the child's ends always close here; the parent's ends too when the spawn failed */
	for (i = 0; i < opened; i++) {
		close(pipes[i][i == 0 ? 0 : 1]);
		if (rc != 0)
			close(pipes[i][i == 0 ? 1 : 0]);
	}
	if (rc != 0) {
		throwErrno(env, "com/ibm/jzos/ErrnoException", call, rc);
		return -1;
	}
	setFd(env, stdinFd, pipes[0][1]);
	setFd(env, stdoutFd, pipes[1][0]);
	setFd(env, stderrFd, pipes[2][0]);
	return pid;
}

JNIEXPORT jint JNICALL
Java_com_ibm_jzos_Spawn_waitPid(JNIEnv *env, jobject self, jint pid)
{
	int status;

	while (waitpid(pid, &status, 0) < 0)
		if (errno != EINTR) {
			throwErrno(env, "com/ibm/jzos/RcException", "waitpid", errno);
			return -1;
		}
	/* a child ended by a signal gets the shell's 128 + signal number */
	return WIFEXITED(status) ? WEXITSTATUS(status) : 128 + WTERMSIG(status);
}
