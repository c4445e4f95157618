/*
 * Shows one retailer card in a favourites grid and toggles its favourite state on tap. setData
 * binds the retailer, loads its card image from assets and sets the selection overlay from the
 * favourite flag. A tap on the image flips the overlay and the retailer's favourite fields, then
 * notifies the controller. After the first layout pass, the image and the overlay are resized to a
 * fixed aspect ratio.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.utils.ImageManager;
import com.renraro.shoplys.utils.RegisterActivityManager;

import java.util.Date;

public class ViewItemFavoriteRetailer extends RelativeLayout {

	private ImageView ivRetailer;
	private TextView tvRetailerName;
	private ControllerSelectFavouriteRetailer controller;
	private VOShoplyRetailer retailer;
	private View vRetailerSelected;

	
	public ViewItemFavoriteRetailer(Context context) {
		super(context);
	}

	public ViewItemFavoriteRetailer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ViewItemFavoriteRetailer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		ivRetailer = (ImageView) findViewById(R.id.ivf_retailer);
		tvRetailerName = (TextView) findViewById(R.id.tv_retailer_name);
		vRetailerSelected = findViewById(R.id.bg_selected);

		ivRetailer.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				selectRetailer();
			}
		});
		
		
		ViewTreeObserver vto = ivRetailer.getViewTreeObserver();
		// Removes itself on the first callback, so the resize happens only once; the pre-16 branch
		// uses the older method name for the same removal.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				if (Build.VERSION.SDK_INT < 16) {
					ivRetailer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				} else {
					ivRetailer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				// Keep the retailer card's aspect ratio at the measured width
				int cWidth = ivRetailer.getWidth();
				// E.g. a measured width of 100 px gives a height of 61 px after truncation.
				int cHeight = (int) (cWidth * 0.6148936f);
				// The new params carry none of the layout's margins or rules. The same object is
				// shared by the image and the overlay, so both cover the same box.
				android.widget.RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cWidth, cHeight);
				ivRetailer.setLayoutParams(lp);
				vRetailerSelected.setLayoutParams(lp);
			}
		});

	}
	
	public void setData(VOShoplyRetailer retailer) {
		if (retailer != null) {
			
			this.retailer = retailer;
			
			String retailerImage = retailer.getRetailerCard470();
			String retailerImagePath = "retailer_cards/" + retailerImage;
			// The same assets path is passed as both the main image and the fallback.
			ImageManager.getObjInstance().loadImageFromAssetsWithFallback(retailerImagePath, retailerImagePath, ivRetailer);
			tvRetailerName.setText(retailer.getRetailerName());
			
			setSelected(retailer.isFavourite(), vRetailerSelected);
		}
		
	}
	
	/**
	 * Does nothing without a controller, and needs setData to have bound a retailer. The overlay's
	 * visibility, not the retailer's flag, decides the current state: visible means unfavourite
	 * and clear the date, otherwise favourite with the current date. Each direction records its
	 * own activity code.
	 */
	private void selectRetailer() {
		if (controller != null) {
			boolean isVisible = vRetailerSelected.getVisibility() == VISIBLE;
			
			if (isVisible) {
				vRetailerSelected.setVisibility(INVISIBLE);
				retailer.setFavourite(false);
				retailer.setFavouriteDateAdded(null);
				RegisterActivityManager.getObjInstance().addActivity("704", retailer.getRetailerId());
			} else {
				vRetailerSelected.setVisibility(VISIBLE);
				retailer.setFavourite(true);
				retailer.setFavouriteDateAdded(new Date());
				RegisterActivityManager.getObjInstance().addActivity("703", retailer.getRetailerId());
			}
			
			
			
			controller.onItemStatusChange(retailer);
			
		} 
	}
	
	public void setController(ControllerSelectFavouriteRetailer delegate) {
		this.controller = delegate;
	}
	
	/**
	 * A two-argument overload, not View.setSelected: it only shows or hides the given view and
	 * leaves this view's selected state alone.
	 */
	public void setSelected(boolean isSelected, View view){
		view.setVisibility(isSelected ? VISIBLE : INVISIBLE);
	}
	
	public static interface ControllerSelectFavouriteRetailer {
		public void onItemStatusChange(VOShoplyRetailer retailer);
	}
}
