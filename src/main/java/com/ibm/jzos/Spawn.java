package com.ibm.jzos;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Spawn starts a child process through native code.
 * 
 * <p>The stdin and stdout streams to the child process are binary;
 * stderr lines are collected by a background thread.
 */
class Spawn {
	static {
		ZUtil.touch();   // make sure the native library is loaded
	}

	private FileDescriptor childIn = new FileDescriptor();
	private FileDescriptor childOut = new FileDescriptor();
	private FileDescriptor childErr = new FileDescriptor();
	private InputStream childStdoutStream;
	private InputStream childStderrStream;
	private OutputStream childStdinStream;
	private int childPid;
	private ArrayList stderrLines = new ArrayList();
	private Thread stderrThread;

	public void execute(String path, String[] args, String[] env) throws ErrnoException {
		// The native call fills the three descriptors with the child's pipe ends before they are
		// wrapped in streams.
		childPid = spawn(path, childIn, childOut, childErr, args, env);
		childStdinStream = new FileOutputStream(childIn);
		childStdoutStream = new FileInputStream(childOut) {
			// always report no bytes available
			public int available() { return 0; }  
		};
		childStderrStream = new FileInputStream(childErr) {
			// always report no bytes available
			public int available() { return 0; }  
		};
		// Stderr reading starts at once so the child cannot stall on a full stderr pipe before
		// waitChild().
		readStderr();
	}
	
	public int waitChild() throws RcException {
		try {
			return waitPid(childPid);
		} finally {
			// wait for the stderr reader thread to finish
			try { stderrThread.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
		}
	}
	
	public OutputStream getChildStdinStream() {
		return childStdinStream;
	}

	public InputStream getChildStdoutStream() {
		return childStdoutStream;
	}

	public List getStderrLines() {
		return stderrLines;
	}

	private native int spawn(String path, FileDescriptor stdin, FileDescriptor stdout, 
			FileDescriptor stderr, String[] args, String[] env) throws ErrnoException;

	private native int waitPid(int pid) throws RcException;
	
	private void readStderr() {		
		stderrThread = new Thread() {
			public void run() {
				try {
					BufferedReader rdr = new BufferedReader(
							new InputStreamReader(childStderrStream, ZUtil.getDefaultPlatformEncoding()));
					String line;
					// All stderr lines are kept, without the limit that Exec applies.
					while ((line=rdr.readLine()) != null)
						stderrLines.add(line);
				} catch (IOException ioe) {
					// An IOException ends the thread with an unchecked exception; waitChild()
					// still returns after the join.
					throw new RuntimeException(ioe);
				} finally {
					// closes the stderr pipe once its end is reached or a read fails
					try { childStderrStream.close(); } catch (IOException e) {}
				}
			}
		};
		stderrThread.start();
	}
}
