package com.ibm.etools.zusage.core.model;

import java.util.List;

public interface IFeatureUsageRegistry {
	/**
	 * Returns null if offering is null, or if the feature is unknown and name is null; otherwise
	 * records a use.
	 */
	public IFeature findOrRegisterFeature(IOffering offering, String featureID, String name);

	public List<IFeature> getRegisteredFeatures();

	/**
	 * Matches offerings by object identity, not by ID.
	 */
	public List<IFeature> getRegisteredFeaturesForOffering(IOffering offering);

	/**
	 * 
	 * @param 	max	The maximum number of most used features to list.
	 * @return	A list of the X most frequently used features, 
	 * 			where X= the number of frequently used features to list.
	 */
	public List<IFeature> getMostFrequentlyUsedFeatures(int max);

	/**
	 * Sets the threshold between which _last-use_ time must differ before we update
	 * the contained IUsable with the current time stamp (in millis) as the new last-use time.
	 * 
	 * @param time amount of time (millis)
	 */
	public abstract void setTimeBetweenUsageUpdates(long time);

}
