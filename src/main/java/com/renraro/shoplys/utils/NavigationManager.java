/*
 * Singleton that switches the screens shown in the main activity's R.id.container. Most navigate
 * methods first record a screen index on ActivityMain, then build the target fragment with its
 * arguments and hand it to navigateToFragment, which replaces the container and pushes a back
 * stack entry named by the tag. Onboarding, profile and home screens instead replace the container
 * directly with no back stack entry, mall proximity is added on top of the current screen, and the
 * drawer-level screens are delegated to the activity's drawer handler. Back navigation pops the
 * back stack by entry name. Every method relies on ActivityMain.getActivityMain() returning the
 * live activity.
 */
package com.renraro.shoplys.utils;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;

import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.fragments.containers.FragmentContainerHome;
import com.renraro.shoplys.fragments.containers.FragmentContainerMyCards;
import com.renraro.shoplys.fragments.screens.FragmentAvatarSelection;
import com.renraro.shoplys.fragments.screens.FragmentScreenCheckoutConfirmation;
import com.renraro.shoplys.fragments.screens.FragmentScreenCheckoutCouponListSelection;
import com.renraro.shoplys.fragments.screens.FragmentScreenCheckoutSummary;
import com.renraro.shoplys.fragments.screens.FragmentScreenCouponDetail;
import com.renraro.shoplys.fragments.screens.FragmentScreenFavoriteCoupons;
import com.renraro.shoplys.fragments.screens.FragmentScreenMallProximity;
import com.renraro.shoplys.fragments.screens.FragmentScreenPrivacyPolicy;
import com.renraro.shoplys.fragments.screens.FragmentScreenSaveSnappedCoupon;
import com.renraro.shoplys.fragments.screens.FragmentScreenSearchResult;
import com.renraro.shoplys.fragments.screens.FragmentScreenSelectFavoriteRetailer;
import com.renraro.shoplys.fragments.screens.FragmentScreenSnapCoupon;
import com.renraro.shoplys.fragments.screens.FragmentScreenTaptoBegin;
import com.renraro.shoplys.fragments.screens.FragmentScreenUserProfileSetup;
import com.renraro.shoplys.fragments.screens.FragmentScreenWebView;
import com.renraro.shoplys.fragments.screens.FragmentScreenWelcomeMessage;
import com.renraro.shoplys.fragments.screens.FragmentScreenYourFavoriteRetailer;

import java.util.Date;
import java.util.List;

/**
 *
 * NavigationManager class contains various methods for navigating to different screens within the app
 *
 */

public class NavigationManager {
    /**
     * Screen indices passed to setCurrentScreenIndex; the values 1 to 3 are also passed to
     * onNavigationDrawerItemSelected by navigateToMyCards, navigateToCheckout and
     * navigateToRewards. Each value from 0 to 16 is distinct.
     */
    public static final int MENU_INDEX_HOME = 0;
    public static final int MENU_INDEX_MY_CARDS = 1;
    public static final int MENU_INDEX_CHECKOUT = 2;
    public static final int MENU_INDEX_REWARDS = 3;
    public static final int MENU_INDEX_COUPON_DETAIL = 4;
    public static final int MENU_INDEX_FAVOURITE_COUPON = 5;
    public static final int MENU_INDEX_FAVOURITE_RETAILER = 6;
    public static final int MENU_INDEX_SELECT_FAVOURITE_RETAILER = 7;
    public static final int MENU_INDEX_CHECKOUT_COUPON = 8;
    public static final int MENU_INDEX_CHECKOUT_CONFIRMATION = 9;
    public static final int MENU_INDEX_CHECKOUT_SUMMARY=10;
    public static final int MENU_INDEX_SNAP_COUPON = 11;
    public static final int MENU_INDEX_SAVE_SNAP_COUPON = 12;
    public static final int MENU_INDEX_PRIVACY_POLICY = 13;
    public static final int MENU_INDEX_SEARCH_RESULT = 14;
    public static final int MENU_INDEX_WELCOME_MESSAGE = 15;
    public static final int MENU_INDEX_TAP_TO_BEGIN =16;



    /**
     * Created on the first call to getObjInstance and then shared by every caller.
     */
    private static NavigationManager objInstance;
    /**
     * Set by navigateToSaveSnappedCoupon and cleared one second later, so repeated calls inside
     * that window are dropped.
     */
    private  boolean isNavigatedToSavedSnappedCoupon=false;


