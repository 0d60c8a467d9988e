/*
 * Usage record for one feature of an offering, pairing the parent offering, feature id and display
 * name with counters inherited from Usable; the protected constructor leaves creation to package
 * code such as FeatureUsageRegistry.createFeature.
 */
package com.ibm.etools.zusage.core.model.impl;

import com.ibm.etools.zusage.core.model.IFeature;
import com.ibm.etools.zusage.core.model.IOffering;

public class Feature extends Usable implements IFeature {

	private IOffering _parentOffering;
	private String _featureID;
	private String _featureName;

	protected Feature(IOffering parentOffering, String featureId, String featureName) {
		super();
		_parentOffering = parentOffering;
		_featureID = featureId;
		_featureName = featureName;
	}

	public IOffering getOffering() {
		return _parentOffering;
	}

	public String getOfferingID() {
		return _parentOffering.getOfferingID();
	}

	public String getFeatureID() {
		return _featureID;
	}

	public String getFeatureName() {
		return _featureName;
	}
}
