package com.ibm.etools.zusage.core.model;

/**
 * An Offering or Feature that can be used
 */
public interface IUsable {
	public int getTimesUsed();
	public long getTimeOfFirstUse();
	/**
	 * Times are epoch milliseconds from System.currentTimeMillis.
	 */
	public long getTimeOfLastUse();

}
