package com.ibm.etools.zusage.core.model.impl;

import com.ibm.etools.zusage.core.IUsageConstants;
import com.ibm.etools.zusage.core.model.IUsable;

public abstract class Usable implements IUsable {
	
	private long _timeOfRegistration;
	private long _timeOfLastUse;
	private int _timesUsed;
	
	private long _timeBetweenUsageUpdates;
	
	/**
	 * Constructor. 
	 */
	protected Usable() {
		_timeOfLastUse = 0;
		_timesUsed = 0;
		_timeBetweenUsageUpdates = IUsageConstants.ONE_DAY;
	}
	
	/**
	 * Sets the minimum time that has to pass between two uses for the
	 * later one to be counted as a new use.
	 * 
	 * @param time
	 */
	public void setTimeBetweenUsageUpdates(long time) {
		_timeBetweenUsageUpdates = time;
	}

	/**
	 * Sets the time of first use (registration) of this Usable object.
	 * 
	 * @param time
	 */
	public void setTimeOfFirstUse(long time) {
		_timeOfRegistration = time;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.etools.zusage.core.model.IUsable#getTimeOfFirstUse()
	 */
	@Override
	public long getTimeOfFirstUse() {
		return _timeOfRegistration;
	}
	
	/**
	 * Records a use at the given time. The time of last use only changes if
	 * more than the time between usage updates has passed since the previous
	 * recorded use; in that case the number of times used is optionally
	 * incremented.
	 * 
	 * @param time
	 * @param updateUsage true if update should be treated as a new usage
	 */
	public void updateLastUse(long time, boolean updateUsage) {
		long timeSinceLastUse = (time - _timeOfLastUse);
		// The comparison is strict. With a last use at 1,000 and the default window, a use at
		// 86,401,000 differs by exactly 86,400,000 and is ignored.
		if (timeSinceLastUse > _timeBetweenUsageUpdates) {
			if (updateUsage) {
				int timesUsed = getTimesUsed();
				timesUsed++;
				setTimesUsed(timesUsed);
			}
			// The time moves only when the window has passed, so the window counts from the last
			// accepted use, not from the latest call.
			_timeOfLastUse = time;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.etools.zusage.core.model.IUsable#getTimeOfLastUse()
	 */
	@Override
	public long getTimeOfLastUse() {
		return _timeOfLastUse;
	}
	
	/**
	 * Setter for number of times used
	 * 
	 * @param timesUsed
	 */
	public void setTimesUsed(int timesUsed) {
		_timesUsed = timesUsed;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.etools.zusage.core.model.IUsable#getTimesUsed()
	 */
	@Override
	public int getTimesUsed() {
		return _timesUsed;
	}
}
