package com.ibm.jzos;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Exec drives a child process started from the JVM. Please note that stdin, stdout,
 * and stderr data streams from the child system process are not connected to related
 * descriptors in the parent JVM. Use Exec.getStdinWriter(), Exec.getOutputReader()
 * (or Exec.getStdoutStream()), and Exec.getErrorLines() to communicate with the child process. 
 *
 * A timer is associated with the child process.
 * If no output is read from the stdout or stderr data stream of the
 * child process within the timeout, the child process is destroyed and
 * timedOut will be set to true.
 * The default timer value is set to 10 seconds. Set the timer to a 
 * desired value <b>before</b> calling Exec.run().
 * The timer can be disabled by explicitly calling setTimeout( 0 ).
 */
public class Exec {
	/**
	 * Allow Exec to work with z/OS Unix files having a different encoding
	 * from the files in the JVM.
	 * i.e. Java String(input_encoding) -> child process char[](encoding)
	 */
	public static final String CHILD_PROCESS_INPUT_ENCODING_PROPERTY = "com.ibm.jzos.Exec.input.encoding";
	
	/**
	 * The Command string for the child process
	 */
	private String command;
	/**
	 * The arguments for the child process when using the List form
	 */
	private String[] cmdargs;
	/**
	 * Environment settings for the child process
	 */
	private String[] envp;
	/**
	 * The working directory for the
	 * child process
	 */
	private File dir;
	/**
	 * The Java object associated to the child process
	 */
	private Process process;
	/**
	 * The child process has completed and the stderr
	 * consumer has finished
	 */
	private boolean completed;
	/**
	 * The child process has exceeded its wait time and has 
	 * been destroyed
	 */
	private volatile boolean timedOut;
	/**
	 * The child process has been destroyed
	 */
	private volatile boolean destroyed;
	/**
	 * BufferedReader for the connection to stdout of the child process
	 */
	private BufferedReader stdoutReader;
	/**
	 * InputStream from the child process.
	 */
	private InputStream stdoutStream;
	/**
	 * Writer for the connection to stdin of the child process
	 */
	private BufferedWriter stdinWriter;
	/**
	 * StdErrConsumer is a task which runs in a thread 
	 * to collect stderr messages. By default, at most 
	 * 50 stderr lines are saved.
	 */
	private class StdErrConsumer implements Runnable {
		private volatile boolean stopRequested = false;
		private int maxLines = 50;
		/**
		 * Filled by the consumer thread while callers may read it through getErrorLines(); the
		 * list is not synchronized, so it is complete only after the thread has been joined.
		 */
		private List errorLines = new ArrayList();
		
