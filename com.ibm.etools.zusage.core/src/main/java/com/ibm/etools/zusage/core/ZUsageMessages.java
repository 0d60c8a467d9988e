/*
 * When the class loads, NLS fills each public static String field from the properties bundle named
 * by BUNDLE_NAME, matching by field name.
 */
package com.ibm.etools.zusage.core;

import org.eclipse.osgi.util.NLS;

/**
 * Externalized Messages
 */
public class ZUsageMessages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.etools.zusage.core.ZUsageMessages"; //$NON-NLS-1$

	public static String zExplorerProductName;
	
	public static String zUsageFeatureName;
	
	static {
		NLS.initializeMessages(BUNDLE_NAME, ZUsageMessages.class);
	}
}