    private NavigationManager(){

    }
    /**
     * Returns the one shared instance, so state such as the save-snapped guard is common to all
     * callers.
     */
    public static NavigationManager getObjInstance(){
        if(objInstance==null){
            objInstance=new NavigationManager();
        }
        return objInstance;
    }
    /**
     * method to navigate on coupon detail screen which displays information of coupon
     *
     * @param voObject  VOShoplyCoupon object
     * @param isCircular boolean
     */
    public void navigateToCouponDetail(VOShoplyCoupon voObject, boolean isCircular) {
        // The index is recorded before navigateToFragment runs, so it changes even when that
        // method skips the transaction.
        ActivityMain.getActivityMain().setCurrentScreenIndex(MENU_INDEX_COUPON_DETAIL);

        FragmentScreenCouponDetail objFragCouponDetail = new FragmentScreenCouponDetail();
        Bundle bundle=new Bundle();
        // Only the coupon id reaches the fragment, not the object; voObject must be non-null.
        bundle.putString("BUNDLE_KEY_COUPON_ID",voObject.getCouponId());
        bundle.putBoolean("BUNDLE_KEY_COUPON_IS_CIRCULAR",isCircular);
        objFragCouponDetail.setArguments(bundle);
        // Because of the fixed tag, a second call while a detail screen is still added is ignored,
        // even for a different coupon.
        navigateToFragment(objFragCouponDetail,"FragmentScreenCouponDetail");
    }

    /**
     * method to navigate to favorite coupon screen which displays list of shoply favorite coupons
     *
     */
    public void navigateToFavoriteCouponScreen() {
        // The menu is closed before the new screen is committed.
        ActivityMain.getActivityMain().closeMenu();
        ActivityMain.getActivityMain().setCurrentScreenIndex(MENU_INDEX_FAVOURITE_COUPON);
        FragmentScreenFavoriteCoupons fragmentFavorite = FragmentScreenFavoriteCoupons.newInstance();
        navigateToFragment(fragmentFavorite,null);
    }

    /**
     * method to navigate to favorite retailer screen which displays list of shoply favorite store
     *
     */
    public void navigateToFavoriteRetailerScreen() {
        ActivityMain.getActivityMain().closeMenu();
        // Records index 7, whereas navigateToYourFavRetailer records index 6.
        ActivityMain. getActivityMain().setCurrentScreenIndex(MENU_INDEX_SELECT_FAVOURITE_RETAILER);
        FragmentScreenSelectFavoriteRetailer fragmentFavoriteRetailer = FragmentScreenSelectFavoriteRetailer.newInstance();
        // A null tag gives an unnamed back stack entry and disables the duplicate check, so each
        // call pushes another screen.
        navigateToFragment(fragmentFavoriteRetailer, null);
    }

    /**
     * method to navigate to your favorite retailer screen which displays list of shoply favorite store
     *
     */
    public void navigateToYourFavRetailer() {
        ActivityMain.getActivityMain().closeMenu();
        ActivityMain.getActivityMain().setCurrentScreenIndex(MENU_INDEX_FAVOURITE_RETAILER);
        FragmentScreenYourFavoriteRetailer fragmentYourFavoriteRetailer = FragmentScreenYourFavoriteRetailer.newInstance();
        navigateToFragment(fragmentYourFavoriteRetailer,null);
    }

    /**
     * method to navigate to checkout screen which displays list of valid coupon of selected Retailer
     *
     * @param voRetailer  VOShoplyRetailer object
     */
    public void navigateToCouponSelectionForCheckout(VOShoplyRetailer voRetailer)
    {
        ActivityMain.getActivityMain().setCurrentScreenIndex(MENU_INDEX_CHECKOUT_COUPON);
        FragmentScreenCheckoutCouponListSelection fragmentScreenCheckoutCouponListSelection=FragmentScreenCheckoutCouponListSelection.newInstance();
        // voRetailer must be non-null; its id and name are the only data passed to the screen.
        String retailerId=voRetailer.getRetailerId();
        Bundle bundle=new Bundle();
        bundle.putString("BUNDLE_KEY_RETAILER_ID", retailerId);
        bundle.putString("BUNDLE_NAME_RETAILER", voRetailer.getRetailerName());
        fragmentScreenCheckoutCouponListSelection.setArguments(bundle);
        navigateToFragment(fragmentScreenCheckoutCouponListSelection,"FragmentScreenCheckoutCouponListSelection");

    }
    /**
     * Shows the checkout confirmation screen; isCongrats is encoded as an int, true giving 0 and
     * false giving 1, under BUNDLE_CONFIRMATION_TYPE.
     */
    public void navigateToConfirmationForCheckout(boolean isCongrats){
        ActivityMain.getActivityMain().setCurrentScreenIndex(MENU_INDEX_CHECKOUT_CONFIRMATION);
        FragmentScreenCheckoutConfirmation fragmentScreenCheckoutConfirmation=FragmentScreenCheckoutConfirmation.newInstance();
        Bundle bundle=new Bundle();
        bundle.putInt("BUNDLE_CONFIRMATION_TYPE", isCongrats ? 0 : 1);
        fragmentScreenCheckoutConfirmation.setArguments(bundle);
        navigateToFragment(fragmentScreenCheckoutConfirmation,null);
    }