		public void run() {
			int lineCount = 0;
			try {
				// Stderr is decoded with the current locale code page, not the child input
				// encoding property, which only applies to stdin.
				BufferedReader reader = new BufferedReader(
						getEncodedInputStreamReader(process.getErrorStream()));
				String line;
				// stopRequested is checked only between lines, so a blocked readLine ends only
				// when the stream closes or the read is interrupted by destroy().
				while (!stopRequested && (line = reader.readLine()) != null ) {
					// Lines past maxLines are still read and discarded so the child never blocks
					// on a full stderr pipe; a limit of zero or less keeps no lines.
					if (maxLines > 0 && lineCount < maxLines) {
						errorLines.add(line);
						lineCount++;
					}
					// Every stderr line, kept or not, counts as activity and postpones the
					// timeout.
					updateHealthTimer();
				}
			} catch (InterruptedIOException interIO) {
				System.out.println(Messages.getString("Exec.StdErrorThreadInterrupted"));
			} catch (IOException ioe) {
				System.out.println(Messages.getString("Exec.ExternalProcessException") + ioe.toString());
			}
		}
		public int getMaxLines() {
			return maxLines;
		}
		public void setMaxLines(int maxLines) {
			this.maxLines = maxLines;
		}
		public boolean isStopRequested() {
			return stopRequested;
		}
		public void setStopRequested(boolean stopRequested) {
			this.stopRequested = stopRequested;
		}
		public List getErrorLines() {
			return errorLines;
		}
	}
	private class ProcessHealthTimerTask extends TimerTask {
		private volatile long lastResponseTime = 0L;
		private int timeout = 10000;
		void setTimeout(int timeout) {
			this.timeout = timeout;
		}
		/**
		 * Synchronized with the timeout test in run(); destroy() runs outside that lock because it
		 * joins the stderr thread, which calls update() after each line.
		 */
		synchronized void update() {
			lastResponseTime = System.currentTimeMillis();
		}
		public void run() {
			boolean expired = false;
			synchronized (this) {
				// Fires when no activity has been seen for more than timeout ms; with timeout
				// 10000 and the last read at t, the first check after t+10000 destroys the child.
				// Checks run once a second, so the actual kill may come up to a second late.
				if (timeout > 0 && lastResponseTime + timeout < System.currentTimeMillis()) {
					System.out.println(Exec.class.getName() + Messages.getString("Exec.TimerTaskTimeout")); //$NON-NLS-1$
					// timedOut is set before destroy() so that a caller seeing destroyed already
					// sees timedOut as well.
					timedOut = true;
					expired = true;
				}
			}
			if (expired)
				destroy();
		}
	}
	private StdErrConsumer stdErrConsumer = new StdErrConsumer();
	private Thread stdErrConsumerThread;
	private ProcessHealthTimerTask healthTimerTask = new ProcessHealthTimerTask();
	private Timer healthTimer = new Timer();
	
	/** 
	 * @param command String containing the command to execute with
	 * the inherited environment and current directory.
	 * The command string is treated like a shell command, that is, it will be tokenized (split) using 
	 * the default StringTokenizer, usually broken up at white space.
	 */
	public Exec(String command) {
		this(command, null, null);
	}
	/** 
	 * @param command String containing the command to execute with
	 * the current directory.
	 * @param envp String containing a list of environment variable 
	 * settings   name=value pairs. if null, the child process 
	 * inherits the environment of the parent. 
	 */
	public Exec(String command, String[] envp) {
		this(command, envp, null);
	}
	/**
	 * @param command String containing the command to execute 
	 * @param envp String containing a list of environment variable 
	 * settings   name=value pairs. if null, the child process 
	 * inherits the environment of the parent.
	 * @param dir File for the working directory
	 * of the child process
	 */
	public Exec(String command, String[] envp, File dir) {
		this.command = command;
		this.envp = envp;
		this.dir = dir;
	}
	/** 
	 * @param cmdargs String [] containing the command to execute 
	 * with a list of arg tokens (no spaces in the args) with
	 * the inherited environment and current directory.
	 */
	public Exec(String[] cmdargs) {
		this(cmdargs, null, null);
	}
	/** 
	 * @param cmdargs String [] containing the command to execute with
	 * a list of arg tokens (no spaces in the args) with
	 * the current directory.
	 * @param envp String containing a list of environment variable 
	 * settings   name=value pairs. if null, the child process 
	 * inherits the environment of the parent. 
	 */
	public Exec(String[] cmdargs, String[] envp) {
		this(cmdargs, envp, null);
	}
	/**
	 * @param cmdargs String containing the command and args to execute 
	 * @param envp String containing a list of environment variable 
	 * settings   name=value pairs. if null, the child process 
	 * inherits the environment of the parent.
	 * @param dir File for the working directory
	 * of the child process
	 */
	public Exec(String[] cmdargs, String[] envp, File dir) {
		this.cmdargs = cmdargs;
		this.envp = envp;
		this.dir = dir;
	}

