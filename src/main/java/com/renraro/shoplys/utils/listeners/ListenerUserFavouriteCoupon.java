package com.renraro.shoplys.utils.listeners;

import com.renraro.shoplys.data.VOShoplyCoupon;

import java.util.List;

/**
 * Callback for updates of the user's favourite coupons.
 */
public interface ListenerUserFavouriteCoupon {

    /**
     * Receives the updated list of the user's favourite coupons.
     */
    public void notifyUserFavouriteCouponUpdate(List<VOShoplyCoupon> shoplyCouponList);

}
