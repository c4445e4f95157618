/*
 * Keeps one process-wide Facebook helper that opens a read session, fetches the signed-in user,
 * shares a coupon through a feed dialog and sets up an app link host. shareCouponOnFb posts at
 * once when a session is open; otherwise it stores the coupon and activity and starts login. When
 * a session opens, onFacebookSessionChanged either first creates the app link host, whose
 * follow-up request posts the waiting coupon, or posts the waiting coupon directly. The pending
 * coupon, the pending activity, the registration state and the cached app link host id and
 * canonical URL are shared by these callbacks, and the two cached values survive restarts in the
 * default shared preferences.
 */
package com.renraro.shoplys.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.internal.Utility;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.network.NetworkManager;
import com.renraro.shoplys.utils.consts.ShoplyConstants;

import java.util.Arrays;
import java.util.List;

public class FacebookManager {

	/**
	 * Permissions requested by loginToFb through the open request.
	 */
	public static final List<String> FB_PERMISSION_LIST = Arrays.asList("public_profile","user_birthday","email","user_location","read_stream");
	
	public static final String SP_KEY_FACEBOOK_USER_ID = "SP_KEY_FACEBOOK_USER_ID";
	
	private static FacebookManager objInstance;
	public static final String FB_LOGIN_STATE_CHANGED = "FB_LOGIN_STATE_CHANGED";
    public static final String FB_LOGIN_STATE_ERROR = "FB_LOGIN_STATE_ERROR";
	/**
	 * Creates the single instance on first call and returns that same object on every later call.
	 */
	public static FacebookManager getObjInstance() {
		if(objInstance == null) {
			objInstance = new FacebookManager();
		}
		return objInstance;
	}
	
	private static final String SP_KEY_APPLINK_HOST_ID = "SP_KEY_APPLINK_HOST_ID";
	private static final String SP_KEY_CANONICAL_URL = "SP_KEY_CANONICAL_URL";
	
	private static final String KEY_REGISTERED_WITH_FACEBOOK = "KEY_REGISTERED_WITH_FACEBOOK";
	
	/**
	 * Query parameter name written into the deep link built in postStatusOnWall, followed by
	 * "=couponId@retailerId".
	 */
	public static final String DEEP_LINKING_KEY_COUPON_ID = "param";
	private Context context;
	/**
	 * Loaded in the constructor; 0 when no app link host id was ever stored.
	 */
	private long appLinkHostId;
	/**
	 * Null until getAppLinkHost has stored one; while null, the next session open calls
	 * createAppLinkHost instead of posting.
	 */
	private String canonicalUrl;
	/**
	 * Set only when a share must wait for login; together with pendingCoupon it marks a share to
	 * resume after the session opens.
	 */
	private Activity activity;
	private VOShoplyCoupon pendingCoupon;
	private GraphUser facebookUser;
	private FacebookManager() {
		context = ApplicationShoply.getShoplyContext();
		appLinkHostId = PreferenceManager.getDefaultSharedPreferences(context).getLong(SP_KEY_APPLINK_HOST_ID, 0);
		canonicalUrl = PreferenceManager.getDefaultSharedPreferences(context).getString(SP_KEY_CANONICAL_URL, null);
	}
	
	/**
	 * Does nothing when offline. Otherwise it reuses the active session unless it is missing or
	 * closed, in which case it builds a new one with the application id from manifest metadata.
	 * Login starts only when that session is not yet opened.
	 */
	public void loginToFb(Activity activity){
		if (NetworkManager.getObjInstance().isOnline()) {
			String applicationId = Utility.getMetadataApplicationId(context);

			
			Session currentSession = Session.getActiveSession();
			if (currentSession == null || currentSession.getState().isClosed()) {
				Session session = new Session.Builder(context).setApplicationId(applicationId).build();
				Session.setActiveSession(session);
				currentSession = session;
			}
			if (!currentSession.isOpened() ) {
				Session.OpenRequest openRequest = new Session.OpenRequest(activity);
				if (openRequest != null) {
					openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
					openRequest.setPermissions(FB_PERMISSION_LIST);
					openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
					openRequest.setCallback(new Session.StatusCallback() {

						@Override
						public void call(Session session, SessionState state, Exception excep) {
							// The status callback only hides the main progress view on error.
							if(excep != null){
								ActivityMain.getActivityMain().showProgressView(false);
								Log.i(ApplicationShoply.TAG, "exception status callback");
							}
							Log.i(ApplicationShoply.TAG, "openRequest status callback");
						}
					});
					// Opening is asynchronous; the login UI runs from the given activity and the
					// session is made active again.
					currentSession.openForRead(openRequest);
					Session.setActiveSession(currentSession);
				}
			}
		}
	}
	/**
	 * Sends an asynchronous /me request on the active session and caches the user before
	 * forwarding to the caller, so getFacebookUser returns the last fetched user.
	 */
	public void getLoggedInUser(final Request.GraphUserCallback callback){
		
		Request.GraphUserCallback graphUserCallback = new Request.GraphUserCallback() {
			
			@Override
			public void onCompleted(GraphUser user, Response response) {
				facebookUser = user;
				callback.onCompleted(user, response);
				Log.i("Facebook User Details:", String.valueOf(facebookUser));
			}
		};
		Request request = Request.newMeRequest(Session.getActiveSession(), graphUserCallback);
		request.executeAsync();
	}
	/**
	 * True only when a session exists, is not closed and is opened.
	 */
	public boolean isFbLogin(){
		Session session = Session.getActiveSession();
		if(session != null && !session.isClosed() ){
			return session.isOpened();
		}
		return false;
	}
	
