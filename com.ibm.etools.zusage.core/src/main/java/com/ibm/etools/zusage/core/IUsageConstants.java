package com.ibm.etools.zusage.core;

/**
 * Contains any usage related constants
 *
 *
 */
public interface IUsageConstants {

	// Some potentially useful constants
	long ONE_DAY   = 1000*60*60*24;
	/**
	 * Computed in long because ONE_DAY is long, so ONE_MONTH (2,592,000,000 ms) does not overflow
	 * int.
	 */
	long ONE_WEEK  = ONE_DAY * 7;
	long ONE_MONTH = ONE_DAY * 30;
	
	/**
	 * System property that overrides the time between usage updates (millis)
	 */
	public static final String OVERRIDE_PROPERTIES_TIME_BETWEEN_USAGE_UPDATES = "zusage.time.between.usage.updates";
	
    public static final String SHOW_ZEXPLORER = "zusage.show.zexplorer";
}
