/*
 * Process-wide registry of feature usage records keyed by offering id plus feature id.
 * findOrRegisterFeature looks a key up, creates and stamps a new Feature when a name is given, and
 * refreshes last-use time on both the feature and its offering. Map, singleton and update interval
 * are static and shared by every caller; persistence fills the map through createFeature and reads
 * it back at store.
 */
package com.ibm.etools.zusage.core.model.impl;

import com.ibm.etools.zusage.core.IUsageConstants;
import com.ibm.etools.zusage.core.model.IFeature;
import com.ibm.etools.zusage.core.model.IFeatureUsageRegistry;
import com.ibm.etools.zusage.core.model.IOffering;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FeatureUsageRegistry implements IFeatureUsageRegistry {
	
	private static HashMap<String, IFeature> _featureMap = new HashMap();
	
	private static IFeatureUsageRegistry _instance = null;
	
	/**
	 * Copied into each Feature as it is created, so a later change affects only features created
	 * afterward.
	 */
	private static long _timeBetweenUsageUpdates = IUsageConstants.ONE_DAY;

	public static synchronized IFeatureUsageRegistry getInstance()
	{
		if (_instance == null) {
			_instance = new FeatureUsageRegistry();
		}
		return _instance;
	}
	
	private FeatureUsageRegistry() {
	    // look for the special override property
	    String frequencyStr = System.getProperty(IUsageConstants.OVERRIDE_PROPERTIES_TIME_BETWEEN_USAGE_UPDATES);
	    if (frequencyStr != null && frequencyStr.length() > 0) {
	        // Parsed as an int of milliseconds, e.g. "3600000" for one hour; a non-numeric value
	        // throws NumberFormatException out of getInstance.
	        setTimeBetweenUsageUpdates(Integer.parseInt(frequencyStr));
	    }
	}
	
	public void setTimeBetweenUsageUpdates(long time) {
		_timeBetweenUsageUpdates = time;
	}
	
	private synchronized IFeature findFeature(IOffering offering, String featureID) {
		String key = getAbsoluteFeatureID(offering, featureID);
		
		if (_featureMap.containsKey(key)) {
			return _featureMap.get(key);
		} else {
			return null;
		}		
	}
	
	private static synchronized String getAbsoluteFeatureID(IOffering offering, String featureID) {
		// Composite map key: offering id "P1" and feature "f" give "P1:f", so equal feature ids
		// under different offerings stay separate.
		return offering.getOfferingID() + ":" + featureID;
	}
	
	public synchronized IFeature findOrRegisterFeature(IOffering offering, String featureID, String name) {
	    if (offering == null) return null;

		long currentTime = System.currentTimeMillis();

		Usable feature = (Usable) findFeature(offering, featureID);
		// An unknown feature is only created when a name is given; with a null name the method
		// returns null instead.
		if (feature == null && name != null) {
			feature = (Usable) createFeature(offering, featureID, name);
			feature.setTimeOfFirstUse(currentTime);
		}
		
		if (feature != null) {
			// Using a feature also counts as using its offering, which therefore must be a Usable,
			// as registry-created offerings are.
			feature.updateLastUse(currentTime, true);
            ((Usable) offering).updateLastUse(currentTime, true);

		} else {
			return null;
		}

		return (IFeature) feature;
	}
		
	protected static synchronized IFeature createFeature(IOffering offering, String featureID, String featureName) {
		String key = getAbsoluteFeatureID(offering, featureID);
		
		Feature feature = new Feature(offering, featureID, featureName);
	    feature.setTimeBetweenUsageUpdates(_timeBetweenUsageUpdates);
		
		_featureMap.put(key, feature);
		return feature;
	}

	public synchronized List<IFeature> getRegisteredFeatures() {
		Iterator<IFeature> iter = _featureMap.values().iterator();
		List<IFeature> features = new ArrayList();
		while (iter.hasNext()) {
			features.add(iter.next());
		}
		
		return features;
	}
	
	public synchronized List<IFeature> getRegisteredFeaturesForOffering(IOffering offering) {
		Iterator<IFeature> iter = _featureMap.values().iterator();
		List<IFeature> features = new ArrayList();
		while (iter.hasNext()) {
			IFeature feature = iter.next();
			// Compares by identity, so only the offering object held in the registry matches.
			if (feature.getOffering() == offering) {
				features.add(feature);
			}
		}
		
		return features;
	}

	public synchronized List<IFeature> getMostFrequentlyUsedFeatures(int max) {
		List<IFeature> usedFeatures = getRegisteredFeatures();
		
		// sort by times used, most used first
		Collections.sort(usedFeatures,
				new Comparator() {
					public int compare(Object o1, Object o2) {
						int timesUsed1 = ((IFeature)o1).getTimesUsed();
						int timesUsed2 = ((IFeature)o2).getTimesUsed();
						// Orders by descending use count; Collections.sort is stable, so ties keep
						// the HashMap's unspecified iteration order.
						if (timesUsed1 == timesUsed2) {
							return 0;
						} else if (timesUsed1 > timesUsed2) {
							return -1;
						} else {
							return 1;
						}
					}
				}
		);
		
		List<IFeature> mostUsedFeatures = new ArrayList();
		// Takes the first max entries, e.g. counts 9, 5, 2 with max 2 give the features used 9 and
		// 5 times; max of zero or less gives an empty list.
		for (int i = 0; i < max && i < usedFeatures.size(); i++) {
			mostUsedFeatures.add(usedFeatures.get(i));
		}
		
		return mostUsedFeatures;

	}
}
