/*
 * Shows a map header above a list of nearby retailers, both filled from the shared list held in
 * DataManager. onCreateView builds the map header, starts location fetching and provider updates,
 * and registers the fragment as a DataManager listener. When a location is available it also
 * starts the first service load. DataManager then calls notifyProfileNearMeRetailerListUpdate,
 * which pins markers, sets the list adapter, frames the camera and picks which list status to
 * show. onStart adds the map header back and reloads when the shared list is empty, onStop removes
 * the header, and onDetach unregisters the listener and clears the shared list.
 */
package com.renraro.shoplys.fragments.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.adapters.AdapterNearMeRetailer;
import com.renraro.shoplys.components.mapview.ScrollableMapView;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.network.NetworkManager;
import com.renraro.shoplys.network.NetworkResponseHandler;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.InAppMessageManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;
import com.renraro.shoplys.utils.LocationFetcher;
import com.renraro.shoplys.utils.LocationUpdateListener;
import com.renraro.shoplys.utils.LocationUtils;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ScreenUtils;
import com.renraro.shoplys.utils.ShoplyBaseException;
import com.renraro.shoplys.utils.consts.ShoplyConstants;
import com.renraro.shoplys.utils.listeners.ListenerNearMeRetailer;
import com.renraro.shoplys.utils.listeners.PinningMapListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements the pinning callback (onPinnedMap) and the retailer-list callback that DataManager
 * fires after a load.
 */
public class FragmentScreenNearMe extends Fragment implements PinningMapListener, ListenerNearMeRetailer {
    private GoogleMap googleMap;
    private TextView noStoreView;

    /**
     * Holds MAP_FULL_SCREEN or MAP_NORMAL once showMapByStatus has run; until then it is 0, which
     * onEnlargeClickHandler treats like full screen, so the first tap sets the normal height.
     */
    private int mapMode;
    private FrameLayout flContainerNearMe;
    // The map section is inflated from its own layout and added to the retailer list as a header view.
    View view;
    private ScrollableMapView mvNearMe;

    /**
     * After onResume or a DataManager callback this refers to DataManager.nearMeRetailerList
     * itself; it stays null until then, which onCreateView checks.
     */
    private List<VOShoplyRetailer> nearMeRetailerList = null;

    private ListView llContainerRetailerNearMe;
    private View rootView;
    LocationFetcher locFetcher;
    private ImageView ivEnlargeBtn;
    private LocationUpdateListener locationUpdateListener;

    /**
     * MAP_FULL_SCREEN and STORE_LIST_WAITING share the value 1, but the map modes go only to
     * showMapByStatus and the list statuses only to showNearMeListByStatus.
     */
    private static final int MAP_FULL_SCREEN = 1;
    private static final int MAP_NORMAL = 2;
    private static final int STORE_LIST_WAITING = 1;
    private static final int STORE_LIST_EMPTY = 2;
    private static final int STORE_LIST_HAS_STORE = 3;
    /**
     * Map heights in dp; showNormalModeForMap converts HEIGHT_MAP_NORMAL to pixels before applying
     * it.
     */
    public static final int HEIGHT_MAP_LARGE = 400;
    public static final int HEIGHT_MAP_NORMAL = 200;


