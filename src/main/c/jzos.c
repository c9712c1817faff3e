/*
 * The native library of com.ibm.jzos (libjzos): the JNI methods of ZUtil and Spawn.
 */
#include <jni.h>
#include <langinfo.h>
#include <locale.h>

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
