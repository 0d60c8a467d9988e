package org.eclipse.ui.plugin;

import org.eclipse.core.runtime.Plugin;

/**
 * Stand-in for the workbench's UI plug-in base class; it adds nothing to the real Plugin.
 */
public abstract class AbstractUIPlugin extends Plugin {
}
