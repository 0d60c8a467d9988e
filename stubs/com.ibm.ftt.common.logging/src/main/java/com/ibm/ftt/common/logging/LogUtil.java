package com.ibm.ftt.common.logging;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;

/**
 * Stand-in for the logging utility that the plug-in calls: it hands each entry on to the Eclipse log.
 */
public class LogUtil {

	/**
	 * @param severity an IStatus severity, e.g. IStatus.ERROR (4)
	 */
	public static void log(int severity, String message, String pluginId, Throwable e) {
		Platform.getLog(LogUtil.class).log(new Status(severity, pluginId, message, e));
	}
}