	/**
	 * Run a child process
	 * @param args Strings containing command arguments
	 */
	public static void main(String[] args) throws IOException {
		Exec exec;
		if (args.length == 0) {
			BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
			System.out.println(Messages.getString("Exec.EnterCommandPrompt"));
			exec = new Exec(stdin.readLine());
		} else {
			exec = new Exec(args);
		}
		exec.run();
		String line;
		while ((line = exec.readLine()) != null) {
			System.out.println(line);
		}
		System.out.println(Messages.getString("Exec.ReturnCode") + exec.getReturnCode());
		//  normally, you might not want to dump stderr after each command is run, but is
		// available to the caller after completion as well as after the process was destroyed.
		Iterator iter = exec.getErrorLines().iterator();
		while (iter.hasNext()) System.err.println(iter.next());
	}
	/**
	 * Query the encoding to be used for InputStreams to child processes.
	 * @return String containing encoding type
	 */
	public static String getChildProcessInputEncoding() {
		String encoding = System.getProperty(CHILD_PROCESS_INPUT_ENCODING_PROPERTY);
		if (encoding != null) return encoding;
		
		// On 1.4 JVMs file.encoding is not used and the locale code page is returned directly.
		if (System.getProperty("java.version").startsWith("1.4")) {
			return ZUtil.getCodePageCurrentLocale();
		} else {
			return System.getProperty("file.encoding", ZUtil.getCodePageCurrentLocale());
		}
	}
	/**
	 * get the first <n>
	 * lines written to stderr by the child process where, <n> is either
	 * the setMaxErrorLines() setting or 50 lines by default. 
	 * @return A List containing String objects capturing 
	 * whatever the child process wrote to stderr.
	 */
	public List getErrorLines() {
		return stdErrConsumer.getErrorLines();
	}
	/**
	 * set the maxErrorLines to be returned by getErrorLines()
	 * @param maxErrorLines int maximum lines to be kept.  If zero
	 * or negative, no error lines are kept.
	 */
	public void setMaxErrorLines(int maxErrorLines) {
		stdErrConsumer.setMaxLines(maxErrorLines);
	}
	/**
	 * getMaxErrorLines() get the maximum lines to keep from stderr
	 * output from the spawned process.  Note: this method may not
	 * be synced with the actual process status.   
	 * @return int the maximum number of stderr lines to save.
	 */
	public int getMaxErrorLines() {
		return stdErrConsumer.getMaxLines();
	}
	/** Return the code returned by the child process or, if the
	 * child process has not yet completed, wait until this is known or
	 * the child process times out.
	 * @return int exit status of the child process.
	 */
	public int getReturnCode() {
		// Runs only on the first call after a normal exit; later calls and calls after destroy()
		// go straight to exitValue().
		if (!completed && !destroyed) {
			while (true) {
				try {
					// Interrupts are swallowed and the wait retried, so this call blocks until the
					// child ends whatever the calling thread is asked to do.
					process.waitFor();
					break;
				} catch (InterruptedException e) {
				}
			}
			// The timer is cancelled only after the child has exited, so a hung child can still be
			// destroyed during this wait.
			healthTimer.cancel();
			try {
				// Joining the stderr thread ensures getErrorLines() holds every kept line once the
				// return code is known.
				stdErrConsumerThread.join();
			} catch (InterruptedException e) {
			}
			completed = true;
		}
		try {
			return process.exitValue();
		} catch (IllegalThreadStateException tse) {
			while (true) {
				try {
					return process.waitFor();
				} catch (InterruptedException e) {
				}
			}
		}
	}
	/**
	 * Get a reference to the child process' stdin stream for I/O
	 * to the child process.  Caution: do <b>NOT</b> use unless
	 *  you know the behavior of the child process.  In
	 *  general, use Exec.getStdinWriter() instead. 
	 * @return OutputStream the output stream for the spawned
	 * process.
	 */
	public OutputStream getStdinStream() {
		return process.getOutputStream();
	}
	/**
	 * Get a reference to the child process' stdin BufferedWriter for I/O
	 * to the child process.<br>
	 * The BufferedWriter will be encoded in the encoding given by
	 * getChildProcessInputEncoding().
	 * @return BufferedWriter the writer for the stdin of the spawned
	 * process.
	 */
	public BufferedWriter getStdinWriter() {
		// Created once and reused so buffered characters are not split across several writers.
		if (stdinWriter == null)
			stdinWriter = getEncodedOutputStreamWriter(getStdinStream());
		return stdinWriter;
	}
	/**
	 * Set the time out to wait for the child process to become
	 * active, before it is considered hung and will be
	 * destroyed.
	 * @param timeout ms to wait for the child process to 
	 * actively produce i/o, before 
	 * asserting the child process has hung and will be destroyed.
	 * If value is 0, the timer is effectively disabled.
	 */
	public void setTimeout(int timeout) {
		// Must be called before run() to govern the first check; 0 disables destruction entirely.
		healthTimerTask.setTimeout(timeout);
	}
	/**
	 * Connect to stdout and read the output
	 * leaving the child process result in a String buffer.
	 * Once called, the output of the child process cannot be read by
	 * calls to Exec.readLine().
	 * @param buf StringBuffer to append all output to.
	 */
	public void consumeOutput(StringBuffer buf) throws IOException {
		// Each line is appended with a '\n', so the original line terminators are not preserved.
		BufferedReader rdr = getOutputReader();
		String line;
		while ((line = rdr.readLine()) != null) {
			buf.append(line);
			buf.append('\n');
		}
	}
	/**
	 * Read and discard all stdout output of the child process.
	 */
	public void consumeOutput() throws IOException {
		BufferedReader rdr = getOutputReader();
		while (rdr.readLine() != null) ;
	}
	/**
	 * Get a line of output from the child process.
	 * @return a Sting containing a line of output from the child process.
	 * @throws IOException if there is an error reading
	 */
	public String readLine() throws IOException {
		return getOutputReader().readLine();
	}
	/**
	 * Get a reference to the child process' stdout stream,
	 * connected to a BufferedReader with the code page of the current locale. 
	 * Caution: do <b>NOT</b> use 
	 * if using Launcher or any other binary transmission method
	 * to the child process.
	 * @return BufferedReader the stdout stream for the child process
	 * @throws IllegalStateException if getStdoutStream() is already in use.
	 */
	public BufferedReader getOutputReader() {
		// stdout can be read either as characters or as bytes, never both, because each wrapper
		// buffers data the other would miss.
		if (stdoutStream != null)
			throw new IllegalStateException("getOutputReader cannot be used with getStdoutStream");
		if (stdoutReader == null)
			stdoutReader = new BufferedReader(getEncodedInputStreamReader(process.getInputStream())) {
				public int read() throws IOException {
					// Activity is recorded before the read, so a read that then blocks for long
					// still lets the timer fire.
					updateHealthTimer();
					return super.read();
				}
				public int read(char[] b, int o, int l) throws IOException {
					updateHealthTimer();
					return super.read(b, o, l);
				}
				public int read(char[] b) throws IOException {
					// Routed through the three-argument read so the timer is updated exactly once
					// per call.
					return read(b,0,b.length);
				}
				public String readLine() throws IOException {
					updateHealthTimer();
					return super.readLine();
				}
			};
		return stdoutReader;
	}
	/**
	 * Get a reference to the child process' stdout stream for
	 * I/O from the child process.
	 * Caution: do <b>NOT</b> use unless you know the behavior
	 * of the child process.  In general, use 
	 * Exec.getOutputReader() instead. 
	 * @return InputStream the stdout stream for the spawned
	 * process.
	 * @throws IllegalStateException if getOutputReader() is already in use.
	 */
	public InputStream getStdoutStream() {
		// The two stdout views exclude each other; see getOutputReader().
		if (stdoutReader != null)
			throw new IllegalStateException("getInputStream cannot be used with getOutputReader");
		if (stdoutStream == null)
			stdoutStream = new BufferedInputStream(process.getInputStream()) {
				// always report data as available
				public int available() {
					// Always 1, so callers that poll available() before reading will block in
					// read() instead of spinning on 0.
					return 1;
				}
				public int read() throws IOException {
					updateHealthTimer();
					return super.read();
				}
				public int read(byte[] b, int o, int l) throws IOException {
					updateHealthTimer();
					return super.read(b, o, l);
				}
				public int read(byte[] b) throws IOException {
					return read(b,0,b.length);
				}
			};
		return stdoutStream;
	}
	/**
	 * Query if the child process has been destroyed (did the timer expire?)
	 * @return boolean true if the child process has been destroyed
	 */
	public boolean isDestroyed() { return destroyed; }
	
