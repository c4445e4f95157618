/*
 * Callback pair that reports either an error message or a list of retailers.
 */
package com.renraro.shoplys.utils.listeners;

import com.renraro.shoplys.data.VOShoplyRetailer;

import java.util.List;

public interface HandlerStoresBasedOnRetailerResponse {
	public void onFail(String errorMsg);

	public void onSuccess(List<VOShoplyRetailer> nearbyRetailer);
}
