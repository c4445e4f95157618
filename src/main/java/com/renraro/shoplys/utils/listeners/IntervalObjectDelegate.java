package com.renraro.shoplys.utils.listeners;

/**
 * 
 * This interface is used to have a specific callback based on a task defined.
 * 
 */
public interface IntervalObjectDelegate {
	/**
	 * Called when the scheduled task fires.
	 */
	public void handleMsg();
}
