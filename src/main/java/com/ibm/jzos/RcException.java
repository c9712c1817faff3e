package com.ibm.jzos;

/**
 * Thrown by native code when waiting for a child process fails.
 */
public class RcException extends Exception {
	/**
	 * Carries only the message; no return code is kept as a field.
	 */
	public RcException(String message) {
		super(message);
	}
}
