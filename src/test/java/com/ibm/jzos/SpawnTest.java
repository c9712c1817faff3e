/*
 * Checks Spawn, which starts a program from a path, an argument vector and an optional
 * environment, and hands back the child's stdin and stdout as byte streams, its stderr as lines
 * and its exit status from waitChild. Each test closes the child's stdin before reading, so the
 * child sees end of file.
 */
package com.ibm.jzos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

import org.junit.Test;

public class SpawnTest {

	@Test
	public void childCopiesStdinAndReportsStderrAndExitStatus() throws Exception {
		Spawn spawn = new Spawn();
		spawn.execute("/bin/sh", new String[] {"sh", "-c", "cat; echo oops >&2; exit 3"}, null);
		OutputStream stdin = spawn.getChildStdinStream();
		// Bytes 0 and 0xff check that binary data passes through unchanged.
		stdin.write(new byte[] {0, 1, (byte) 0xff, '\n'});
		stdin.close();
		assertArrayEquals(new byte[] {0, 1, (byte) 0xff, '\n'}, new BufferedInputStream(spawn.getChildStdoutStream()).readAllBytes());
		assertEquals(3, spawn.waitChild());
		assertEquals(Arrays.asList("oops"), spawn.getStderrLines());
	}

	@Test
	public void finishedChildLeavesNoDescriptorOpen() throws Exception {
		// Counts this process's open descriptors; any pipe end left open after the three spawns
		// would raise the count.
		int before = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 3; i++) {
			Spawn spawn = new Spawn();
			spawn.execute("/bin/true", new String[] {"true"}, null);
			spawn.getChildStdinStream().close();
			spawn.getChildStdoutStream().close();
			spawn.waitChild();
		}
		assertEquals(before, new File("/proc/self/fd").list().length);
	}

	@Test
	public void childGetsTheGivenEnvironment() throws Exception {
		Spawn spawn = new Spawn();
		spawn.execute("/bin/sh", new String[] {"sh", "-c", "echo \"$GREETING\""}, new String[] {"GREETING=hi"});
		spawn.getChildStdinStream().close();
		assertEquals("hi\n", new String(new BufferedInputStream(spawn.getChildStdoutStream()).readAllBytes()));
		assertEquals(0, spawn.waitChild());
	}

	@Test
	public void missingProgramThrowsErrnoException() {
		ErrnoException e = assertThrows(ErrnoException.class,
				() -> new Spawn().execute("/no/such/program", new String[] {"program"}, null));
		// The message joins the name of the failing call and the errno text.
		assertEquals("posix_spawn: No such file or directory", e.getMessage());
	}
}