    /*********************************************
     * to navigate to checkout summary screen
     * @param couponList list of coupon objects checked out
     * @param objFavoriteRetailer selected retailer
     *
     ********************************************/
    public void navigateToSummaryForCheckout( List<VOShoplyCoupon> couponList , VOShoplyRetailer objFavoriteRetailer)
    {
        // Records index 8, the same index the coupon selection screen uses.
        ActivityMain.getActivityMain().setCurrentScreenIndex(MENU_INDEX_CHECKOUT_COUPON);
        FragmentScreenCheckoutSummary fragmentScreenCheckoutSummary=FragmentScreenCheckoutSummary.newInstance();
        // A null list or retailer is skipped, so the fragment keeps whatever it already holds for
        // that field.
        if(couponList!=null){
            fragmentScreenCheckoutSummary.setCouponList(couponList);
        }
        if(objFavoriteRetailer!=null){
            fragmentScreenCheckoutSummary.setRetailer(objFavoriteRetailer);
        }

        // The data travels through the setters above; the bundle set here is empty.
        Bundle bundle=new Bundle();
        fragmentScreenCheckoutSummary.setArguments(bundle);
        navigateToFragment(fragmentScreenCheckoutSummary,"FragmentScreenCheckoutSummary");
    }

    /**
     * To navigate to the WebPage.
     *
     * @param pageUrl url of the page to load
     * @param pageTitle title of the page to load
     */
    public void navigateToWebView(String pageUrl, String pageTitle){

        // No screen index is recorded here, so the current index stays as it was.
        FragmentScreenWebView fragment = FragmentScreenWebView.getInstance(pageUrl, pageTitle);
        navigateToFragment(fragment,null);
    }

    /**
     * Generic method to navigate on any fragment, adding the transaction to the back stack under the given TAG
     *
     * @param fragment  particular fragment  object extend Fragment which on this fragment has to be navigate
     * @param strTag  string
     */

    private void navigateToFragment(Fragment fragment, String strTag){
        // Any exception is logged and passed to ShoplyBaseException, leaving the current screen in
        // place.
        try {
            // An unknown or null tag yields no fragment, so navigation proceeds.
            Fragment existingFragment = ActivityMain.getActivityMain().getSupportFragmentManager().findFragmentByTag(strTag);
            // skip navigation when a fragment with this tag is already added
            if(existingFragment == null || !existingFragment.isAdded()){
                FragmentManager fragmentManager = ActivityMain.getActivityMain().getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                // Order is enter, exit, pop enter, pop exit; the last two play when this entry is
                // popped.
                transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                // replace removes whatever fragments are in the container; the tag lets
                // findFragmentByTag detect this screen on later calls.
                transaction.replace(R.id.container, fragment, strTag);
                // Naming the entry with the tag lets popBackStackImmediate find it, e.g.
                // navigateBackToFavouriteCoupons pops the "FragmentScreenSnapCoupon" entry.
                transaction.addToBackStack(strTag);
                // commit only schedules the transaction; committing after the activity has saved
                // its state throws IllegalStateException, which the catch below handles.
                transaction.commit();
            }
        }catch(Exception e){
            Log.i("navigateToFragment Exception", "Exception :"+ e.toString());
            new ShoplyBaseException().ShoplyBaseException(e);
        }
    }

    /**
     * Navigates with the tag "FragmentScreenSnapCoupon", which gives the entry the name
     * navigateBackToFavouriteCoupons pops.
     */
    public void navigateToSnapCoupon() {
        ActivityMain.getActivityMain().setCurrentScreenIndex(MENU_INDEX_SNAP_COUPON);
        ActivityMain.getActivityMain().closeMenu();
        FragmentScreenSnapCoupon snapCoupon = FragmentScreenSnapCoupon.newInstance();
        navigateToFragment(snapCoupon,"FragmentScreenSnapCoupon");
    }

