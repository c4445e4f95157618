/*
 * ListView adapter that renders retailers as ViewItemCard rows and passes each card the card type
 * and click listener given to the constructor. getCount and getItem treat a null list as empty.
 * updateDataSet swaps the list and redraws. getIndexPosition maps a touched letter to the index of
 * the first retailer whose name starts with it.
 */
package com.renraro.shoplys.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renraro.shoplys.R;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.view.ViewItemCard;

import java.util.List;

/**
 * Adapter for Shoply Cards.
 */
public class AdapterShoplyCards extends BaseAdapter {

	private Context context;
	private List<VOShoplyRetailer> retailerList;
	private String cardType;
	private LayoutInflater inflater;
	private ViewItemCard.ViewItemCardClickListener viewItemCardClickListener;

	/**
	 * Adapter Constructor.
	 * 
	 * @param context
	 * @param retailerList
	 * @param cardType
	 * @param viewItemCardClickListener
	 */
	public AdapterShoplyCards(Context context, List<VOShoplyRetailer> retailerList, String cardType, ViewItemCard.ViewItemCardClickListener viewItemCardClickListener) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		this.retailerList = retailerList;
		this.cardType = cardType;
		this.viewItemCardClickListener = viewItemCardClickListener;
	}

	@Override
	public int getCount() {
		return retailerList == null ? 0 : retailerList.size();
	}

	@Override
	public VOShoplyRetailer getItem(int position) {
		return retailerList == null ? null : retailerList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_item_card, parent, false);
		}
		if (convertView instanceof ViewItemCard) {
			ViewItemCard viewItemCard = (ViewItemCard) convertView;
			viewItemCard.setData(getItem(position), this.cardType, viewItemCardClickListener);
		}
		return convertView;
	}

	/**
	 * Update Data set.
	 * 
	 * @param finalList
	 */
	public void updateDataSet(List<VOShoplyRetailer> finalList) {
		this.retailerList = finalList;
		notifyDataSetChanged();
	}

	/**
	 * Scans in list order and returns the first retailer whose name starts with the letter,
	 * ignoring case, so for names Apple, Best, Bolt and "b" it returns 1. No match returns 0, the
	 * same result as a match on the first row, and an empty letter matches row 0. Unlike getCount,
	 * it needs a non-null list.
	 */
	public int getIndexPosition(CharSequence touchAlphabet) {
		VOShoplyRetailer shoplyRetailer;
		for (int i = 0; i < retailerList.size(); i++) {
			shoplyRetailer = retailerList.get(i);
			if (shoplyRetailer.getRetailerName().toLowerCase().startsWith(String.valueOf(touchAlphabet).toLowerCase()))
				return i;
		}
		return 0;
	}
}
