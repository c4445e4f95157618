/*
 * Action bar layout that, once inflated from XML, looks up its navigation button, title text and
 * geofence checkout views and makes the navigation button toggle the main menu. A tap on that
 * button clears the application's first-time flag if it is set, registers "000" with
 * RegisterActivityManager, then asks the main activity to toggle its menu. updateNavigator and
 * setActionBarTitle act on views found in onFinishInflate, so they work only after inflation
 * completes.
 */
package com.renraro.shoplys.actionbars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.utils.RegisterActivityManager;

public class ViewActionBarRootGeneral extends RelativeLayout{
	
	private View vNav;
	private RelativeLayout rlGeofenceCheckout;
	private ImageView ivGeofenceCheckout;
	private AbbeyRoadTextView tvActionBarTitle;
 
	public ViewActionBarRootGeneral(Context context) {
		super(context);
		
	}

	public ViewActionBarRootGeneral(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public ViewActionBarRootGeneral(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Child views declared in XML exist only after inflation finishes, so the lookups happen
		// here rather than in the constructors.
		vNav = findViewById(R.id.main_action_bar_icon_btn);
		vNav.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clear the first-time flag once the menu is opened.
				if(ApplicationShoply.isFirstTime()){
					ApplicationShoply.setFirstTime(false);
				}
				RegisterActivityManager.getObjInstance().addActivity("000");
						
				ActivityMain.getActivityMain().toggleMainMenu();
			}
		});
		vNav.setVisibility(View.VISIBLE);
		tvActionBarTitle = (AbbeyRoadTextView) findViewById(R.id.tv_actionbar_title);
		rlGeofenceCheckout = (RelativeLayout) findViewById(R.id.rl_geofence_checkout);
		ivGeofenceCheckout = (ImageView) findViewById(R.id.iv_geofence_checkout);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
	}
	
	/**
	 * Takes View.VISIBLE, View.INVISIBLE or View.GONE; INVISIBLE keeps the button's space in the
	 * layout while GONE frees it.
	 */
	public void updateNavigator(int visibility) {
		vNav.setVisibility(visibility);
	}
	
	public void setActionBarTitle(String title) {
		tvActionBarTitle.setText(title);
	}
	
}
