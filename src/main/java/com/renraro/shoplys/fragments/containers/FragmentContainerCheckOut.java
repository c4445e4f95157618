/*
 * Shows the retailers near the user for checkout as a searchable list, with a text view that takes
 * the list's place when there is nothing to show. onActivityCreated shows the progress view and
 * registers the fragment as the near-me listener with DataManager. It then either warns that
 * location is off or starts a load through loadNearMeData. Results arrive through
 * notifyProfileNearMeRetailerListUpdate, which merges in retailers from the user's cards, filters
 * and sorts the list, builds the adapter and hides the progress view. onResume replays the cached
 * DataManager list, and the search watcher filters that same list as the user types.
 */
package com.renraro.shoplys.fragments.containers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.actionbars.ViewActionBarCheckout;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.adapters.AdapterCheckoutStoreSelection;
import com.renraro.shoplys.data.VOShoplyCard;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.network.NetworkManager;
import com.renraro.shoplys.network.NetworkResponseHandler;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.InAppMessageManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;
import com.renraro.shoplys.utils.LocationFetcher;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.consts.ShoplyConstants;
import com.renraro.shoplys.utils.listeners.ListenerNearMeRetailer;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class FragmentContainerCheckOut extends Fragment implements ListenerNearMeRetailer {

    public static final String FRAGMENT_TAG = "mm_004";
    private static final int RETAILER_LIST_LOADER_ID = 50;

    // region Member Variables
    private ViewActionBarCheckout vActionBar;
    private ListView lvStoreView;
    private EditText etSearch;
    private TextView tvNoRetailerView;
    private AdapterCheckoutStoreSelection adapterRetailers;
    /**
     * Static, so it is shared by all instances: it is true between onResume and onPause, and false
     * otherwise.
     */
    public static boolean checkout = false;
    LocationFetcher locFetcher;
    double currentLat, currentLon;
    /**
     * Holds message type 21, loaded in onCreateView and reused by loadNearMeData when the load
     * fails or the device is offline.
     */
    String msg = "";
    // endregion

    // region Initialization

    List<VOShoplyRetailer> nearMeRetailerListMain;

    public static FragmentContainerCheckOut newInstance() {
        FragmentContainerCheckOut fragment = new FragmentContainerCheckOut();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView( inflater, container, savedInstanceState );
        Date d1 = new Date();
        Log.v( "FragmentContainerCheckOut onCreateView", "" + d1.getTime() );
        View rootView = inflater.inflate( R.layout.fragment_container_check_out, container, false );
        Date d3;
        Date d4;

        Log.v( "FragmentContainerCheckOut-actionBar -start ", "" + d1.getTime() );
        vActionBar = (ViewActionBarCheckout) rootView.findViewById( R.id.v_action_bar );
         d4 = new Date();
        Log.v( "FragmentContainerCheckOut-actionBar -End ", "" + d4.getTime() );

        // The search field lives inside the action bar view, not in the fragment layout, so it is
        // looked up from vActionBar.
        etSearch = (EditText) vActionBar.findViewById( R.id.et_search );

        locFetcher = new LocationFetcher( ApplicationShoply.getShoplyContext() );



        lvStoreView = (ListView) rootView.findViewById( R.id.lv_store_list );

        // Tapping a store only writes a log line; this listener starts no checkout step.
        lvStoreView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.i( "FragmentContainerCheckOut", "lvStoreView onclick" );
            }
        } );

        tvNoRetailerView = (TextView) rootView.findViewById( R.id.no_retailer_view );



        // The no-retailer text is prepared here but stays hidden until a load result or a failure
        // decides what to show.
        msg = LanguageExperienceManager.getObjInstance().getMsgByType( 21 );
        tvNoRetailerView.setText( msg );
        tvNoRetailerView.setVisibility( View.GONE );

         d3 = new Date();
        Log.v( "FragmentContainerCheckOut-onCreateView -End ", "" + d3.getTime() );
        if (this.getView() != null) {
            this.getView().setFocusableInTouchMode( true );
            this.getView().requestFocus();
        }

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated( savedInstanceState );

        // The progress view is turned off again in notifyProfileNearMeRetailerListUpdate, in the
        // load failure path or in the offline path. The location-disabled branch below hides it
        // as well.
        ActivityMain.getActivityMain().showProgressView( true );
        // The listener is registered before loadNearMeData is called, so it is already in place
        // when the retailer list is delivered.
        DataManager.getObjInstance().addNearMeRetailerListener( this );

        // When location is off, no load is started. The user is offered the system location
        // settings, and the empty text view replaces the list.
        if (!locFetcher.canGetLocation()) {
            String msg = LanguageExperienceManager.getObjInstance().getMsgByType( 4 );


            InAppMessageManager.getObjInstance().showConfirmDialogMessage( msg, "", ShoplyConstants.MESSAGE_popup_YES, ShoplyConstants.MESSAGE_popup_NO, true, new InAppMessageManager.DialogController() {
                @Override
                public void onClickYes() {

                    Intent intent = new Intent( "android.settings.LOCATION_SOURCE_SETTINGS" );
                    // The intent is started from the application context rather than an activity,
                    // which requires FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    ApplicationShoply.getShoplyContext().startActivity( intent );

                }

                @Override
                public void onClickNo() {

                }
            } );

            tvNoRetailerView.setText( "" );
            lvStoreView.setVisibility( View.GONE );
            tvNoRetailerView.setVisibility( View.VISIBLE );
            ActivityMain.getActivityMain().showProgressView( false );

        } else {
            loadNearMeData();
        }


        // The watcher does nothing until nearMeRetailerListMain has been set by a list update.
        etSearch.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (nearMeRetailerListMain != null) {

                    // A non-empty query is lowercased and matched against the full merged list.
                    // For example, three matches show the list with those three and record
                    // activity "107" with the value "3", while zero matches show "No results".
                    if ((s != null) & (s.length() != 0)) {
                        List<VOShoplyRetailer> filteredList = VOShoplyRetailer.searchRetailerListByText( s.toString().toLowerCase(), nearMeRetailerListMain );
                        if (filteredList.size() <= 0) {
                            lvStoreView.setVisibility( View.GONE );
                            tvNoRetailerView.setText( "No results" );
                            tvNoRetailerView.setVisibility( View.VISIBLE );
                        } else {
                            lvStoreView.setVisibility( View.VISIBLE );
                            tvNoRetailerView.setVisibility( View.GONE );
                            adapterRetailers.updateDataSet( filteredList );

                            RegisterActivityManager.getObjInstance().addActivity( "107", String.valueOf( filteredList.size() ) );

                        }

                    } else {
                        // An empty query restores the view state that
                        // notifyProfileNearMeRetailerListUpdate chose, then puts the full list
                        // back into the adapter.
                        if (!locFetcher.canGetLocation()) {
                            tvNoRetailerView.setText( "" );
                            lvStoreView.setVisibility( View.GONE );
                            tvNoRetailerView.setVisibility( View.VISIBLE );

                        } else if (nearMeRetailerListMain.size() > 0) {
                            lvStoreView.setVisibility( View.VISIBLE );
                            tvNoRetailerView.setVisibility( View.GONE );
                        } else {
                            String msg = LanguageExperienceManager.getObjInstance().getMsgByType( 21 );
                            tvNoRetailerView.setText( msg );
                            lvStoreView.setVisibility( View.GONE );
                            tvNoRetailerView.setVisibility( View.VISIBLE );
                        }
                        // adapterRetailers is not null here, because nearMeRetailerListMain is
                        // only set in notifyProfileNearMeRetailerListUpdate, which always builds
                        // the adapter in the same call.
                        adapterRetailers.updateDataSet( nearMeRetailerListMain );
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        } );

    }

    /**
     * Online, the list itself is not read in onSuccess; it is shown only when
     * notifyProfileNearMeRetailerListUpdate runs. A failure shows message type 21 and hides the
     * progress view. Offline, the same message is shown along with a toast of message type 0, and
     * noStoreMessage hides the list.
     */
    private void loadNearMeData() {

        if (NetworkManager.getObjInstance().isOnline()) {
            DataManager.getObjInstance().loadNearMeRetailersFromService( new NetworkResponseHandler() {
                @Override
                public void onSuccess(JSONObject successResponse) {

                }

                @Override
                public void onFail() {

                    tvNoRetailerView.setVisibility( View.VISIBLE );
                    tvNoRetailerView.setText( msg );
                    ActivityMain.getActivityMain().showProgressView( false );
                }
            } );
        } else {
            tvNoRetailerView.setVisibility( View.VISIBLE );
            tvNoRetailerView.setText( msg );
            String offlineStr = LanguageExperienceManager.getObjInstance().getMsgByType( 0 );
            InAppMessageManager.getObjInstance().showToastMessage( offlineStr );
            ActivityMain.getActivityMain().showProgressView( false );
            noStoreMessage();
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach( activity );

    }

    @Override
    public void onDetach() {
        super.onDetach();

    }

    @Override
    public void onPause() {
        super.onPause();
        checkout = false;
    }

    /**
     * Replays the cached DataManager list whenever it is non-empty, so returning to the fragment
     * redraws the stores without a new load.
     */
    @Override
    public void onResume() {
        super.onResume();
        checkout = true;
        if (DataManager.nearMeRetailerList.size() > 0) {
            notifyProfileNearMeRetailerListUpdate( DataManager.nearMeRetailerList );
        }
    }

    /**
     * The parameter is ignored in favor of DataManager.nearMeRetailerList. Because the field
     * points at that same list object, the additions and removals below also change the list
     * DataManager holds.
     */
    @Override
    public void notifyProfileNearMeRetailerListUpdate(List<VOShoplyRetailer> nearMeRetailerList) {
        this.nearMeRetailerListMain = DataManager.nearMeRetailerList;

        Log.d( "robin nearMeRetailerListMain", "nearMeRetailerListMain count :" + this.nearMeRetailerListMain.size() );

        VOShoplyUser loggedInUser = DataManager.getObjInstance().getLoggedInUser();
        if (null != loggedInUser) {
            List<VOShoplyCard> loyaltyCardList = loggedInUser.getLoyaltyCardsList();
            if (null != loyaltyCardList) {
                // Retailers from loyalty cards, and then from gift cards, are added only when
                // isAlreadyExist reports them absent and their id is not
                // CREATE_YOUR_OWN_RETAILER_ID. A retailer already added from a loyalty card is
                // therefore not added again from a gift card.
                for (VOShoplyCard loyaltyCard : loyaltyCardList) {
                    VOShoplyRetailer cardRetailer = loyaltyCard.getRetailerForCard();
                    if (cardRetailer != null) {
                        if (!DataManager.getObjInstance().isAlreadyExist( cardRetailer, nearMeRetailerListMain )&&!cardRetailer.getRetailerId().equalsIgnoreCase( VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID )) {
                            this.nearMeRetailerListMain.add( cardRetailer );
                        }
                    }
                }
            }
            List<VOShoplyCard> giftCardList = loggedInUser.getGiftCardsList();
            if (null != giftCardList) {
                for (VOShoplyCard giftCard : giftCardList) {
                    VOShoplyRetailer cardRetailer = giftCard.getRetailerForCard();
                    if (cardRetailer != null) {
                        if (!DataManager.getObjInstance().isAlreadyExist( cardRetailer, nearMeRetailerListMain )&&!cardRetailer.getRetailerId().equalsIgnoreCase( VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID )) {
                            this.nearMeRetailerListMain.add( cardRetailer );
                        }
                    }
                }
            }
        }
        // Any retailer with a distance of 0 or less is removed, including card retailers just
        // merged in. i is stepped back after each removal so that the element shifted into slot i
        // is checked too. For example, distances [2.0, 0, 0, 5.0] leave [2.0, 5.0]: the loop
        // removes at index 1 twice, then checks 5.0.
        for (int i = 0; i <= this.nearMeRetailerListMain.size() - 1; i++) {
            VOShoplyRetailer retailer = this.nearMeRetailerListMain.get( i );
            if (retailer.getDistance() > 0) {
                Log.d( "robin checkout", "retailer name :" + retailer.getRetailerName() + " retailer distance:" + retailer.getDistance() );
            } else {
                this.nearMeRetailerListMain.remove( i );
                i--;
            }
        }
        VOShoplyRetailer.sortRetailerByDistance( this.nearMeRetailerListMain );

        // A new adapter is built on every update and replaces the one the search watcher updates.
        adapterRetailers = new AdapterCheckoutStoreSelection( ApplicationShoply.getShoplyContext(), this.nearMeRetailerListMain );
        lvStoreView.setAdapter( adapterRetailers );
        // The location check runs again on every update, including the replay from onResume, so
        // the settings dialog can appear more than once.
        if (!locFetcher.canGetLocation()) {
            String msg = LanguageExperienceManager.getObjInstance().getMsgByType( 4 );


            InAppMessageManager.getObjInstance().showConfirmDialogMessage( msg, "", ShoplyConstants.MESSAGE_popup_YES, ShoplyConstants.MESSAGE_popup_NO, true, new InAppMessageManager.DialogController() {
                @Override
                public void onClickYes() {

                    Intent intent = new Intent( "android.settings.LOCATION_SOURCE_SETTINGS" );
                    intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
                    ApplicationShoply.getShoplyContext().startActivity( intent );

                }

                @Override
                public void onClickNo() {

                }
            } );

            tvNoRetailerView.setText( "" );
            lvStoreView.setVisibility( View.GONE );
            tvNoRetailerView.setVisibility( View.VISIBLE );

        } else if (this.nearMeRetailerListMain.size() > 0) {
            lvStoreView.setVisibility( View.VISIBLE );
            tvNoRetailerView.setVisibility( View.GONE );
        } else {
            noStoreMessage();
        }
        // The progress view is hidden at the end of every branch, closing the one shown in
        // onActivityCreated.
        ActivityMain.getActivityMain().showProgressView( false );
    }

    /**
     * Shows message type 21 in place of the list, which is the same empty state used when the
     * merged list has no retailers left.
     */
    private void noStoreMessage() {
        String msg = LanguageExperienceManager.getObjInstance().getMsgByType( 21 );
        tvNoRetailerView.setText( msg );
        lvStoreView.setVisibility( View.GONE );
        tvNoRetailerView.setVisibility( View.VISIBLE );
    }


    // endregion
}
