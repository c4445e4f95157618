/*
 * Lazily created singleton that checks connectivity and starts NetworkAsyncTask requests,
 * alongside shared constants for timeouts, status codes, HTTP methods, service names and parameter
 * keys. The instance holds the application context and the ConnectivityManager, both obtained once
 * in its constructor. Requests run asynchronously, and their results arrive only through the
 * NetworkResponseHandler passed in.
 */
package com.renraro.shoplys.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renraro.shoplys.ApplicationShoply;

import java.net.URL;

import org.json.JSONObject;

public class NetworkManager {

    private static final int MILLI_SECONDS = 1000;

    /**
     * Timeouts are in milliseconds: 30 * 1000 = 30000 for reads and 35 * 1000 = 35000 for
     * connecting, passed straight to HttpURLConnection.
     */
    public static final int NETWORK_READ_TIME_OUT = 30 * MILLI_SECONDS;
    public static final int NETWORK_CONNECT_TIME_OUT = 35 * MILLI_SECONDS ;



    public static final String PATH_TO_SERVICES = "shoply23";

    /**
     * NetworkAsyncTask treats only this status code as success; any other code leads to onFail.
     */
    public static final int RESPONSE_OK = 200;
    public static final int RESPONSE_UNAUTHORIZED = 500;

    public static final String RQ_METHODS_GET = "GET";
    public static final String RQ_METHODS_POST = "POST";

    public static final String BASE_URL_NEW="services.storefront.example";

    public static final String PARAM_LAT = "lat";
    public static final String PARAM_LON = "lon";
    public static final String PARAM_CATEGORY = "category";
    public static final String PARAM_DISTANCE = "distance";
    public static final String PARAM_PROFILE_ID = "profileId";
    public static final String PARAM_RETAILER_ID = "retailerId";
    public static final String PARAM_ACTIVITY_LOG = "activityLog";
    public static final String PARAM_REFERRAL_ID = "referralID";
    public static final String PARAM_CAMPAIGN_NAME = "campaignName";
    public static final String PARAM_MEDIA_SOURCE = "mediaSource";
    public static final String SCHEME = "http";
    public static final String PARAM_PROFILE_LAST_UPDATE_DATE = "profileLastUpdateDate";
    public static final String PARAM_LAST_SYNC_DATE_REFRESH = "lastSyncDate";
    public static final String PARAM_SESSION_DATE = "sessionStartDate";
    public static final String PARAM_IDENTIFIER = "identifer";
    public static final String PARAM_CLAIM_ID = "claimID";
    public static final String PARAM_CLAIM_TYPE = "claimType";
    public static final String PARAM_CLAIM_PROFILE_ID = "profileID";
    public static final String PARAM_CLAIM_RETAILER_ID = "retailerID";
    public static final String PARAM_PROFILE="profile";


    //registerActivity
    public static final String SERVICE_REGISTER_ACTIVITY="registerActivity";

    //refreshContent
    public static final String SERVICE_REFRESH_CONTENT="refreshContent";

    //getLocation
    public static final String SERVICE_GET_LOCATION="getLocation";

    public static final String SERVICE_UPDATE_PROFILE="userProfile";

    //claimGift
    public static final String SERVICE_CLAIM_GIFT="claimGift";

    private static NetworkManager objInstance = null;
    private ConnectivityManager connectivityManager = null;
    /**
     * Overwritten by each isOnline call with the latest active network info.
     */
    private NetworkInfo networkInfo;
    private Context context = null;

    /**
     * Requires ApplicationShoply to already supply a context, since getSystemService is called on
     * it right away.
     */
    private NetworkManager() {
        context = ApplicationShoply.getShoplyContext();
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Creates the instance on the first call and returns the same one on every later call.
     */
    public static NetworkManager getObjInstance() {
        if(objInstance == null) {
            objInstance = new NetworkManager();
        }
        return objInstance;
    }

    public boolean isOnline() {
        boolean onLine=false;
        // Reports online only when an active network exists and is connected. Having no active
        // network gives null here, and thus false.
        networkInfo = connectivityManager.getActiveNetworkInfo();
        if(networkInfo != null && networkInfo.isConnected()){
            onLine=true;
        }
        return onLine;
    }

    /*
     * Performs a request with the given HTTP method
     * @param reqHttpMethod
     * @param urlToInvoke
     * @param handler
     * */
    public void sendRequest(String reqHttpMethod, URL urlToInvoke, NetworkResponseHandler handler) {
        // The URL travels through execute rather than the constructor, and no parent list is
        // given, so this task never removes itself from any list.
        new NetworkAsyncTask(reqHttpMethod, handler).execute(urlToInvoke);
    }

    /*
     * Performs a request with the given HTTP method and a JSON body
     * @param reqHttpMethod
     * @param urlToInvoke
     * @param params
     * @param handler
     * */
    public void sendRequestWithJSONParam(String reqHttpMethod, URL urlToInvoke, JSONObject params, NetworkResponseHandler handler) {
        // Same as sendRequest, except that the JSON object is written as a UTF-8 body before the
        // response is read.
        new NetworkAsyncTask(reqHttpMethod, handler, params).execute(urlToInvoke);
    }
}
