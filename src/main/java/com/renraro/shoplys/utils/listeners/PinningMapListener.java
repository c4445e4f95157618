/*
 * Callbacks taking a retailer: one to move the map camera to it, one once it is pinned.
 */
package com.renraro.shoplys.utils.listeners;

import com.renraro.shoplys.data.VOShoplyRetailer;

public interface PinningMapListener {
    public void onAnimateCameraToPosition(VOShoplyRetailer passShoplyRetailer);
    public void onPinnedMap(VOShoplyRetailer shoplyRetailer);
}
