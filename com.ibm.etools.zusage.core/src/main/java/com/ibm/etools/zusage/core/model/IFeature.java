package com.ibm.etools.zusage.core.model;

public interface IFeature extends IUsable {
	
	/**
	 * Get the offering associated with the feature
	 * @return
	 */
	public IOffering getOffering();

	/**
	 * Get the offering ID associated with the feature
	 * @return
	 */
	public String getOfferingID();
	
	/**
	 * Unique only within its offering; the registry keys features by offering ID plus this ID.
	 */
	public String getFeatureID();
	
	public String getFeatureName();
	
}
