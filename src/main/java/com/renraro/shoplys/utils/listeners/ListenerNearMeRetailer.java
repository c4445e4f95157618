package com.renraro.shoplys.utils.listeners;

import com.renraro.shoplys.data.VOShoplyRetailer;

import java.util.List;

/**
 * Callback for updates of the near-me retailer list.
 */
public interface ListenerNearMeRetailer {

    /**
     * Receives the updated near-me retailer list for the profile screen.
     */
    public void notifyProfileNearMeRetailerListUpdate(List<VOShoplyRetailer> shoplyRetailerList);

}
