/*
 * Callback for an item view asking its owner to change state.
 */
package com.renraro.shoplys.view;

import android.view.View;

public interface ViewItemCouponChangeStateListener {

	public void onItemChangeState(int targetStatus, View itemPressed);
	
}
