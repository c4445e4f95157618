package com.renraro.shoplys.utils.listeners;

import com.renraro.shoplys.data.VOShoplyUser;

/**
 * Callback used to inform that the user's details were set up.
 */
public interface ListenerUserProfileSetup {

	/**
	 * Receives the user whose profile has just been set up.
	 */
	public void notifyProfileUserUpdate(VOShoplyUser passVOShoplyUser);

}
