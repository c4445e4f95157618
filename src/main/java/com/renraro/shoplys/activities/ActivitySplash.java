/*
 * Launch screen that collects launch data from its intent, waits 200 ms, then opens ActivityMain
 * with that data and closes itself. onCreate copies the push extras "Action" and "Value", and from
 * a Bolts app link target URL takes the "param" query value up to its first "@" as a coupon id. It
 * then registers "001" with RegisterActivityManager and calls startApp. startApp schedules
 * gotoNextScreen, which forwards only the values that were found and then calls finish, so going
 * back from ActivityMain does not return here.
 */
package com.renraro.shoplys.activities;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import bolts.AppLinks;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.utils.RegisterActivityManager;

import java.util.Date;

public class ActivitySplash extends FragmentActivity {

	private RelativeLayout containerView;
	private ImageView iconIM;
	private AnimationDrawable iconFrameAnimation;
	private String pushNotifiyAction;
	private String pushNotifiyActionValue;
	private String deepLinkingCouponId;
	/**
	 * Assigned the running instance in onCreate, giving static access to it.
	 */
	public static ActivitySplash objInstance;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		objInstance = this;
		Date onCreatesplash = new Date();
		Log.i("[Shoply]SplashScreen onCreate-Start Time",""+onCreatesplash.getTime());
		
		Intent receivedIntent = getIntent();
		if(receivedIntent != null){
			String action = receivedIntent.getStringExtra("Action");
			if(action != null){
				this.pushNotifiyAction = action;
				// Value is read only when Action is present, so the two are forwarded together or
				// not at all.
				this.pushNotifiyActionValue = receivedIntent.getStringExtra("Value");
			}

			Uri targetUrl = AppLinks.getTargetUrl(receivedIntent);
			if(targetUrl!=null) {
				deepLinkingCouponId = targetUrl.getQueryParameter("param");
				if(deepLinkingCouponId!=null) {
					// Keeps the part before the first "@": a param of "123@abc" yields "123", and
					// a param with no "@" is kept whole.
					String[] paramContents = deepLinkingCouponId.split("@");
					deepLinkingCouponId = paramContents[0];	
				}			

				Log.i("deepLinkingCouponId", "deepLinkingCouponId :"+deepLinkingCouponId);
				
			}
		}

		iconIM = (ImageView)findViewById(R.id.imageView);
		
		RegisterActivityManager.getObjInstance().addActivity("001");
		
		Date onCreatesplashend= new Date();
		Log.i("[Shoply]SplashScreen onCreate-Start Time",""+onCreatesplashend.getTime());
		
		Date splash = new Date();
		Log.i("[Shoply]SplashScreen-Start Time",""+splash.getTime());
		startApp();
		Date splashEnd = new Date();
		Log.i("[Shoply]SplashScreen-End Time",""+splashEnd.getTime());
		
	}
	

	
	private void gotoNextScreen() {

		boolean isFirstTime = ApplicationShoply.isFirstTime();
		Log.d("ActivitySplash", "isFirstTime " + isFirstTime);
		
		Intent intentForNextScreen = new Intent(this, ActivityMain.class);
		if (deepLinkingCouponId!=null) {
			intentForNextScreen.putExtra("BUNDLE_KEY_DEEP_LINKING_COUPON_ID",
					deepLinkingCouponId);
		}
		
		if(this.pushNotifiyAction != null) {
			intentForNextScreen.putExtra("Action", this.pushNotifiyAction);
			intentForNextScreen.putExtra("Value", this.pushNotifiyActionValue);
		}
		
		Date splashs = new Date();
		Log.i("[Shoply]SplashScreen-Move to ActivityMain Start-Time",""+splashs.getTime());
		startActivity(intentForNextScreen);
		Date splashsEnd = new Date();
		Log.i("[Shoply]SplashScreen-End Time",""+splashsEnd.getTime());
		
		
		iconIM = null;
		finish();
	}

	private void startApp() {

		Log.i("ActivitySplash", "startApp");

		// Show the splash screen briefly before moving to the main screen.
		Handler handler = new Handler();
		// A Handler created in onCreate posts to the main thread's looper, so gotoNextScreen runs
		// on the UI thread about 200 ms later.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				gotoNextScreen();
			}
		}, 200);

	}

}
