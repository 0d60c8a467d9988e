package org.eclipse.ui.internal;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.ui.IStartup;

/**
 * Stand-in for the workbench application: it does the workbench's early startup and no more.
 * Each org.eclipse.ui.startup class is created and its earlyStartup() called; then it returns,
 * so the framework shuts down and stops the plug-ins.
 */
public class StartupApplication implements IApplication {

	public Object start(IApplicationContext context) throws Exception {
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor("org.eclipse.ui.startup")) { //$NON-NLS-1$
			((IStartup) element.createExecutableExtension("class")).earlyStartup(); //$NON-NLS-1$
		}
		return EXIT_OK;
	}

	public void stop() {
	}
}
