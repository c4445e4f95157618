package com.renraro.shoplys.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renraro.shoplys.R;
import com.renraro.shoplys.data.VOShoplyRewards;
import com.renraro.shoplys.view.ViewItemMyRewards;

import java.util.List;

/**
 * List adapter for the rewards; a null list is treated as empty. Rows are bound on every call,
 * because they read the user's current balance, so notifyDataSetChanged refreshes them.
 */
public class AdapterShoplyMyRewards extends BaseAdapter{

	private List<VOShoplyRewards> rewardsList;
	private LayoutInflater inflater;

	public AdapterShoplyMyRewards(Context context, List<VOShoplyRewards> rewardsList) {
		super();
		inflater = LayoutInflater.from(context);
		this.rewardsList = rewardsList;
	}

	@Override
	public int getCount() {
		return rewardsList == null ? 0 : rewardsList.size();
	}

	@Override
	public VOShoplyRewards getItem(int position) {
		// Null only when the list is null. A position past the end of the list throws.
		return rewardsList != null ? rewardsList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// Every row has id 0, so ids cannot tell two rewards apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with the parent for its layout params but not attached. The list view adds
			// it.
			convertView = inflater.inflate(R.layout.view_item_my_rewards, parent, false);
		}
		// Rows bind only when the layout root is ViewItemMyRewards.
		if (convertView instanceof ViewItemMyRewards) {
			((ViewItemMyRewards) convertView).setData(getItem(position));
		}
		return convertView;
	}

}
