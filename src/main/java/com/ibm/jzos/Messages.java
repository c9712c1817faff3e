package com.ibm.jzos;

import java.util.ResourceBundle;

/**
 * Messages gives the externalised strings of this package from the bundle
 * com/ibm/jzos/messages.properties.
 */
class Messages {
	private static final String BUNDLE_NAME = "com.ibm.jzos.messages"; //$NON-NLS-1$

	/**
	 * Loaded once at class initialisation; a missing bundle makes that initialisation fail.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	public static String getString(String key) {
		// Throws MissingResourceException for a key not in the bundle.
		return RESOURCE_BUNDLE.getString(key);
	}
}
