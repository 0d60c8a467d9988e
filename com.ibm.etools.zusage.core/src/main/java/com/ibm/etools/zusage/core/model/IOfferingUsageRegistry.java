package com.ibm.etools.zusage.core.model;

import java.util.List;

/**
 * Registering a known pid with a different version stores that version and resets its first-use
 * time.
 */
public interface IOfferingUsageRegistry {
	/**
	 * Lookup only; returns null for an unregistered pid.
	 */
	public IOffering findOffering(String pid);
	
	/**
	 * Prefer {@link #findOrRegisterOffering(String, String, String)}
	 * @param pid	Product Identifier
	 * @param name	Branding name
	 * @return
	 */
	public IOffering findOrRegisterOffering(String pid, String name);
	
	/**
	 * @param pid	Product Identifier
	 * @param name	Branding name
	 * @param version Branding version
	 * @return
	 */
	public IOffering findOrRegisterOffering(String pid, String name, String version);
	
	public List<IOffering> getRegisteredOfferings();

	public List<IOffering> getRegisteredOfferings(boolean forPrompt);

	/**
	 * Sets the threshold between which _last-use_ time must differ before we update
	 * the contained IUsable with the current time stamp (in millis) as the new last-use time.
	 * 
	 * @param time amount of time (millis)
	 */
	public abstract void setTimeBetweenUsageUpdates(long time);


}
