package com.renraro.shoplys.utils.listeners;

import com.renraro.shoplys.data.VOShoplyCoupon;

import java.util.List;

/**
 * 
 * Callback for the result of a mall proximity coupon request.
 * 
 */
public interface HandlerMallProximityResponse {

	/**
	 * Called with a readable error message when the request fails.
	 */
	public void onFail(String errorMsg);

	/**
	 * Receives the coupons returned for the mall proximity request.
	 */
	public void onSuccess(List<VOShoplyCoupon> clearanceCoupon);

}
