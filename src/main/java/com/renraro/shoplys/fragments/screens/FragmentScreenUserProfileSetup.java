/*
 * Lets a user register either anonymously or through a Facebook login, and shows the current
 * profile once one exists. onCreateView binds the views and wires the buttons. Outside the
 * first-time run it also subscribes to profile updates from DataManager and draws the logged-in
 * user, and notifyProfileUserUpdate then switches the layout between its empty and filled states.
 * The Facebook path goes through loginByFB to registerWithFacebookAccount, either directly or
 * through the local broadcast receiver; the anonymous path goes through registerAnonymously. Both
 * paths write the "ProfileCreateFail" flag in the "shoply_preference" file, which the anonymous
 * button reads on its next tap, and their response handlers hide the progress view that the taps
 * show.
 */
package com.renraro.shoplys.fragments.screens;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphUser;
import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.actionbars.ViewActionBarRootGeneral;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.components.textview.AvenirTextView;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.network.NetworkManager;
import com.renraro.shoplys.network.NetworkResponseHandler;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.FacebookManager;
import com.renraro.shoplys.utils.ImageManager;
import com.renraro.shoplys.utils.InAppMessageManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ScreenUtils;
import com.renraro.shoplys.utils.listeners.ListenerUserProfileSetup;
import com.renraro.shoplys.view.ViewPodProfileData;

import java.util.Date;

import org.json.JSONObject;

/**
 * Implements ListenerUserProfileSetup so DataManager can push user changes into
 * notifyProfileUserUpdate while this fragment is registered.
 */
public class FragmentScreenUserProfileSetup extends Fragment implements ListenerUserProfileSetup {
    public static final String FRAGMENT_TAG = "mm_008";
    private ViewActionBarRootGeneral vActionBar;
    private AvenirTextView tvAddYourPhoto;
    private ViewPodProfileData vpProfileData;
    private View ivLogInWithFacebook;
    private View tvLoginAnonymously;
    private ImageView ivProfilePic;
    private TextView tvLoginAnonymousContent;
    private TextView tvSignupDescription;
    /**
     * Public and static so code outside this class can read it; loginByFB sets it to true once an
     * online Facebook login begins, and nothing in this class resets it.
     */
    public static boolean isRegisteringViaFB = false;
    /**
     * Static because the static registerAnonymously reads it. It is set to true after a tap on the
     * anonymous button starts registration, and it decides whether the success handler clears the
     * fail flag and navigates on. Nothing here resets it to false.
     */
    private static boolean inSideRegister=false;
    private TextView tvSignupOr;
    private ImageView ivAvaterSelect;

