/*
 * Plain holder of four display strings for a notification, with no behavior.
 */
package com.renraro.shoplys.data;

public class VONotificationItem {
	public String couponName;
	public String retailerName;
	public String notificationTime;
	public String expireTime;
}
