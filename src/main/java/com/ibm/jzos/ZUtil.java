package com.ibm.jzos;

import java.nio.charset.Charset;

/**
 * ZUtil holds the platform utilities of this package. Loading the class loads
 * the package's native library, jzos.
 */
public class ZUtil {
	static {
		// Runs once per class loader; if jzos cannot be found, UnsatisfiedLinkError fails class
		// initialisation.
		System.loadLibrary("jzos");
	}

	/**
	 * Does nothing but make sure that this class, and so the native library, is loaded.
	 */
	public static void touch() {
	}

	/**
	 * @return String the name of the code page of the current locale, as the C library
	 * reports it for the locale that the environment sets.
	 */
	public static native String getCodePageCurrentLocale();

	/**
	 * @return String the name of the JVM's default platform encoding.
	 */
	public static String getDefaultPlatformEncoding() {
		// This is the JVM default and may differ from the locale's code page.
		return Charset.defaultCharset().name();
	}
}