	private void logoutFromFb(){
		Session session = Session.getActiveSession();
		session.closeAndClearTokenInformation();
	}
	
	/**
	 * On an exception this broadcasts FB_LOGIN_STATE_ERROR, hides progress and shows message type
	 * 7, then still goes on to the state checks below.
	 */
	public void onFacebookSessionChanged(Session session, SessionState state, Exception exception) {
		if(exception != null){
			exception.printStackTrace();
			Intent fbAuthorized = new Intent();
	        fbAuthorized.setAction(FB_LOGIN_STATE_ERROR);
	        LocalBroadcastManager.getInstance(context).sendBroadcast(fbAuthorized);
	        
	        ActivityMain.getActivityMain().showProgressView(false);
	        Log.i(ApplicationShoply.TAG, "exception onFacebookSessionChanged");
	        String msg = LanguageExperienceManager.getObjInstance().getMsgByType(7);
			InAppMessageManager.getObjInstance().showToastMessage(msg);
		}
       
        // With no cached canonical URL the pending coupon is not posted here; getAppLinkHost posts
        // it once the URL arrives, and if the create response carries no graph object the coupon
        // stays pending.
        if (state.isOpened() && canonicalUrl == null) {
        	
        	createAppLinkHost();
        } else if (state.isOpened() && pendingCoupon != null && this.activity != null) {
        	postStatusOnWall(pendingCoupon);
        }
        // Broadcast the login change only while a registration is in progress
        if (state.isOpened() && this.state == STATE_REGISTERING) {
            // Reset before broadcasting, so receivers calling getState see STATE_UNREGISTERED and
            // a later open does not broadcast again.
            this.state = STATE_UNREGISTERED;
            Intent fbAuthorized = new Intent();
	        fbAuthorized.setAction(FB_LOGIN_STATE_CHANGED);
	        LocalBroadcastManager.getInstance(context).sendBroadcast(fbAuthorized);
        } else if (state.isClosed()) {
        }
	}
	