	/**
	 * Query if the child process timed out
	 * @return true if the child process has timed out and has
	 * been destroyed
	 */
	public boolean isTimedOut() {
		return timedOut;
	}
	/** run() starts the command passed to the constructor
	 */
	public void run() throws IOException {
		if (command != null)
			process = Runtime.getRuntime().exec( command, envp, dir );
		else
			process = Runtime.getRuntime().exec( cmdargs, envp, dir );
		// start the timeout from the launch of the child process
		updateHealthTimer();
		// First check after 1 s, then every second; the Timer thread is non-daemon until
		// cancelled, so a disabled timer is cancelled at once.
		if (healthTimerTask.timeout > 0)
			healthTimer.schedule(healthTimerTask, 1000, 1000);
		else
			healthTimer.cancel();
		
		// A separate thread drains stderr so a child that writes much to stderr cannot block while
		// the caller reads stdout.
		stdErrConsumerThread = new Thread(stdErrConsumer);
		stdErrConsumerThread.start();
	}
	/** updateHealthTimer is called on *every* read from the stdout
	 * stream and every line read from the stderr stream of the child process.
	 */
	public void updateHealthTimer() {
		healthTimerTask.update();
	}
	/**
	 * <b>*** partially synchronized ***</b>
	 * destroy() is called by the timer task when its time
	 * associated with the child process has expired.
	 */
	private void destroy() {
		// Locks the Exec instance, not the timer task; destroy() runs after
		// ProcessHealthTimerTask.run() has released the task's own lock.
		synchronized (this) {
			process.destroy();
			destroyed=true;
		}
		// Cancelling from within the timer's own task stops further runs without waiting for the
		// current one.
		healthTimer.cancel();
		stdErrConsumer.setStopRequested(true);
		stdErrConsumerThread.interrupt();
		try {
			// Waits for the stderr thread so its lines are final once destroyed is observed by
			// getReturnCode().
			stdErrConsumerThread.join();
		} catch (InterruptedException e) {
		}
	}
	/**
	 * Obtain a stream reader for the given input stream with the appropriate encoding.
	 * @param is input stream to wrap.
	 * @return Reader reader for the indicated InputStream.
	 */
	private Reader getEncodedInputStreamReader(InputStream is) {
		try {
			return new InputStreamReader(is, ZUtil.getCodePageCurrentLocale());
		} catch (UnsupportedEncodingException uee) {
			// An unsupported locale code page is reported unchecked, so callers of reader creation
			// need no throws clause.
			throw new RuntimeException("Unsupported encoding", uee);  
		}
	}
	/**
	 * Obtain a buffered writer for the given output stream with the appropriate encoding.
	 * @param os output stream to wrap.
	 * @return BufferedWriter writer for the indicated OutputStream.
	 */
	private BufferedWriter getEncodedOutputStreamWriter(OutputStream os) {
		try {
			// Unlike the readers, stdin honours the encoding property and falls back to
			// file.encoding or the locale code page.
			String encoding = getChildProcessInputEncoding();
			return new BufferedWriter(new OutputStreamWriter(os, encoding));
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException("Unsupported encoding", uee);
		}
	}
}
