package com.renraro.shoplys.utils.listeners;

/**
 * 
 * Listener to refresh content load
 * 
 */

public interface ListenerRefreshContentLoad {

	/**
	 * Reports whether the refreshed content loaded.
	 */
	public void refreshContentLoaded(boolean isLoaded);
}