    /**
     * [newInstance]
     *
     * @return a new instance of this fragment
     */
    public static FragmentScreenNearMe newInstance() {
        FragmentScreenNearMe fragment = new FragmentScreenNearMe();
        return fragment;
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        Date d = new Date();
        Log.i("[shoply] FragmentScreenNearMe-onCreate -start",""+d.getTime());
        super.onCreate(savedInstanceState);

        Log.i("[shoply] FragmentScreenNearMe-onCreate -start",""+d.getTime());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root layout holds the retailer list and the no-store text; the map section is
        // inflated separately below.
        rootView = inflater.inflate(R.layout.fragment_screen_near_me, container, false);

        // start:-------------------google map module------------------------------------------------------------------

        view =  inflater.inflate(R.layout.nearme_map, null);

        flContainerNearMe = (FrameLayout)view.findViewById(R.id.fl_container_nearme_mapview);

        mvNearMe = (ScrollableMapView)view.findViewById(R.id.mv_nearme);
        mvNearMe.onCreate(savedInstanceState); // the map view needs the lifecycle forwarded

        // for enlarge UI control
        ivEnlargeBtn = (ImageView)view.findViewById(R.id.iv_enlarge_icon);

        ivEnlargeBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onEnlargeClickHandler();
            }
        });

        // CameraUpdateFactory needs the Maps SDK initialized first; a failure here is handed to
        // ShoplyBaseException rather than thrown, and view creation continues.
        try {
            MapsInitializer.initialize(getActivity() );
        } catch (Exception e) {
               new ShoplyBaseException().ShoplyBaseException(e);
        }

        // end:-------------------google map module------------------------------------------------------------------  

        locFetcher = new LocationFetcher(ApplicationShoply.getShoplyContext());

        if (locFetcher.canGetLocation()) {
            locFetcher.fetchLocation();
        }

        // googleMap may be null when the map is not available, which is why most of the map calls
        // below check it first.
        googleMap = mvNearMe.getMap();

        noStoreView = (TextView) rootView.findViewById(R.id.no_store_view);
        noStoreView.setText(LanguageExperienceManager.getObjInstance().getMsgByType(17));
        noStoreView.setVisibility(View.GONE);

        llContainerRetailerNearMe = (ListView) rootView.findViewById(R.id.ll_retailer_nearme);

        // Registered with a minimum time and distance of 0, so it gets every update the provider
        // sends; onDestroyView removes it.
        locationUpdateListener = new LocationUpdateListener(googleMap);

        // Prefer the network provider, fall back to GPS.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
       // getAllProviders lists providers present on the device whether or not they are enabled, so
       // the network provider is chosen even when it is switched off.
       if ( locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER) ) {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationUpdateListener);
        } else if ( locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) ){
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationUpdateListener);
        }

        // With no cached retailers the map gets the normal height, which also sets mapMode so that
        // the next enlarge tap switches to full screen.
        if( 0 == DataManager.nearMeRetailerList.size() ){
            showMapByStatus(MAP_NORMAL);
        }

        llContainerRetailerNearMe.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                try {
                    //position is index of DataManager.nearMeRetailerList plus 1.

                    VOShoplyRetailer selectedItem = DataManager.nearMeRetailerList.get(position - 1);

                    // Retailers with at least one coupon go to coupon selection; the others go
                    // straight to the checkout summary with no coupon. Any exception is only
                    // printed.
                    if (selectedItem.getCouponCount() > 0) {
                        NavigationManager.getObjInstance().navigateToCouponSelectionForCheckout(selectedItem);
                    } else {
                        NavigationManager.getObjInstance().navigateToSummaryForCheckout(null, selectedItem);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // Removed again in onDetach; while registered, every DataManager load reaches
        // notifyProfileNearMeRetailerListUpdate.
        DataManager.getObjInstance().addNearMeRetailerListener(this);

        // Without a usable location, the list is hidden and the waiting status asks the user to
        // open location settings.
        if( locFetcher.canGetLocation() ) {

            loadNearMeData();

            // 102, near me
            RegisterActivityManager.getObjInstance().addActivity("102", String.valueOf(locFetcher.getLatitude()), String.valueOf(locFetcher.getLongitude()));

            if(null != googleMap) {
                // nearMeRetailerList is only set by onResume and the DataManager callback; while
                // it is null or empty the camera just pans to the fetched position, otherwise
                // map_zooming frames the retailers.
                if (null == nearMeRetailerList || 0 == nearMeRetailerList.size()) {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(
                            locFetcher.getLatitude(),locFetcher.getLongitude())));
                } else {
                    map_zooming(locFetcher.getLatitude(), locFetcher.getLongitude(), nearMeRetailerList);
                }
            }
        }
        else{
            showNearMeListByStatus(STORE_LIST_WAITING);
        }

        return rootView;
    }

    // -----------------------------MAP VIEW HOST HANDLER <BEGIN>-----------------------------------------

    private void loadNearMeData(){
        // Load Near Me Data

        if( Double.compare(locFetcher.getLatitude(), -1.0) != 0 || Double.compare(locFetcher.getLongitude(), -1.0) != 0 ) {

            if (NetworkManager.getObjInstance().isOnline()) {
                DataManager.getObjInstance().loadNearMeRetailersFromService(new NetworkResponseHandler() {
                    @Override
                    public void onSuccess(JSONObject successResponse) {

                    }

                    @Override
                    public void onFail() {

                    }
                });
            } else {
                String offlineStr = LanguageExperienceManager.getObjInstance().getMsgByType(0);
                InAppMessageManager.getObjInstance().showToastMessage(offlineStr);

                if (DataManager.nearMeRetailerList.size() == 0) {
                    showNearMeListByStatus(STORE_LIST_EMPTY);
                }
            }
        }
    }

    /**
     * Builds bounds around the current position plus the first nine retailers at most; with 12
     * retailers that gives 10 points.
     */
    public void  map_zooming(double current_lat,double current_lon, List<VOShoplyRetailer> storeList) {
        ArrayList<LatLng> latLngList = new ArrayList<LatLng>();
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        latLngList.add(new LatLng(current_lat, current_lon));
        for (int i =  0; i < 9 && i < storeList.size(); i++) { // current position plus at most 9 shops
            latLngList.add(new LatLng(storeList.get(i).getLat(), storeList.get(i).getLon()));
        }

        for (LatLng ll : latLngList) {
            builder.include(ll);
        }

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size =  new Point();
        display.getSize(size);

        int padding_offset=15;
        int padding = 150;
        // Before the map view is measured its width is 0, so the display width minus 15 is used,
        // with a fixed height of 150 and 10 px padding. Once the view is measured, 100 is taken
        // off each side with no padding: a 1080x600 view gives a 980x500 area.
        if(mvNearMe.getWidth()==0) {  // map view not measured yet, use the display size
            int width_pad  = size.x - padding_offset;
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width_pad, padding, 10));
        } else {
            int padding_width_offset=100;
            int padding_height_offset=100;
            int width_pad  = mvNearMe.getWidth() - padding_width_offset;
            int hight = mvNearMe.getHeight()-padding_height_offset;
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), width_pad,hight, 0));
        }
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing the shared list makes the next onCreateView and onStart see size 0 and load
        // again.
        DataManager.getObjInstance().removeNearMeRetailerListener(this);
        Date d = new Date();
        Log.i("[shoply] FragmentScreenNearMe -onDetach",""+d.getTime());

        DataManager.nearMeRetailerList.clear();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The map view has no lifecycle of its own, so each fragment callback is forwarded to it.
        mvNearMe.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The header is removed on stop and added again in onStart, so it is never added twice
        // across a stop and start cycle.
        llContainerRetailerNearMe.removeHeaderView(view);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Loads only when nothing is cached; the progress view is turned off in onResume and in
        // the DataManager callback.
        if (DataManager.nearMeRetailerList.size() == 0) {
            //starting progress view
            ActivityMain.getActivityMain().showProgressView(true);
            loadNearMeData();
        }
        // Added on every onStart to match the removal in onStop.
        llContainerRetailerNearMe.addHeaderView(view);

        // Asks for a new layout pass so the list measures the header that was just added.
        llContainerRetailerNearMe.requestLayout();

        showCurrentGeoPoint();
    }

    @Override
    public void onResume() {
        mvNearMe.onResume();

        //ending progress view
        ActivityMain.getActivityMain().showProgressView(false);

        // Takes the shared list by reference; if it already has retailers and the map exists, the
        // DataManager callback is replayed to re-pin markers and set the adapter again.
        nearMeRetailerList = DataManager.nearMeRetailerList;
        if(googleMap != null && nearMeRetailerList.size()>0) {
            notifyProfileNearMeRetailerListUpdate(nearMeRetailerList);
        }

        super.onResume();
    }

    @Override
    public void onDestroyView() {
        // Stops the location updates that onCreateView requested, since the listener holds the map
        // of this view.
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(locationUpdateListener);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mvNearMe != null) {
            mvNearMe.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mvNearMe.onLowMemory();
    }

    // -----------------------------MAP VIEW HOST HANDLER <END>-----------------------------------------


    @Override
    public void onPinnedMap(VOShoplyRetailer objVO) {

        // Every retailer except the create-your-own entry gets a marker titled with its name.
        if(objVO != null && !objVO.getRetailerId().equalsIgnoreCase(VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID) ) {
            LocationUtils.getObjInstance().addMarker(googleMap, objVO, objVO.getRetailerName());
        }
    }

    @Override
    public void onAnimateCameraToPosition(VOShoplyRetailer storeSelected) {

    }

    /**
     * Toggles the map height: from MAP_NORMAL it goes to full screen; from full screen or the
     * initial 0 it goes to normal.
     */
    private void onEnlargeClickHandler(){
        int action = MAP_NORMAL;
        if( mapMode == MAP_NORMAL ) {
            action = MAP_FULL_SCREEN;
        }
        showMapByStatus(action);
    }

    private void showMapByStatus(int status){
        // Other values are ignored, so mapMode only ever holds one of the two modes.
        if( MAP_FULL_SCREEN != status && MAP_NORMAL != status ){
            return;
        }
        mapMode = status;
        switch(mapMode){
            case MAP_FULL_SCREEN:
                showFullScreenModeForMap();
                break;
            case MAP_NORMAL:
                showNormalModeForMap();
                break;
        }
    }

    private void showNormalModeForMap(){
        int height = (int)ScreenUtils.getObjInstance().getPixelFromDPI(HEIGHT_MAP_NORMAL);

        // The cast requires the map container's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams paramsForMap = (RelativeLayout.LayoutParams)flContainerNearMe.getLayoutParams();
        paramsForMap.height = height;
        flContainerNearMe.setLayoutParams(paramsForMap);
    }
    private void showFullScreenModeForMap(){
        int fullScreenHeight = ScreenUtils.getObjInstance().getHeightOfScreen();

        // The full-screen mode uses 60% of the screen height: a 1920 px screen gives 1152 px.
        int height = (int)(fullScreenHeight * 0.6);
        RelativeLayout.LayoutParams paramsForMap = (RelativeLayout.LayoutParams)flContainerNearMe.getLayoutParams();
        paramsForMap.height = height;

        flContainerNearMe.setLayoutParams(paramsForMap);
    }

    //call back after near me data is loaded, comes from DataManager
    @Override
    public void notifyProfileNearMeRetailerListUpdate(List<VOShoplyRetailer> retailerList) {
        // Centers the camera on the fetched position at zoom 9 first; when there are retailers,
        // map_zooming below replaces that framing.
        showCurrentGeoPoint();

        nearMeRetailerList = DataManager.nearMeRetailerList;
        // Markers and the adapter are set only while the fragment is attached. The list status
        // below still runs when it is not.
        if( getActivity() != null  ) {
            //ending progress view
            ActivityMain.getActivityMain().showProgressView(false);

            for(VOShoplyRetailer retailer : retailerList ){
                onPinnedMap(retailer);
            }

            if( retailerList.size() > 0 ) {
                AdapterNearMeRetailer adapter = new AdapterNearMeRetailer(retailerList);
                llContainerRetailerNearMe.setAdapter(adapter);
            }
        }
        // map_zooming reads the display size through getActivity, so it is called only while the
        // fragment is attached.
        if( retailerList.size() > 0 ) {
            if( googleMap != null && getActivity() != null ) {
                map_zooming(locFetcher.getLatitude(), locFetcher.getLongitude(), retailerList);
            }
            showNearMeListByStatus(STORE_LIST_HAS_STORE);
        } else {
            showNearMeListByStatus(STORE_LIST_EMPTY);
        }
    }

    private void showNearMeListByStatus(int status){

        // The list is hidden first and made visible again only for STORE_LIST_HAS_STORE.
        llContainerRetailerNearMe.setVisibility(View.GONE);

        switch(status){
            case STORE_LIST_WAITING:
                //ask the user to turn on location services
                String msg = LanguageExperienceManager.getObjInstance().getMsgByType(4);
                // Yes opens the system location settings. NEW_TASK is needed because the intent is
                // started from the application context rather than an activity. No does nothing,
                // and the no-store text is shown blank.
                InAppMessageManager.getObjInstance().showConfirmDialogMessage(msg,"", ShoplyConstants.MESSAGE_popup_YES,
                        ShoplyConstants.MESSAGE_popup_NO, true, new InAppMessageManager.DialogController() {
                            @Override
                            public void onClickYes() {
                                Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                ApplicationShoply.getShoplyContext().startActivity(myIntent);
                            }

                            @Override
                            public void onClickNo() {

                            }
                        });
                noStoreView.setText("");
                noStoreView.setVisibility(View.VISIBLE);
                break;
            case STORE_LIST_EMPTY:
                noStoreView.setText(LanguageExperienceManager.getObjInstance().getMsgByType(17));
                noStoreView.setVisibility(View.VISIBLE);
                break;
            case STORE_LIST_HAS_STORE:
                llContainerRetailerNearMe.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Turns on the my-location layer and its button, hides the zoom controls, and moves to the
     * fetched position at zoom 9.
     */
    private void showCurrentGeoPoint(){
        if( googleMap != null ){
            googleMap.getUiSettings().setMyLocationButtonEnabled( true );
            googleMap.getUiSettings().setZoomControlsEnabled(false);
            googleMap.setMyLocationEnabled(true);

            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(locFetcher.getLatitude(), locFetcher.getLongitude()), 9.0f));
        }
    }

}
