/*
 * Uses the same singleton structure as AngelNotificationManager but loads the alternate set of
 * string resources into the six inherited template arrays. All selection and formatting stays in
 * NotificationManager, so the two classes differ only in the texts they supply. Resources are read
 * once in the private constructor through the application context.
 */
package com.renraro.shoplys.utils.notification;

import com.renraro.shoplys.R;

public class DemonNotificationManager extends NotificationManager{

    private static DemonNotificationManager objInstance;

    /**
     * The base class fills template arguments by position: the single-retailer hot deal gets the
     * coupon value and then the retailer name, the multi-retailer and geofence messages get one
     * string, and the dated expiry messages get retailer names and then the day count. Each
     * resource must accept those arguments in that order.
     */
    private DemonNotificationManager(){
        HOT_DEAL_MSG_SINGLE_RETAILER = new String[] {
                getString(R.string.notification_devil_daily_deal_alert_for_one_retailer),
                getString(R.string.notification_devil_daily_deal_alert_for_one_retailer_2),
                getString(R.string.notification_devil_daily_deal_alert_for_one_retailer_3),
                getString(R.string.notification_devil_daily_deal_alert_for_one_retailer_4) };

        HOT_DEAL_MSG_MULTI_RETAILER = new String[] {
                getString(R.string.notification_devil_daily_deal_alert_for_more_retailer),
                getString(R.string.notification_devil_daily_deal_alert_for_more_retailer_2),
                getString(R.string.notification_devil_daily_deal_alert_for_more_retailer_3),
                getString(R.string.notification_devil_daily_deal_alert_for_more_retailer_4) };

        EXPIRING_SINGLE_COUPON_MSG_WITH_DATE = new String[] {
                getString(R.string.notification_devil_expire_coupon_for_one_user),
                getString(R.string.notification_devil_expire_coupon_for_one_user_2),
                getString(R.string.notification_devil_expire_coupon_for_one_user_3),
                getString(R.string.notification_devil_expire_coupon_for_one_user_4) };

        EXPIRING_TWO_COUPON_MSG_WITH_DATE = new String[] {
                getString(R.string.notification_devil_expire_coupon_for_one_user_5),
                getString(R.string.notification_devil_expire_coupon_for_one_user_6),
                getString(R.string.notification_devil_expire_coupon_for_one_user_7),
                getString(R.string.notification_devil_expire_coupon_for_one_user_8) };

        EXPIRING_COUPON_MSG_WITHOUT_DATE = new String[] {
                getString(R.string.notification_devil_expire_coupon_no_date),
                getString(R.string.notification_devil_expire_coupon_no_date_2),
                getString(R.string.notification_devil_expire_coupon_no_date_3),
                getString(R.string.notification_devil_expire_coupon_no_date_4) };

        GEOFENCE_MSG = new String[] {
                getString(R.string.notification_devil_geofence_alert),
                getString(R.string.notification_devil_geofence_alert_2),
                getString(R.string.notification_devil_geofence_alert_3)};

    }

    /**
     * Creates the instance lazily on the first call; later calls return it unchanged, so the
     * resource texts are never reloaded.
     */
    public static DemonNotificationManager getObjInstance() {
        if(objInstance == null) {
            objInstance = new DemonNotificationManager();
        }
        return objInstance;
    }

}
