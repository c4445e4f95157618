/*
 * ListView adapter that shows notification items as ViewItemNotification rows and treats a null
 * list as empty. getView reuses a recycled row or inflates view_item_notification, then binds the
 * item at that position through setData. updateDataSet swaps in a new list and calls
 * notifyDataSetChanged so the attached list redraws.
 */
package com.renraro.shoplys.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renraro.shoplys.R;
import com.renraro.shoplys.data.VONotificationItem;
import com.renraro.shoplys.view.ViewItemNotification;

import java.util.List;

public class AdapterNotification extends BaseAdapter{

	private List<VONotificationItem> notificationList;
	private LayoutInflater inflater;
	
	public AdapterNotification(Context context, List<VONotificationItem> notificationList) {
		super();
		inflater = LayoutInflater.from(context);
		this.notificationList = notificationList;
	}
	
	@Override
	public int getCount() {
		return notificationList == null ? 0 : notificationList.size();
	}

	@Override
	public VONotificationItem getItem(int position) {
		return notificationList != null ? notificationList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// All rows share id 0, so ids do not identify items.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_item_notification, parent, false);
		}
		// A root view that is not ViewItemNotification is returned unbound.
		if (convertView instanceof ViewItemNotification) {
			ViewItemNotification viewItemRetailer = (ViewItemNotification) convertView;
			viewItemRetailer.setData(getItem(position));
		}
		return convertView;
	}
	
	public void updateDataSet(List<VONotificationItem> notificationList) {
		this.notificationList = null;
		this.notificationList = notificationList;
		notifyDataSetChanged();
	}

}
