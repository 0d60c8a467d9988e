/*
 * Eclipse UI plug-in activator for usage tracking. start records the singleton, gets the offering
 * and feature registry singletons and loads their saved state, and stop saves both before clearing
 * references. The static getters return null until start runs, so callers such as the
 * early-startup hook depend on the bundle being started first. getProductVersion builds the
 * version string used when offerings are registered.
 */
package com.ibm.etools.zusage.core;

import com.ibm.etools.zusage.core.model.IFeatureUsageRegistry;
import com.ibm.etools.zusage.core.model.IOfferingUsageRegistry;
import com.ibm.etools.zusage.core.model.impl.FeatureUsageRegistry;
import com.ibm.etools.zusage.core.model.impl.FeatureUsageRegistryPersistence;
import com.ibm.etools.zusage.core.model.impl.OfferingUsageRegistry;
import com.ibm.etools.zusage.core.model.impl.OfferingUsageRegistryPersistence;

import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

public class UsagePlugin extends AbstractUIPlugin {

	/**
	 * The plug-in ID.
	 */
	public static final String PLUGIN_ID = "com.ibm.etools.zusage.core";

	/** ZExplorer offering id */
	public static final String ZEXPLORER_OFFERING_ID = "5655EX1";
	
	/** default offering id */
	public static final String DEFAULT_OFFERING_ID = "5655EX1";
	
	/** maintains a reference to the static singleton instance */
	private static UsagePlugin plugin;
	
	/**
	 * Set in start from the registry singletons and read through the static getters; null before
	 * start.
	 */
	private static IOfferingUsageRegistry _offeringRegistry;
	private static IFeatureUsageRegistry _featureUsageRegistry;

	//--------------------------------------------------------------------------------

	static {
		// usage registries are created when the plug-in starts
		_offeringRegistry = null;
		_featureUsageRegistry = null;
	}
	
	
	public static IOfferingUsageRegistry getOfferingRegistry()
    {
    	return _offeringRegistry;
    }
    
    public static IFeatureUsageRegistry getFeatureUsageRegistry()
    {
    	return _featureUsageRegistry;
    }
    
	public static String getProductVersion(String productBrandingPlugin) {
		// Looks the bundle up by symbolic name; e.g. a bundle at 9.1.2.qualifier yields "9.1.2"
		// because the qualifier is dropped, and a bundle that is not installed yields an empty
		// string.
		Bundle brandingBundle = Platform.getBundle(productBrandingPlugin);
		
		if (brandingBundle != null) {
			Version version = brandingBundle.getVersion();

			StringBuilder buf = new StringBuilder();
			buf.append(version.getMajor());
			buf.append('.');
			buf.append(version.getMinor());
			buf.append('.');
			buf.append(version.getMicro());
			return buf.toString();
		}
		else {
			return "";
		}
	}
	
	
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
		_offeringRegistry = OfferingUsageRegistry.getInstance();
		_featureUsageRegistry = FeatureUsageRegistry.getInstance();
				
		// Offerings load before features because feature loading resolves each saved offering id
		// through the offering registry. Holding this registry's lock makes UsageServiceStartup,
		// which locks the same object, wait until loading ends.
		synchronized (_offeringRegistry) {
			OfferingUsageRegistryPersistence.load();
			FeatureUsageRegistryPersistence.load();
		}
	}
	
	@Override
	public void stop(BundleContext context) throws Exception {
		// These run before references are cleared because the feature store reaches the plug-in
		// state location and the feature registry through the static getters.
		OfferingUsageRegistryPersistence.store();
		FeatureUsageRegistryPersistence.store();
		_offeringRegistry = null;
		plugin = null;
		super.stop(context);
	}
	
	/**
	 * Returns the default instance
	 * @return the one-and-only instance of this plugin
	 */
	public static UsagePlugin getDefault() {
		return plugin;
	}
	
}