    /**
     * Debounced: with two calls 300 ms apart, the first sets the flag and navigates, the second
     * sees the flag set and does nothing, and the posted runnable clears the flag after 1000 ms.
     */
    public void navigateToSaveSnappedCoupon(String[] path, String couponCode, String barCode ) {
        if(!isNavigatedToSavedSnappedCoupon){
            isNavigatedToSavedSnappedCoupon=true;
            // A Handler built without a Looper binds to the calling thread's Looper, so this must
            // be called from a thread that has one, such as the main thread.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    isNavigatedToSavedSnappedCoupon=false;
                }
            }, 1000);
            ActivityMain.getActivityMain().setCurrentScreenIndex(MENU_INDEX_SAVE_SNAP_COUPON);
            ActivityMain.getActivityMain().closeMenu();
            FragmentScreenSaveSnappedCoupon saveSnappedCoupon = FragmentScreenSaveSnappedCoupon.newInstance(path, couponCode, barCode);
            navigateToFragment(saveSnappedCoupon, null);
        }

    }

    public void navigateBackToFavouriteCoupons() {
        ActivityMain.getActivityMain().setCurrentScreenIndex(MENU_INDEX_FAVOURITE_COUPON);
        ActivityMain.getActivityMain().showProgressView(false);
        // POP_BACK_STACK_INCLUSIVE removes the snap coupon entry and every entry above it, such as
        // the save screen, synchronously; if no entry has that name, nothing is popped.
        ActivityMain.getActivityMain().getSupportFragmentManager().popBackStackImmediate("FragmentScreenSnapCoupon", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public void navigateToSearchResult(String strQuery) {
        ActivityMain.getActivityMain().setCurrentScreenIndex(MENU_INDEX_SEARCH_RESULT);
        ActivityMain.getActivityMain().closeMenu();
        FragmentScreenSearchResult snapCoupon = FragmentScreenSearchResult.newInstance(strQuery);
        // A null tag means repeated searches each push a new entry.
        navigateToFragment(snapCoupon,null);
    }

    /**
     * Drawer-level screens are opened through the activity's drawer handler instead of
     * navigateToFragment.
     */
    public void navigateToCheckout() {
        ActivityMain.getActivityMain().onNavigationDrawerItemSelected(MENU_INDEX_CHECKOUT);
    }

    public void navigateToMyCards() {
        ActivityMain.getActivityMain().onNavigationDrawerItemSelected(MENU_INDEX_MY_CARDS);
    }

    /**
     * Only isRewardEnable == 1 writes EarnRewards as true; any other value leaves the stored
     * preference unchanged, never resetting it to false.
     */
    public void navigateToRewards(int isRewardEnable) {
        ActivityMain.getActivityMain().onNavigationDrawerItemSelected(MENU_INDEX_REWARDS);

        if (isRewardEnable == 1) {
            SharedPreferences preference =  PreferenceManager.getDefaultSharedPreferences(ActivityMain.getActivityMain());
            SharedPreferences.Editor edit = preference.edit();
            edit.putBoolean("EarnRewards", true);
            // commit writes the preference synchronously before returning.
            edit.commit();
        }
    }

    /**
     * Unlike the no-argument overload, this builds the cards container itself with subTag and
     * pushes it as a back stack entry.
     */
    public void  navigateToMyCards(String subTag){
        ActivityMain.getActivityMain().setCurrentScreenIndex(MENU_INDEX_MY_CARDS);
        FragmentContainerMyCards containerMyCards=FragmentContainerMyCards.newInstance(subTag);
        navigateToFragment(containerMyCards,null);
    }

    /**
     * requestType and isFromTapToBegin are passed straight to the privacy policy fragment.
     */
    public void navigateToPrivacyPolicy(int requestType, boolean isFromTapToBegin){

        ActivityMain.getActivityMain().setCurrentScreenIndex(MENU_INDEX_PRIVACY_POLICY);
        FragmentScreenPrivacyPolicy fragmentScreenPrivacyPolicy = FragmentScreenPrivacyPolicy.newInstance(requestType,isFromTapToBegin);
        navigateToFragment(fragmentScreenPrivacyPolicy,null);
    }
    /**
     * Replaces the container under the tag "mm_008" without adding a back stack entry, so back
     * cannot return to the replaced screen; no screen index is recorded.
     */
    public void navigateToUserProfile(){
        Fragment fragmentToNavigate = FragmentScreenUserProfileSetup.newInstance();

        FragmentManager fragmentManager = ActivityMain.getActivityMain().getSupportFragmentManager();
        Bundle arguments = fragmentToNavigate.getArguments();
        if(arguments == null){
            arguments = new Bundle();
            fragmentToNavigate.setArguments(arguments);
        }
        // Clearing empties any arguments newInstance may have put in, so the profile screen starts
        // with an empty bundle.
        arguments.clear();
        fragmentManager.beginTransaction()
                .replace(R.id.container, fragmentToNavigate, "mm_008")
                .setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit)
                .commit();


    }
    /**
     * Pops back to the entry named by getTagBackToHome, removing it and everything above it; the
     * two logged timestamps give the pop duration in milliseconds.
     */
    public void navigateToBackToHome(){
        FragmentManager fragmentManager = ActivityMain.getActivityMain().getSupportFragmentManager();
        Date date = new Date();
        Log.i("[Shoply]Home Load",""+date.getTime());
        fragmentManager.popBackStackImmediate(ActivityMain.getActivityMain().getTagBackToHome(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Date date2 = new Date();
        Log.i("[Shoply]Home Load",""+date2.getTime());
    }

    public void navigateToWelcomeMessage() {
        ActivityMain.getActivityMain().closeMenu();
        ActivityMain.getActivityMain().setCurrentScreenIndex(MENU_INDEX_WELCOME_MESSAGE);
        FragmentScreenWelcomeMessage fragmentScreenWelcomeMessage = FragmentScreenWelcomeMessage.newInstance();
        navigateToFragment(fragmentScreenWelcomeMessage, null);
    }

    /**
     * Adds rather than replaces, so the proximity screen overlays the current fragment, and a null
     * back stack name means back removes it.
     */
    public void navigateToMallProximity() {
        try{
            FragmentManager fragmentManager = ActivityMain.getActivityMain().getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
            FragmentScreenMallProximity myFragment = (FragmentScreenMallProximity)ActivityMain.getActivityMain().getSupportFragmentManager().findFragmentByTag("mm_009");

            //add the mall proximity fragment unless it is already visible
            if ( myFragment == null || !myFragment.isVisible()) {
                FragmentScreenMallProximity fragmentScreenMallProximity=FragmentScreenMallProximity.newInstance();
                transaction.add(R.id.container, fragmentScreenMallProximity,"mm_009");
                transaction.addToBackStack(null);
                transaction.commit();
            }

        }catch(Exception e){
            Log.i("navigateToFragment Exception", "Exception :"+ e.toString());
            new ShoplyBaseException().ShoplyBaseException(e);
        }

    }


    /**
     * Same pattern as navigateToUserProfile but with no tag, so the screen cannot be found later
     * by findFragmentByTag.
     */
    public void navigateToTapToBegin(){
        Fragment fragmentToNavigate = FragmentScreenTaptoBegin.newInstance();
        FragmentManager fragmentManager = ActivityMain.getActivityMain().getSupportFragmentManager();
        Bundle arguments = fragmentToNavigate.getArguments();
        if(arguments == null){
            arguments = new Bundle();
            fragmentToNavigate.setArguments(arguments);
        }
        arguments.clear();
        fragmentManager.beginTransaction().replace(R.id.container, fragmentToNavigate,null).setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit).commit();
    }

    /**
     * Replaces the container with the avatar selection screen with empty arguments and no back
     * stack entry.
     */
    public void navigateToAvater(){
        Fragment fragmentToNavigate = FragmentAvatarSelection.newInstance();
        FragmentManager fragmentManager = ActivityMain.getActivityMain().getSupportFragmentManager();
        Bundle arguments = fragmentToNavigate.getArguments();
        if(arguments == null){
            arguments = new Bundle();
            fragmentToNavigate.setArguments(arguments);
        }
        arguments.clear();
        fragmentManager.beginTransaction().replace(R.id.container, fragmentToNavigate,null).setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit).commit();
    }
    /**
     * Returns the fragment registered under strTag, which must be a ListFragment for the cast, or
     * a new ListFragment that is not attached if none is found.
     */
    public ListFragment getListFragment(String strTag) {
        ListFragment listFragment = (ListFragment) ActivityMain.getActivityMain().getSupportFragmentManager().findFragmentByTag(strTag);
        if (listFragment == null) {
            listFragment = new ListFragment();
        }
        return listFragment;
    }

    /**
     * Replaces the container with the home container with empty arguments and no back stack entry,
     * so back does not return to the earlier screen.
     */
    public void navigateToHome(){
        Fragment fragmentToNavigate = FragmentContainerHome.newInstance();
        FragmentManager fragmentManager = ActivityMain.getActivityMain().getSupportFragmentManager();
        Bundle arguments = fragmentToNavigate.getArguments();
        if(arguments == null){
            arguments = new Bundle();
            fragmentToNavigate.setArguments(arguments);
        }
        arguments.clear();
        fragmentManager.beginTransaction().replace(R.id.container, fragmentToNavigate,null).setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit).commit();

    }
}
