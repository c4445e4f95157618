/*
 * ListView adapter that shows retailers as ViewItemCheckoutStoreSelection rows and treats a null
 * list as empty. getView reuses a recycled row or inflates view_item_checkout_store_selection,
 * then passes the retailer at that position to setData. updateDataSet replaces the list and tells
 * the attached view to redraw.
 */
package com.renraro.shoplys.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renraro.shoplys.R;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.view.ViewItemCheckoutStoreSelection;

import java.util.List;

public class AdapterCheckoutStoreSelection extends BaseAdapter{

	private List<VOShoplyRetailer> retailerList;
	private LayoutInflater inflater;
	
	public AdapterCheckoutStoreSelection(Context context, List<VOShoplyRetailer> retailerList) {
		super();
		inflater = LayoutInflater.from(context);
		this.retailerList = retailerList;
	}
	
	@Override
	public int getCount() {
		return retailerList == null ? 0 : retailerList.size();
	}

	@Override
	public VOShoplyRetailer getItem(int position) {
		return retailerList != null ? retailerList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_item_checkout_store_selection, parent, false);
		}
		// A row whose root is not ViewItemCheckoutStoreSelection is returned with no data bound.
		if (convertView instanceof ViewItemCheckoutStoreSelection) {
			ViewItemCheckoutStoreSelection viewItemRetailer = (ViewItemCheckoutStoreSelection) convertView;
			viewItemRetailer.setData(getItem(position));
		}
		return convertView;
	}
	
	public void updateDataSet(List<VOShoplyRetailer> retailerList) {
		this.retailerList = null;
		this.retailerList = retailerList;
		notifyDataSetChanged();
	}

}
