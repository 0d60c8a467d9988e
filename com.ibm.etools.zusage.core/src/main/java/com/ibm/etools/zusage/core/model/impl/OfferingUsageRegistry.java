package com.ibm.etools.zusage.core.model.impl;

import com.ibm.etools.zusage.core.IUsageConstants;
import com.ibm.etools.zusage.core.UsagePlugin;
import com.ibm.etools.zusage.core.model.IOffering;
import com.ibm.etools.zusage.core.model.IOfferingUsageRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton class that tracks usage of Offerings.
 */
public class OfferingUsageRegistry implements IOfferingUsageRegistry {
	
	// STATIC STATE -------------------------------------------------------------
	
	private static HashMap<String, IOffering> _offeringsMap = new HashMap<String, IOffering>();
	
	private static IOfferingUsageRegistry _instance = null;
	
	/**
	 * Default is one day. Each offering receives the value when created; later changes do not
	 * reach existing offerings.
	 */
	private static long _timeBetweenUsageUpdates = IUsageConstants.ONE_DAY;
	
	// STATIC METHODS -------------------------------------------------------------
	
	public static synchronized IOfferingUsageRegistry getInstance()
	{
		if (_instance == null) {
			_instance = new OfferingUsageRegistry();
		}
		return _instance;
	}

	// CTOR & INIT -------------------------------------------------------------
	
	private OfferingUsageRegistry() {
	    // look for the special override property
	    String frequencyStr = System.getProperty(IUsageConstants.OVERRIDE_PROPERTIES_TIME_BETWEEN_USAGE_UPDATES);
	    if (frequencyStr != null && frequencyStr.length() > 0) {
	        // Parsed as int millis; a non-numeric value throws and getInstance fails.
	        setTimeBetweenUsageUpdates(Integer.parseInt(frequencyStr));
	    }
	}

	@Override
	public void setTimeBetweenUsageUpdates(long time) {
		_timeBetweenUsageUpdates = time;
	}

	@Override
	public synchronized IOffering findOffering(String pid) {
		
		if (_offeringsMap.containsKey(pid)) {
			return _offeringsMap.get(pid);
		} else {
			return null;
		}
	}
	
	/**
	 * Finds or registers the named {@link IOffering} for the given product id. This method handles
	 * the update of usage info for the offering when it is not already registered or if the offering
	 * possess a new version.
	 * 
	 * @deprecated - use {@link #findOrRegisterOffering(String, String, String)}
	 * @param pid
	 * @param name
	 * @return 	the registered offering
	 */
	@Override
	@Deprecated
	public synchronized IOffering findOrRegisterOffering(String pid, String name) {
		// ensure offering ids are registered with the right version string
		String version = ""; //$NON-NLS-1$
		// Only these three pids take their version from the product bundle; all others pass an
		// empty version, which counts as a version change if a version was stored.
		if (pid.equals("5755A05") //$NON-NLS-1$
				|| pid.equals("5724T07") //$NON-NLS-1$
				|| pid.equals("5755AB5")) { //$NON-NLS-1$
			// pulls versions from the product bundle
			version = UsagePlugin.getProductVersion("com.ibm.developer.for.zos.product"); //$NON-NLS-1$
		}
		
		return findOrRegisterOffering(pid, name, version);
	}
	
	@Override
	public synchronized IOffering findOrRegisterOffering(String pid, String name, String version) {
		
		// keep only digits and dots of the version string
		if (version != null) {
			// Keeps only digits and dots, e.g. "v9.1.2-beta" gives "9.1.2"; null becomes "".
			version = version.replaceAll("[^0-9.]", ""); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			version = ""; //$NON-NLS-1$
		}
			
		long currentTime = System.currentTimeMillis();
			
		Offering offering = (Offering) findOffering(pid);
		
		// An unknown pid with a null name is not registered; the call returns null.
		if (offering == null && name != null) {
			offering = (Offering) createOffering(pid, name, version);
			offering.setTimeOfFirstUse(currentTime);
		}

		if (offering != null) {
			// check the version to see if the user has installed a newer version of the product
			String oldVersion = offering.getProductVersion();
			// A new offering already holds this version, so only a known offering with a different
			// version resets here.
			if (!version.equals(oldVersion)) {
				// we have a change! this is the first use of the given version!
				
				// update the time of first use
				offering.setTimeOfFirstUse(currentTime);
				
				// save the new version string
				offering.setVersion(version);
			}
			// Every call that returns an offering records a use.
			offering.updateLastUse(currentTime, true);
			
		} else {
			return null;
		}
		
		return offering;
	}
	
	/**
	 * Puts without checking, so an existing entry with the same pid is replaced.
	 */
	protected static synchronized IOffering createOffering(String pid, String name, String version) {
		Offering offering = new Offering(pid, name, version);
	    offering.setTimeBetweenUsageUpdates(_timeBetweenUsageUpdates);
		
		_offeringsMap.put(pid, offering);
		return offering;
	}

	@Override
	public List<IOffering> getRegisteredOfferings() {
		return getRegisteredOfferings(false);
	}

	@Override
	public synchronized List<IOffering> getRegisteredOfferings(boolean forPrompt) {
	    // Returns a new list in HashMap order; changing it does not touch the map.
	    Iterator<IOffering> iter = _offeringsMap.values().iterator();
		List<IOffering> offerings = new ArrayList<IOffering>();
		while (iter.hasNext()) {
			offerings.add(iter.next());
		}
		
		return offerings;
	}
}