	public int getState() {
		return state;
	}
	public void setState(int state) {
		this.state = state;
	}
	/**
	 * The state field starts at 0, which is STATE_UNREGISTERED.
	 */
	public static final int STATE_UNREGISTERED = 0;
	public static final int STATE_REGISTERING = 1;
	public static final int STATE_REGISTERED = 2;
	private int state;
	
	
	/**
	 * Builds the feed parameters from the coupon, adding each value only when it is not null. It
	 * then shows the dialog on the main activity, not on the stored activity.
	 */
	private void postStatusOnWall(final VOShoplyCoupon coupon) {
		Log.d("FacebookManager", "postStatusOnWall " + coupon.getExpiryDate());
		String name = coupon.getTitle();
		String description = coupon.getDescription();
		// For example, coupon id 15 and retailer id 3 give DEEP_LINK_URL followed by "param=15@3".
		String linkUrl = ShoplyConstants.DEEP_LINK_URL + DEEP_LINKING_KEY_COUPON_ID +"="+ coupon.getCouponId()+"@"+coupon.getRetailerId();
		String imageUrl = coupon.getFirstNonSponsorImage();
		// Caption reads "<retailer name> - Ends <sharing expiry date>".
		String caption = coupon.getRetailerName()+" - Ends "+coupon.getSharingFBExpireDate();
		Bundle params = new Bundle();
	    if(name != null){
	   	 params.putString("name", name);
	    }
	    if(caption != null){
	   	 params.putString("caption", caption);
	    }
	    if(description != null ){
	   	 params.putString("description", description);
	    }
	    if(linkUrl != null ){
	   	 params.putString("link", linkUrl);
	    }
	    if(imageUrl != null ){
	   	 params.putString("picture", imageUrl);
	    }

	
	    WebDialog feedDialog = (
	            new WebDialog.FeedDialogBuilder(ActivityMain.getActivityMain(),
	                Session.getActiveSession(),
	                params))
	            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
	                // A share counts only when the dialog returns a post_id; it then records the
	                // share and registers activity "802" with the retailer and coupon ids.
	                if (error == null) {
	                    final String postId = values.getString("post_id");
	                    if (postId != null) {
	                    	DataManager.getObjInstance().shareCoupon("Facebook");
	                    	RegisterActivityManager.getObjInstance().addActivity("802", coupon.getRetailerId(), coupon.getCouponId());
	                    }
	                } else if (error instanceof FacebookOperationCanceledException) {
	                    
	                } else {
	        			String msg = LanguageExperienceManager.getObjInstance().getMsgByType(6);
	    				InAppMessageManager.getObjInstance().showToastMessage(msg);
	                }
	                // Cleared on success, cancel and error alike, so a later session open does not
	                // post this coupon again.
	                FacebookManager.this.activity = null;
	                FacebookManager.this.pendingCoupon = null;
	            }

	        })
	        .build();
	    // If showing the dialog throws, message type 6 is shown and the exception is passed to
	    // ShoplyBaseException.
	    try {
	    	feedDialog.show();
		} catch (Exception e) {
			String msg = LanguageExperienceManager.getObjInstance().getMsgByType(6);
			InAppMessageManager.getObjInstance().showToastMessage(msg);
			new ShoplyBaseException().ShoplyBaseException(e);
		}
	}

	/**
	 * Posts at once when logged in; otherwise keeps the coupon and activity so
	 * onFacebookSessionChanged or getAppLinkHost can post it after login.
	 */
	public void shareCouponOnFb(VOShoplyCoupon coupon, Activity activity) {
		if(isFbLogin()){
			postStatusOnWall(coupon);
		}else{
			pendingCoupon = coupon;
			this.activity = activity;
			loginToFb(activity);
		}
	}

	/**
	 * POSTs to /<app_id>/app_link_hosts with the app access token, a host name, an Android target
	 * and web fallback disabled. On a response with a graph object it parses and persists the
	 * returned id, then chains into getAppLinkHost.
	 */
	private void createAppLinkHost() {
		
		Bundle params = new Bundle();
		params.putString("access_token", context.getResources().getString(R.string.app_access_token));
		params.putString("name", context.getResources().getString(R.string.app_link_host_name));
		params.putString("android", "[{\"url\": \"content://com.renraro.shoplys/shoply_coupons/\", \"package\": \"com.renraro.shoplys\", \"app_name\": \"Shoply\"}]");
		params.putString("web", "{\"should_fallback\": false}");
		Request request = new Request(Session.getActiveSession(),
		    "/"+context.getResources().getString(R.string.app_id)+"/app_link_hosts",
		    params,
		    HttpMethod.POST,
		    new Request.Callback() {
		        public void onCompleted(Response response) {
		        	Log.d(ApplicationShoply.TAG, "createAppLinkHost - response : "+response.toString());
		        	if(response.getGraphObject() != null){
		        		GraphObject graphObject = response.getGraphObject();
						appLinkHostId = Long.parseLong(graphObject.getProperty("id").toString());
						// commit writes synchronously, so the id is stored before getAppLinkHost
						// runs.
						PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(SP_KEY_APPLINK_HOST_ID, appLinkHostId).commit();
						getAppLinkHost();
		        	}
		        }
		});

		request.executeAsync();
	}
	
	/**
	 * GETs the stored host id and, when canonical_url is present, caches and persists it, then
	 * resumes a share waiting on login.
	 */
	private void getAppLinkHost() {
		
		Request request = new Request(Session.getActiveSession(),
		    "/"+appLinkHostId,
		    null,
		    HttpMethod.GET,
		    new Request.Callback() {
		        public void onCompleted(Response response) {
		        	Log.d(ApplicationShoply.TAG, "getAppLinkHost - response : "+response.toString());
		        	if(response.getGraphObject() != null && response.getGraphObject().getProperty("canonical_url") != null){
		        		canonicalUrl = response.getGraphObject().getProperty("canonical_url").toString();
		        		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(SP_KEY_CANONICAL_URL, canonicalUrl).commit();
		        		if(pendingCoupon != null && FacebookManager.this.activity != null){
		        			postStatusOnWall(pendingCoupon);
		        		}
		        	}
		        }
		});
		request.executeAsync();
	}

	/**
	 * Null until getAppLinkHost has succeeded at least once on this device.
	 */
	public String getCanonicalUrl() {
		return canonicalUrl;
	}
	public GraphUser getFacebookUser() {
		return facebookUser;
	}
}
