package com.ibm.jzos;

/**
 * Thrown by native code when a system call fails; the message names the call and the errno text.
 */
public class ErrnoException extends Exception {
	/**
	 * The message is passed through unchanged, e.g. "posix_spawn: No such file or directory".
	 */
	public ErrnoException(String message) {
		super(message);
	}
}
