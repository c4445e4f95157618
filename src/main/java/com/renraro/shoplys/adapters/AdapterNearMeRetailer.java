/*
 * ListView adapter for nearby retailers that binds each row with the view-holder pattern. getView
 * inflates view_item_retailer through ActivityMain's inflater for new rows and caches their child
 * views in a ViewHolder tag. It then fills the image, name, coupon count and distance from the
 * retailer at that position. Any exception while binding is printed and handed to
 * ShoplyBaseException, and the row is returned as it stands.
 */
package com.renraro.shoplys.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.components.textview.AvenirTextView;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.utils.ImageManager;
import com.renraro.shoplys.utils.ShoplyBaseException;

import java.util.List;

public class AdapterNearMeRetailer extends BaseAdapter{

	List<VOShoplyRetailer> retailers;
	public AdapterNearMeRetailer(List<VOShoplyRetailer> listRetailers){
		retailers = listRetailers;
	}
	
	/**
	 * Stored as the row's tag so a recycled row skips the four findViewById calls.
	 */
	static class ViewHolder{
		ImageView ivRetailer;
		TextView tvRetailerName;
		AbbeyRoadTextView tvRetailerCouponCount;
		AvenirTextView tvRetailerDistance;
	}
	
	@Override
	public int getCount() {
		return retailers.size();
	}

	@Override
	public VOShoplyRetailer getItem(int position) {
		return retailers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		try{
			if(convertView == null){
				// With a null parent, the layout parameters of the XML root are not applied.
				convertView = ActivityMain.getActivityMain().getLayoutInflater().inflate(R.layout.view_item_retailer, null);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.ivRetailer = (ImageView)convertView.findViewById(R.id.iv_retailer);
				viewHolder.tvRetailerName = (TextView)convertView.findViewById(R.id.tv_retailer_name);
				viewHolder.tvRetailerCouponCount = (AbbeyRoadTextView)convertView.findViewById(R.id.tv_retailer_coupon_count);
				viewHolder.tvRetailerDistance = (AvenirTextView)convertView.findViewById(R.id.tv_retailer_distance);
				convertView.setTag(viewHolder);	
			}
			
			ViewHolder holder = (ViewHolder)convertView.getTag();
			VOShoplyRetailer shoplyRetailer =  retailers.get(position);
			if(shoplyRetailer == null)
				return null;
			StringBuilder urlPath = new StringBuilder();
			// The image path is "retailer_cards/" followed by getRetailerCard470(), loaded from
			// assets with a null fallback.
			urlPath.append("retailer_cards");
			urlPath.append("/");
			urlPath.append(shoplyRetailer.getRetailerCard470());
			ImageManager.getObjInstance().loadImageFromAssetsWithFallback(urlPath.toString(), null, holder.ivRetailer);
			holder.tvRetailerName.setText(shoplyRetailer.getRetailerName());
			holder.tvRetailerCouponCount.setText(String.valueOf(shoplyRetailer.getCouponCount()));
			// A distance at or below zero hides the label with INVISIBLE, which keeps its space.
			// Above 0.2 the label shows miles with one decimal, so 1.26 gives "1.3 mi away". From
			// just above 0 up to 0.2 it shows whole feet from getDistanceInFeet. Both formats use
			// the default locale.
			if(shoplyRetailer.getDistance() > 0.0){
				holder.tvRetailerDistance.setVisibility(View.VISIBLE);
				if(shoplyRetailer.getDistance() > 0.2){
					holder.tvRetailerDistance.setText(String.format("%.1f mi away",shoplyRetailer.getDistance()));
				}
				else{
					holder.tvRetailerDistance.setText(String.format("%.0f ft away",shoplyRetailer.getDistanceInFeet()));
				}
			
			}else{
				holder.tvRetailerDistance.setVisibility(View.INVISIBLE);
			}
		}catch(Exception e){
			e.printStackTrace();
			ShoplyBaseException exception = new ShoplyBaseException();
			exception.ShoplyBaseException(e);
		}
		return convertView;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

}
