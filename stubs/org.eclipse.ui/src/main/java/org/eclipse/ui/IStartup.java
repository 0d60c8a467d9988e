package org.eclipse.ui;

/**
 * Stand-in for the workbench's early startup interface: classes named by org.eclipse.ui.startup
 * extensions implement it.
 */
public interface IStartup {
	public void earlyStartup();
}
