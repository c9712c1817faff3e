/*
 * Runs real commands through Exec, so sh, cat, seq, sleep and true must be on the path. runMain
 * swaps the System streams for in-memory ones around Exec.main; the other tests build an Exec,
 * call run() to start the child, then use its stdin writer, output readers, error lines and return
 * code.
 */
package com.ibm.jzos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.Writer;
import java.util.Arrays;

import org.junit.Test;

public class ExecTest {

	/**
	 * Returns what main printed to stdout; stderr lands in the caller's err buffer.
	 */
	private static String runMain(String[] args, String stdin, ByteArrayOutputStream err) throws Exception {
		InputStream in = System.in;
		PrintStream out = System.out, errStream = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setIn(new ByteArrayInputStream(stdin.getBytes()));
		System.setOut(new PrintStream(captured, true));
		System.setErr(new PrintStream(err, true));
		try {
			Exec.main(args);
		} finally {
			System.setIn(in);
			System.setOut(out);
			System.setErr(errStream);
		}
		return captured.toString();
	}

	@Test
	public void mainPrintsOutputReturnCodeAndErrorLines() throws Exception {
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		String out = runMain(new String[] {"sh", "-c", "echo one; echo two; echo bad >&2; exit 3"}, "", err);
		// The 3 comes from the exit status, and the stderr line reaches only err.
		assertEquals("one\ntwo\nReturn code: 3\n", out);
		assertEquals("bad\n", err.toString());
	}

	@Test
	public void mainReadsCommandFromStdin() throws Exception {
		// With no arguments main prompts, then runs the command read from stdin.
		String out = runMain(new String[0], "echo hello there\n", new ByteArrayOutputStream());
		assertEquals("Enter a command:\nhello there\nReturn code: 0\n", out);
	}

	@Test
	public void stdinWriterReachesChild() throws Exception {
		Exec exec = new Exec("cat");
		exec.run();
		Writer writer = exec.getStdinWriter();
		writer.write("abc\nxyz\n");
		// Closing gives cat end of file, so it can exit.
		writer.close();
		StringBuffer buf = new StringBuffer();
		exec.consumeOutput(buf);
		assertEquals("abc\nxyz\n", buf.toString());
		assertEquals(0, exec.getReturnCode());
	}

	@Test
	public void stdinHonoursEncodingPropertyAndStdoutStreamGivesBytes() throws Exception {
		// Set before the Exec is built; under ISO-8859-1 the é becomes the single byte 0xe9, which
		// the raw stdout stream returns unchanged.
		System.setProperty(Exec.CHILD_PROCESS_INPUT_ENCODING_PROPERTY, "ISO-8859-1");
		try {
			Exec exec = new Exec(new String[] {"cat"});
			exec.run();
			Writer writer = exec.getStdinWriter();
			writer.write("\u00e9\n");
			writer.close();
			assertArrayEquals(new byte[] {(byte) 0xe9, '\n'}, exec.getStdoutStream().readAllBytes());
			assertEquals(0, exec.getReturnCode());
		} finally {
			System.clearProperty(Exec.CHILD_PROCESS_INPUT_ENCODING_PROPERTY);
		}
	}

	@Test
	public void keepsFirstErrorLinesAndReadsAll() throws Exception {
		// more stderr than a pipe holds: the child ends only if every line is read
		Exec exec = new Exec(new String[] {"sh", "-c", "seq 1 30000 >&2; echo done"});
		// Only "1" and "2" are kept, yet "done" and a zero return code show that every later line
		// was still drained.
		exec.setMaxErrorLines(2);
		exec.run();
		assertEquals("done", exec.readLine());
		assertEquals(0, exec.getReturnCode());
		assertEquals(Arrays.asList("1", "2"), exec.getErrorLines());
	}

	@Test
	public void silentChildIsDestroyedAfterTimeout() throws Exception {
		Exec exec = new Exec(new String[] {"sleep", "30"});
		// The child prints nothing, so only the timeout can end it.
		exec.setTimeout(300);
		exec.run();
		exec.getReturnCode();
		assertTrue(exec.isTimedOut());
		assertTrue(exec.isDestroyed());
	}

	@Test(timeout = 10000)
	public void childHungAfterPartialStderrLineIsDestroyed() throws Exception {
		// Stderr ends without a newline before the hang, so the partial "half" must still count as
		// a line.
		Exec exec = new Exec(new String[] {"sh", "-c", "printf half >&2; exec sleep 30"});
		exec.setTimeout(300);
		exec.run();
		exec.getReturnCode();
		assertTrue(exec.isTimedOut());
		assertEquals(Arrays.asList("half"), exec.getErrorLines());
	}

	@Test
	public void outputReaderAndStdoutStreamExcludeEachOther() throws Exception {
		Exec exec = new Exec("true");
		exec.run();
		// Taking one stdout view makes the other throw; getReturnCode waits for each child.
		exec.getOutputReader();
		assertThrows(IllegalStateException.class, exec::getStdoutStream);
		exec.getReturnCode();
		Exec other = new Exec("true");
		other.run();
		other.getStdoutStream();
		assertThrows(IllegalStateException.class, other::getOutputReader);
		other.getReturnCode();
	}
}