    /**
     * Registered in onCreateView and unregistered in onDestroyView, so it reacts only while the
     * view exists. A matching login-state broadcast continues with registerWithFacebookAccount;
     * any other broadcast shows message type 7 as a toast.
     */
    private BroadcastReceiver brFacebookLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == "FB_LOGIN_STATE_CHANGED") {
                registerWithFacebookAccount();
            } else {
                String msg = LanguageExperienceManager.getObjInstance().getMsgByType(7);
                InAppMessageManager.getObjInstance().showToastMessage(msg);
            }
        }
    };

    public FragmentScreenUserProfileSetup() {
    }

    public static FragmentScreenUserProfileSetup newInstance() {
        FragmentScreenUserProfileSetup fragment = new FragmentScreenUserProfileSetup();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Date d = new Date();
        Log.d("[Shoply]FragmentScreenUserProfileSetup start", d.getTime() + "");
        // The listener is added only outside the first-time run, but onDetach removes it in every
        // case.
        if (!ApplicationShoply.isFirstTime()) {
            DataManager.getObjInstance().addUserProfileSetupProfileListener(this);
        }
        View rootView = inflater.inflate(R.layout.fragment_screen_profile_setup, container, false);

        Date d11 = new Date();
        Log.d("[Shoply]FragmentScreenUserProfileSetup-Action bar start", d11.getTime() + "");
        vActionBar = (ViewActionBarRootGeneral) rootView.findViewById(R.id.v_action_bar);
        // Setting a listener makes the action bar clickable, so taps on it are consumed without
        // any action.
        vActionBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        Date d21 = new Date();
        Log.d("[Shoply]FragmentScreenUserProfileSetup-Action bar end", d21.getTime() + "");
        tvAddYourPhoto = (AvenirTextView) rootView.findViewById(R.id.tv_profile_name);
        ivLogInWithFacebook = rootView.findViewById(R.id.iv_log_in_with_facebook);
        tvLoginAnonymously = rootView.findViewById(R.id.iv_log_in_with_anonymous);

        ivProfilePic = (ImageView) rootView.findViewById(R.id.profile_img);
        vpProfileData = (ViewPodProfileData) rootView.findViewById(R.id.vp_profile_data);
        tvSignupDescription = (TextView) rootView.findViewById(R.id.tv_signup_descrition);
        tvSignupOr = (TextView) rootView.findViewById(R.id.tv_signup_or);
        ivAvaterSelect=(ImageView) rootView.findViewById(R.id.iv_avater_select);
        Date d31 = new Date();
        Log.d("[Shoply]FragmentScreenUserProfileSetup-InitEvents[Button]- Start", d31.getTime() + "");
        initEvents();
        adjustImage();
        Date d41 = new Date();
        Log.d("[Shoply]FragmentScreenUserProfileSetup-InitEvents[Button]- end", d41.getTime() + "");
        // The current user is drawn right away only outside the first-time run; during first-time
        // setup the views keep the state they were inflated with.
        VOShoplyUser loggedInUser = DataManager.getObjInstance().getLoggedInUser();
        if (!ApplicationShoply.isFirstTime()) {
            notifyProfileUserUpdate(loggedInUser);
        }
        IntentFilter intentFilterFacebookLogin = new IntentFilter();
        intentFilterFacebookLogin.addAction("FB_LOGIN_STATE_CHANGED");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brFacebookLogin, intentFilterFacebookLogin);
        // Records activity code "700" each time the view is created.
        RegisterActivityManager.getObjInstance().addActivity("700");
        Date d51 = new Date();
        Log.d("[Shoply]FragmentScreenUserProfileSetup - end", d51.getTime() + "");

        // The listener returns false, so it does not mark the touch as consumed; each touch event
        // it receives opens the avatar screen.
        ivAvaterSelect.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                NavigationManager.getObjInstance().navigateToAvater();
                return false;
            }
        });

        return rootView;
    }

    /**
     * Wires both login buttons, then picks the avatar image from the user language.
     */
    private void initEvents() {
        ivLogInWithFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loginByFB();
            }
        });

        tvLoginAnonymously.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The shopper id is read from the default preferences, while the fail flag lives
                // in the separate "shoply_preference" file and defaults to true when it was never
                // written.
                String shopperId = PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).getString("SP_KEY_SHOPPER_ID", null);
                SharedPreferences sharedPref = ApplicationShoply.getShoplyContext().getSharedPreferences("shoply_preference", 0);
                boolean profileCreateFail = sharedPref.getBoolean("ProfileCreateFail", true);
                // A positive stored shopper id with the fail flag cleared means a profile exists,
                // so the screen moves on to favorite retailers. On a fresh install (no id, flag
                // unset and therefore true) the second branch registers. Any other mix, such as a
                // stored id with the flag still true, does nothing on tap.
                if (shopperId != null && Integer.parseInt(shopperId) > 0&&!profileCreateFail) {
                    vActionBar.updateNavigator(0);
                    NavigationManager.getObjInstance().navigateToFavoriteRetailerScreen();
                    DataManager.getObjInstance().new AdvertisingIdTask().execute();
                }else if(profileCreateFail&&shopperId==null)
                {
                    ActivityMain.getActivityMain().showProgressView(true);
                    registerAnonymously();
                    // Content is refreshed only when no sync date has been stored yet.
                    String lastSyncDate = PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).getString("SP_KEY_LAST_SYNC_DATE", null);
                    if(lastSyncDate==null)
                    {
                        DataManager.getObjInstance().refreshContent();
                    }

                    // Set after registerAnonymously returns, so the success handler sees it only
                    // if the response arrives after this point.
                    inSideRegister=true;
                }

            }
        });

        // -1 means no language was chosen and is mapped to 1. Language 1 selects "Angel" and the
        // nice drawable; any other value, for example 2, selects "Devil" and the naughty drawable.
        // registerWithFacebookAccount and registerAnonymously repeat the same mapping, so a change
        // here must be made in all three.
        int lang = ApplicationShoply.getUserLanguage();
        if (lang == -1) {
            lang = 1;
        }
        boolean isAngelLanguage = (lang == 1) || (lang == -1);
        String Avatertype = "";
        if (isAngelLanguage) {
            Avatertype = "Angel";
        } else {
            Avatertype = "Devil";
        }
        if(Avatertype.equals("Angel"))
        {
            ivAvaterSelect.setImageDrawable(getResources().getDrawable(R.drawable.nice));
        }
        else
        {
            ivAvaterSelect.setImageDrawable(getResources().getDrawable(R.drawable.naughty));
        }
    }

    /**
     * Shows the progress view first. The offline branch hides it again, while the online branches
     * leave hiding it to the registration response handlers.
     */
    private void loginByFB() {
        ActivityMain.getActivityMain().showProgressView(true);
        Date d = new Date();
        Log.i("FacebookLogin-start", d.getTime() + "");
        // State 1 is set on login start, 0 when registration begins and 2 after registration
        // succeeds.
        FacebookManager.getObjInstance().setState(1);
        if (NetworkManager.getObjInstance().isOnline()) {
            isRegisteringViaFB = true;
            // With an existing Facebook session, registration starts at once. Otherwise loginToFb
            // runs and the flow can resume through brFacebookLogin.
            if (FacebookManager.getObjInstance().isFbLogin()) {
                registerWithFacebookAccount();
            } else {
                FacebookManager.getObjInstance().loginToFb(getActivity());
            }
        } else {
            ActivityMain.getActivityMain().showProgressView(false);
            String offlineStr = LanguageExperienceManager.getObjInstance().getMsgByType(0);
            InAppMessageManager.getObjInstance().showToastMessage(offlineStr);
        }
    }

    /**
     * Fetches the Graph user and stores its id under "SP_KEY_FACEBOOK_USER_ID", which
     * notifyProfileUserUpdate later uses to build the picture URL. It then registers with the
     * server as a "Facebook" profile, using the avatar type derived from the language.
     */
    private void registerWithFacebookAccount() {
        FacebookManager.getObjInstance().setState(0);
        // Starts a content refresh when nothing has been synced yet, the same check the anonymous
        // tap makes.
        String lastSyncDate = PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).getString("SP_KEY_LAST_SYNC_DATE", null);
        if(lastSyncDate==null)
        {
            DataManager.getObjInstance().refreshContent();
        }
        FacebookManager.getObjInstance().getLoggedInUser(new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                // A null Graph user ends the flow here with a message and hides the progress view.
                if (user != null) {
                    Log.i(ApplicationShoply.TAG, user.toString());

                    // The id is committed synchronously before registering, so it is already
                    // stored when a profile update triggers notifyProfileUserUpdate.
                    PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).edit().putString("SP_KEY_FACEBOOK_USER_ID", user.getId()).commit();

                    int lang = ApplicationShoply.getUserLanguage();
                    if (lang == -1) {
                        lang = 1;
                    }
                    boolean isAngelLanguage = (lang == 1) || (lang == -1);
                    String s = isAngelLanguage ? "Angel" : "Devil";
                    DataManager.getObjInstance().registerWithShoply("Facebook", s, new NetworkResponseHandler() {
                        @Override
                        public void onSuccess(JSONObject successResponse) {
                            FacebookManager.getObjInstance().setState(2);
                            // Navigation, clearing the fail flag and the advertising-id task
                            // happen only during first-time setup. Otherwise success only sets
                            // state 2 and hides the progress view.
                            if (ApplicationShoply.isFirstTime()) {

                                vActionBar.updateNavigator(0);
                                NavigationManager.getObjInstance().navigateToFavoriteRetailerScreen();
                                SharedPreferences sharedPref = ApplicationShoply.getShoplyContext().getSharedPreferences("shoply_preference", 0);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putBoolean("ProfileCreateFail", false);
                                editor.commit();
                                DataManager.getObjInstance().new AdvertisingIdTask().execute();
                            }
                            ActivityMain.getActivityMain().showProgressView(false);
                            Date d = new Date();
                            Log.i("[Shoply]FacebookLogin-Request-End", d.getTime() + "");
                        }

                        @Override
                        public void onFail() {
                            // A failed server registration shows message type 14, the same message
                            // as a missing Graph user.
                            String msg = LanguageExperienceManager.getObjInstance().getMsgByType(14);
                            InAppMessageManager.getObjInstance().showToastMessage(msg);
                            if(ActivityMain.getActivityMain()!=null)
                            {
                            ActivityMain.getActivityMain().showProgressView(false);}
                        }
                    });
                } else {
                    String msg = LanguageExperienceManager.getObjInstance().getMsgByType(14);
                    InAppMessageManager.getObjInstance().showToastMessage(msg);
                    if (ActivityMain.getActivityMain() != null) {
                        ActivityMain.getActivityMain().showProgressView(false);
                    }
                }
            }
        });
    }

    /**
     * Static so it can run without a fragment instance; it touches only the static inSideRegister
     * flag and global managers. Online, it registers an "Anonymous" profile with the avatar type
     * derived from the language. Offline, it sets the fail flag to true, hides the progress view
     * and shows message type 0.
     */
    public static void registerAnonymously() {
        int lang = ApplicationShoply.getUserLanguage();
        if (lang == -1) {
            lang = 1;
        }
        boolean isAngelLanguage = (lang == 1) || (lang == -1);
        String Avatertype = "";
        if (isAngelLanguage) {
            Avatertype = "Angel";
        } else {
            Avatertype = "Devil";
        }
        if (NetworkManager.getObjInstance().isOnline()) {
            DataManager.getObjInstance().registerWithShoply("Anonymous",Avatertype, new NetworkResponseHandler() {
                @Override
                public void onSuccess(JSONObject successResponse) {
                    // The fail flag is cleared on first-time setup and after a tap on this screen,
                    // which also waits here for the progress view to be hidden.
                    if (ApplicationShoply.isFirstTime() || inSideRegister) {
                        SharedPreferences sharedPref = ApplicationShoply.getShoplyContext().getSharedPreferences("shoply_preference", 0);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("ProfileCreateFail", false);
                        editor.commit();
                        Log.d("profileSetup", "profileCreated");
                        if(inSideRegister)
                        {
                            NavigationManager.getObjInstance().navigateToFavoriteRetailerScreen();
                            if(ActivityMain.getActivityMain()!=null)
                            {
                        ActivityMain.getActivityMain().showProgressView(false);
                        DataManager.getObjInstance().new AdvertisingIdTask().execute();}
                        }
                    }

                }

                @Override
                public void onFail() {
                    if(ActivityMain.getActivityMain()!=null)
                    {
                      ActivityMain.getActivityMain().showProgressView(false);}
                }
            });
        } else {
            // Setting the flag to true keeps the anonymous button on its registration branch for
            // the next tap, as long as no shopper id is stored.
            SharedPreferences sharedPref = ApplicationShoply.getShoplyContext().getSharedPreferences("shoply_preference", 0);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("ProfileCreateFail", true);
            editor.commit();
            if(ActivityMain.getActivityMain()!=null)
            {
              ActivityMain.getActivityMain().showProgressView(false);}
            String offlineStr = LanguageExperienceManager.getObjInstance().getMsgByType(0);
            InAppMessageManager.getObjInstance().showToastMessage(offlineStr);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set here rather than in onCreateView, after the host activity has been
        // created.
        vActionBar.setActionBarTitle(getString(R.string.actionbar_yourprofile));
    }

    @Override
    public void onResume() {
        super.onResume();
        // The navigator mode follows the first-time run: 4 while it lasts, otherwise 0. The
        // Facebook success handler and the tap on an existing profile also set 0 before navigating
        // away.
        boolean isShowAsRoot = ApplicationShoply.isFirstTime();
        vActionBar.updateNavigator(isShowAsRoot ? 4 : 0);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with the addUserProfileSetupProfileListener call in onCreateView, so no updates
        // reach a detached fragment.
        DataManager.getObjInstance().removeUserProfileSetupProfileListener(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registerReceiver call in onCreateView.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFacebookLogin);
    }


    private void adjustImage() {
    }

    /**
     * Switches between the filled and the empty state. For a Facebook profile it loads a 150x150
     * circular picture from the Graph API using the stored id, and leaves the picture unchanged if
     * no id is stored; other profiles get the default image. The anonymous button is hidden with a
     * 50dp top margin, and the Facebook button and its description are hidden only for Facebook
     * profiles. For null, everything but the data pod is shown again, and the margin goes back to
     * 16dp.
     */
    @Override
    public void notifyProfileUserUpdate(VOShoplyUser loggedInUser) {
        if (loggedInUser != null) {
            if (loggedInUser.getProfileType().equalsIgnoreCase("Facebook")) {
                String facebookId = PreferenceManager.getDefaultSharedPreferences(ActivityMain.getActivityMain()).getString("SP_KEY_FACEBOOK_USER_ID", null);
                if (facebookId != null) {
                    String profileUrl = String.format("https://graph.facebook.com/%s/picture?width=150&height=150", facebookId);
                    ImageManager.getObjInstance().getBitmapClippedCircle(profileUrl, ivProfilePic);
                }
            } else {
                ivProfilePic.setImageResource(R.drawable.default_profile_image);
            }
            tvAddYourPhoto.setText(loggedInUser.getFullName());
            vpProfileData.setVisibility(View.VISIBLE);
            vpProfileData.setData(loggedInUser);
            if (loggedInUser.getProfileType().equalsIgnoreCase("Facebook")) {
            }
            tvLoginAnonymously.setVisibility(View.GONE);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvLoginAnonymously.getLayoutParams();
            params.topMargin= ScreenUtils.getObjInstance().getPixelFromDPI(50);
            tvLoginAnonymously.setLayoutParams(params);
            // The profile type is compared ignoring case, so "facebook" gives GONE and, for
            // example, "Anonymous" gives VISIBLE, keeping the Facebook option on screen.
            int i = loggedInUser.getProfileType().equalsIgnoreCase("Facebook") ? View.GONE : View.VISIBLE;
            ivLogInWithFacebook.setVisibility(i);
            tvSignupDescription.setVisibility(i);
            tvSignupOr.setVisibility(View.GONE);
        } else {
            ivProfilePic.setImageResource(R.drawable.default_profile_image);
            tvAddYourPhoto.setText("");
            ivLogInWithFacebook.setVisibility(View.VISIBLE);
            tvLoginAnonymously.setVisibility(View.VISIBLE);
            tvSignupOr.setVisibility(View.VISIBLE);
            vpProfileData.setVisibility(View.GONE);
            vpProfileData.setData(null);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tvLoginAnonymously.getLayoutParams();
            params.topMargin= ScreenUtils.getObjInstance().getPixelFromDPI(16);
            tvLoginAnonymously.setLayoutParams(params);
        }
    }

}
