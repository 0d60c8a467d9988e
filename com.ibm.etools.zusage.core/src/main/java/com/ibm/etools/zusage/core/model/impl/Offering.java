/*
 * Usage record for a product offering identified by offering id, with product name and version
 * next to the counters inherited from Usable.
 */
package com.ibm.etools.zusage.core.model.impl;

import com.ibm.etools.zusage.core.UsagePlugin;
import com.ibm.etools.zusage.core.model.IOffering;

public class Offering extends Usable implements IOffering {
	
	// PRIVATE INSTANCE STATE

	private String _offeringID;
	private String _productName;
	private String _productVersion;

	protected Offering(String offeringID, String productName,
			String productVersion) {
		super();
		_offeringID = offeringID;
		_productName = productName;
		_productVersion = productVersion;
	}
	
	/**
	 * Lets OfferingUsageRegistry store a new version string when the registered version differs.
	 */
	protected void setVersion(String version) {
		_productVersion = version;
	}

	// PUBLIC INSTANCE BEHAVIOR ----------------------------------------------------------
	public String getOfferingID() {
		return _offeringID;
	}

	public String getProductName() {
		return _productName;
	}

	public String getProductVersion() {
		return _productVersion;
	}
	
	public String toString() {
		// e.g. "P1 - Tools - 1.0.0".
		return _offeringID + " - " + _productName + " - " + _productVersion; //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public boolean isTrial() {
		boolean isTrial = false;
		
		// Only the ZExplorer offering id counts as a trial.
		if (UsagePlugin.ZEXPLORER_OFFERING_ID.equals(_offeringID)) {
			isTrial = true;
		}

		return isTrial;
	}		
	
}
