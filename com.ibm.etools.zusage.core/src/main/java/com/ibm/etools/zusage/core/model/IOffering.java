/*
 * Read-only view of a product offering and its usage counters.
 */
package com.ibm.etools.zusage.core.model;

public interface IOffering extends IUsable {
	public String getOfferingID();
	public String getProductName();
	public String getProductVersion();
	public boolean isTrial();
}
