/*
 * Shows coupons offered near the user's current position and lets the user open one for checkout.
 * onCreate starts a location fetch, and onResume calls loadProximityData when a location can be
 * obtained. That method either reports a missing fix in a dialog or requests coupons through
 * DataManager, whose callback fills the list. On an empty result or failure, the callback leaves
 * the screen, shows a toast, clears the geofence notification flag and goes home. The
 * LocationFetcher is created in onCreate and read in onResume and loadProximityData, so both rely
 * on onCreate having run first.
 */
package com.renraro.shoplys.fragments.screens;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.adapters.AdapterShoplyMallProximityCoupon;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.network.NetworkManager;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.InAppMessageManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;
import com.renraro.shoplys.utils.LocationFetcher;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.listeners.HandlerMallProximityResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FragmentScreenMallProximity extends Fragment {

    public static final String FRAGMENT_TAG = "mm_009";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    ListView listMallProximityCoupons;
    ImageView iv_close;
    RelativeLayout rlClose;
    /**
     * Created in onCreate and read in onResume and loadProximityData, so it must be set before
     * either runs.
     */
    LocationFetcher locFetcher;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;

    public FragmentScreenMallProximity() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the arguments bundle so the framework hands them back if it
     * re-creates the fragment.
     */
    public static FragmentScreenMallProximity newInstance(String param1, String param2) {
        FragmentScreenMallProximity fragment = new FragmentScreenMallProximity();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Creates the fragment without setting any arguments bundle.
     */
    public static FragmentScreenMallProximity newInstance() {
        FragmentScreenMallProximity fragmentScreenMallProximity = new FragmentScreenMallProximity();

        return fragmentScreenMallProximity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built from the application-wide context rather than the host activity.
        locFetcher = new LocationFetcher(ApplicationShoply.getShoplyContext());

        // The fetch starts before the view is built, and onResume reads the coordinates later.
        if (locFetcher.canGetLocation()) {
            locFetcher.fetchLocation();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_screen_mall_proximity, container, false);

        listMallProximityCoupons = (ListView) rootView.findViewById(R.id.lv_proximitymall_coupon);
        iv_close = (ImageView) rootView.findViewById(R.id.iv_close);

        rlClose = (RelativeLayout) rootView.findViewById(R.id.rl_close);


        // Wraps the tapped coupon in a one-element list because navigateToSummaryForCheckout takes
        // a list, and passes null as its second argument.
        listMallProximityCoupons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VOShoplyCoupon coupon = (VOShoplyCoupon) listMallProximityCoupons.getAdapter().getItem(position);
                List<VOShoplyCoupon> storesBasedOnRetailerList = new ArrayList<VOShoplyCoupon>();
                storesBasedOnRetailerList.add(coupon);
                NavigationManager.getObjInstance().navigateToSummaryForCheckout(storesBasedOnRetailerList, null);
            }
        });

        // Any touch on the close area triggers back navigation through ActivityMain. Returning
        // false leaves the event unconsumed, so default handling still receives it.
        rlClose.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ActivityMain.getActivityMain().onBackPressed();
                return false;
            }
        });

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without location access nothing loads and the progress view is left as it was. Otherwise
        // the progress view is hidden first, and loadProximityData shows it again only when it
        // sends a request.
        if (locFetcher.canGetLocation()) {
            ActivityMain.getActivityMain().showProgressView(false);
            loadProximityData();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    private void loadProximityData() {

        // Both coordinates at -1 count as no fix: (-1, -1) opens the dialog, while (-1, 20.5)
        // still sends a request. The dialog has only an OK button and both callbacks do nothing,
        // so the screen stays open with an empty list.
        if ((locFetcher.getLatitude() == -1) && (locFetcher.getLongitude() == -1)) {
            String msg = LanguageExperienceManager.getObjInstance().getMsgByType(37);
            InAppMessageManager.getObjInstance().showConfirmDialogMessage(msg, "", "OK", "", false, new InAppMessageManager.DialogController() {
                @Override
                public void onClickYes() {

                }

                @Override
                public void onClickNo() {

                }
            });
        } else {
            Date d = new Date();

            // When offline no request is sent and the progress view stays hidden.
            if (NetworkManager.getObjInstance().isOnline()) {
                ActivityMain.getActivityMain().showProgressView(true);

                // Passes an empty string as the first argument, and the outcome arrives through
                // the handler below.
                DataManager.getObjInstance().loadMallProximityCouponFromService("",
                        new HandlerMallProximityResponse() {

                            @Override
                            public void onSuccess(List<VOShoplyCoupon> storesProximityBasedOnRetailerList) {
                                // A non-empty list gets a fresh adapter each time, so a reload
                                // after resuming shows only the latest response.
                                if (storesProximityBasedOnRetailerList.size() > 0) {
                                    AdapterShoplyMallProximityCoupon coupon = new AdapterShoplyMallProximityCoupon(storesProximityBasedOnRetailerList);
                                    listMallProximityCoupons.setAdapter(coupon);
                                    ActivityMain.getActivityMain().showProgressView(false);

                                } else {
                                    // An empty result backs out of this screen and shows message
                                    // 17 as a toast. It then writes GEOFENCE_NOTIFICATION_RECEIVED
                                    // as false with commit, which writes synchronously, and
                                    // navigates home. Any exception in these steps is printed and
                                    // the remaining steps are skipped.
                                    try {
                                        ActivityMain.getActivityMain().showProgressView(false);

                                        ActivityMain.getActivityMain().onBackPressed();

                                        String message=LanguageExperienceManager.getObjInstance().getMsgByType(17);
                                        InAppMessageManager.getObjInstance().showToastMessage(message);
                                        SharedPreferences prefs = ApplicationShoply.getShoplyContext().getSharedPreferences("GEOFENCE_PREFERENCES", Context.MODE_PRIVATE);
                                        prefs.edit().putBoolean("GEOFENCE_NOTIFICATION_RECEIVED", false).commit();
                                        NavigationManager.getObjInstance().navigateToHome();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                            }

                            @Override
                            public void onFail(String msg) {
                                // Follows the same steps as an empty result but outside a try
                                // block, so an exception here propagates to whoever invokes
                                // onFail.
                                ActivityMain.getActivityMain().showProgressView(false);

                                ActivityMain.getActivityMain().onBackPressed();

                                String message=LanguageExperienceManager.getObjInstance().getMsgByType(17);
                                InAppMessageManager.getObjInstance().showToastMessage(message);
                                SharedPreferences prefs = ApplicationShoply.getShoplyContext().getSharedPreferences("GEOFENCE_PREFERENCES", Context.MODE_PRIVATE);
                                prefs.edit().putBoolean("GEOFENCE_NOTIFICATION_RECEIVED", false).commit();
                                NavigationManager.getObjInstance().navigateToHome();

                            }
                        });

                // The timestamp is taken once loadMallProximityCouponFromService returns, which is
                // not necessarily when the response arrives.
                d = new Date();
                Log.i("[shoply] FragmentScreenNearMe-LoadNear Api -End", d.getTime() + "");
            }else {
                LanguageExperienceManager.getObjInstance().getMsgByType(0);
            }
        }

    }

    public interface OnFragmentInteractionListener {
        public void onFragmentInteraction(Uri uri);
    }

}
