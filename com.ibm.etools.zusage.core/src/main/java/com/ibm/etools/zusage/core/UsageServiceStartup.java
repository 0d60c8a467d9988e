/*
 * Registers the ZExplorer offering at workbench early startup, with its version read from the
 * branding bundle, so each session records a use.
 */
package com.ibm.etools.zusage.core;

import com.ibm.etools.zusage.core.model.IOfferingUsageRegistry;

import org.eclipse.ui.IStartup;

public class UsageServiceStartup implements IStartup {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.ui.IStartup#earlyStartup()
	 */
	public void earlyStartup() {
		
		registerZExplorer();
	}

	private void registerZExplorer() {

		IOfferingUsageRegistry or = UsagePlugin.getOfferingRegistry(); 			
		// Locks the same registry object as UsagePlugin.start; if the plug-in has not started, the
		// registry is null and this throws NullPointerException.
		synchronized (or) {
			String version = getZExplorerVersion();
			or.findOrRegisterOffering(UsagePlugin.ZEXPLORER_OFFERING_ID, ZUsageMessages.zExplorerProductName , version);
		}
	}
	
	
	private String getZExplorerVersion() {
		// version is taken from the branding bundle
		return UsagePlugin.getProductVersion(
				"com.ibm.zeus.branding");
	}

}
