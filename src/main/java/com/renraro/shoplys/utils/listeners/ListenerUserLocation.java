package com.renraro.shoplys.utils.listeners;

/**
 * ListenerUserLocation
 *
 * Callback invoked when the user location is available.
 *
 */
public interface ListenerUserLocation {

	/**
	 * Called once the user's location is available.
	 */
	public void notifyUserLocation();

}
