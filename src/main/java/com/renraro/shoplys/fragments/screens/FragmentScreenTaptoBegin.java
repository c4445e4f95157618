/*
 * Builds the start screen: a red background, a title, a "tap to begin" label, six icon and label
 * pairs set in a font loaded from assets, and underlined privacy and terms links. onCreate clears
 * the "TaptoBeginPressed" flag in the default shared preferences. The tap handler sets that flag
 * true only on the paths that call navigateToAvater, and leaves it false when it shows the offline
 * toast instead. Pre-draw listeners keep each icon square by setting its height to its current
 * width. Timestamps are logged at the start and end of view creation.
 */
package com.renraro.shoplys.fragments.screens;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.network.NetworkManager;
import com.renraro.shoplys.utils.InAppMessageManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;
import com.renraro.shoplys.utils.NavigationManager;
import com.renraro.shoplys.utils.RegisterActivityManager;

import java.util.Date;

public class FragmentScreenTaptoBegin extends Fragment{

    /**
     * Root layout of the inflated screen, painted theme red in onCreateView.
     */
    RelativeLayout tapToBegin;

    TextView tv_tag,tv_cart,tv_card,tv_home,tv_bell,tv_cam,tv_privacy,tv_terms;
    /**
     * vto_tag holds the observer that img_tag's square-sizing listener is registered on.
     */
    ViewTreeObserver vto_tag,vto_cam;
    ImageView img_tag,img_cart,img_card,img_home,img_bell,img_cam;

    public FragmentScreenTaptoBegin() {
        // Do nothing
    }

    /**
     * Takes no arguments and sets no Bundle, so the fragment carries no launch state.
     */
    public static FragmentScreenTaptoBegin newInstance() {
        FragmentScreenTaptoBegin fragment = new FragmentScreenTaptoBegin();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext());
        // Resets the flag every time the fragment is created, so a true value left from an earlier
        // tap does not carry over. commit() writes synchronously and its boolean result is
        // ignored.
        pm.edit().putBoolean("TaptoBeginPressed", false).commit();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Wall-clock milliseconds; subtracting this from the end time logged before the return
        // gives how long view creation took.
        Date TaptoBegin = new Date();
        Log.i("TaptoBegin-Start Time", TaptoBegin.getTime() + "");

        View rootView = inflater.inflate(R.layout.fragment_screen_tap_to_begin, container, false);
        tapToBegin = (RelativeLayout) rootView.findViewById(R.id.tap_to_begin);
        tapToBegin.setBackgroundColor(getResources().getColor(R.color.theme_red));

        TextView tv_title=(TextView) rootView.findViewById(R.id.tv_title);
        tv_title.setBackgroundColor(getResources().getColor(R.color.theme_red));
        TextView tv_tap_to_begin  = (TextView) rootView.findViewById(R.id.tv_tap_to_begin);
        View viSplitLine = rootView.findViewById(R.id.vi_split_line);
        viSplitLine.setBackgroundColor(getResources().getColor(R.color.on_board_red_line));

        // Loaded through ActivityMain's static accessor rather than this fragment's context, and
        // reloaded on every onCreateView. The same Typeface is applied to the tap label and all
        // six icon labels.
        Typeface type = Typeface.createFromAsset(ActivityMain.getActivityMain().getAssets(),"fonts/AbbeyRoad.ttf");
        tv_tap_to_begin.setTypeface(type);

        tv_tap_to_begin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Recorded before any branch, so "003" is registered even when the tap ends in the
                // offline toast.
                RegisterActivityManager.getObjInstance().addActivity("003");

                SharedPreferences preferences = ApplicationShoply.getShoplyContext().getSharedPreferences("shoply_preference", Context.MODE_PRIVATE);
                // Defaults to true, so a missing key is treated as a failed profile and the
                // network check below applies, for example on a first run.
                boolean profileCreateFail = preferences.getBoolean("ProfileCreateFail",true);

                // The profile was created, so no connectivity check is needed before moving on.
                if(!profileCreateFail){

                    SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext());
                    pm.edit().putBoolean("TaptoBeginPressed", true).commit();
                    //Launching avatar screen
                    NavigationManager.getObjInstance().navigateToAvater();
                } else {
                    // The profile may still need creating, so the tap only proceeds when
                    // NetworkManager reports the device online.
                    if(NetworkManager.getObjInstance().isOnline()) {
                        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext());
                        pm.edit().putBoolean("TaptoBeginPressed", true).commit();
                        //Launching avatar screen
                        NavigationManager.getObjInstance().navigateToAvater();

                    }else {
                        // The text for message type 0 comes from LanguageExperienceManager and is
                        // shown as a toast.
                        String offlineStr = LanguageExperienceManager.getObjInstance().getMsgByType(0);
                        InAppMessageManager.getObjInstance().showToastMessage(offlineStr);

                        // The user stays here, so the tap is not recorded.
                        SharedPreferences pm = PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext());
                        pm.edit().putBoolean("TaptoBeginPressed", false).commit();
                    }
                }

            }
        });

        img_tag            =     (ImageView)      rootView.findViewById(R.id.img_tag);
        img_cart           =     (ImageView)    rootView.findViewById(R.id.img_cart);
        img_card           =     (ImageView)    rootView.findViewById(R.id.img_card);
        img_home           =     (ImageView)    rootView.findViewById(R.id.img_home);
        img_bell           =     (ImageView)    rootView.findViewById(R.id.img_bell);
        img_cam            =     (ImageView)    rootView.findViewById(R.id.img_cam);

        tv_privacy         = (TextView) rootView.findViewById(R.id.tv_privacy);
        tv_terms         = (TextView) rootView.findViewById(R.id.tv_terms);
        tv_tag          =       (TextView)     rootView.findViewById(R.id.tv_tag);
        tv_tag.setTypeface(type);

        tv_cart         =       (TextView)     rootView.findViewById(R.id.tv_cart);
        tv_cart.setTypeface(type);

        tv_card         =       (TextView)     rootView.findViewById(R.id.tv_card);
        tv_card.setTypeface(type);

        tv_home         =       (TextView)     rootView.findViewById(R.id.tv_home);
        tv_home.setTypeface(type);

        tv_bell         =       (TextView)     rootView.findViewById(R.id.tv_bell);
        tv_bell.setTypeface(type);

        tv_cam          =       (TextView)     rootView.findViewById(R.id.tv_cam);
        tv_cam.setTypeface(type);


        vto_tag             = img_tag.getViewTreeObserver();
        vto_tag.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                // onPreDraw runs before every frame is drawn, so the size follows the width the
                // icon has at that moment. A width of 120 px gives 120 x 120 params, and a width
                // of 0 gives 0 x 0. New LinearLayout params replace any margins, weight or gravity
                // set in the layout file.
                int cWidth = img_tag.getWidth();
                int cHeight = cWidth * 1;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cWidth, cHeight);

                img_tag.setLayoutParams(lp);
                img_tag.setLayoutParams(lp);
                // Returning true lets the current draw pass go ahead.
                return true;
            }
        });
        // Same square sizing as img_tag, applied to img_cart through a local observer.
        ViewTreeObserver vto_cart          = img_cart.getViewTreeObserver();
        vto_cart.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {
                // Height copies width, so the cart icon's aspect is fixed at 1:1 whatever its
                // source image.
                int cWidth = img_cart.getWidth();
                int cHeight = cWidth * 1;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cWidth, cHeight);
                img_cart.setLayoutParams(lp);
                img_cart.setLayoutParams(lp);

                return true;
            }
        });

        // Same square sizing for img_card.
        ViewTreeObserver vto_card          = img_card.getViewTreeObserver();
        vto_card.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {


                int cWidth = img_card.getWidth();
                int cHeight = cWidth * 1;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cWidth, cHeight);
                img_card.setLayoutParams(lp);
                img_card.setLayoutParams(lp);

                return true;
            }
        });

        // Same square sizing for img_home.
        ViewTreeObserver vto_home          = img_home.getViewTreeObserver();
        vto_home.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {


                int cWidth = img_home.getWidth();
                int cHeight = cWidth * 1;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cWidth, cHeight);
                img_home.setLayoutParams(lp);
                img_home.setLayoutParams(lp);

                return true;
            }
        });

        // Same square sizing for img_bell.
        ViewTreeObserver vto_bell          = img_bell.getViewTreeObserver();
        vto_bell.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {


                int cWidth = img_bell.getWidth();
                int cHeight = cWidth * 1;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cWidth, cHeight);
                img_bell.setLayoutParams(lp);
                img_bell.setLayoutParams(lp);

                return true;
            }
        });

        // Same square sizing for img_cam. This local observer, not the vto_cam field, is the one
        // the listener is added to.
        ViewTreeObserver vto_cam          = img_cam.getViewTreeObserver();
        vto_cam.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {


                int cWidth = img_cam.getWidth();
                int cHeight = cWidth * 1;
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(cWidth, cHeight);
                img_cam.setLayoutParams(lp);
                img_cam.setLayoutParams(lp);

                return true;
            }
        });

        // Html.fromHtml turns the <u> tags into an underline span, so these texts look like links
        // without any extra styling.
        final String tv_privacy_text = "<u>Privacy policy</u>";
        tv_privacy.setText(Html.fromHtml(tv_privacy_text));
        final String tv_terms_text = "<u>Terms of use</u>.";
        tv_terms.setText(Html.fromHtml(tv_terms_text));
        // Both links open the same navigateToPrivacyPolicy screen. The first argument picks the
        // document: 1 from this privacy link and 2 from the terms link below.
        tv_privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationManager.getObjInstance().navigateToPrivacyPolicy(1,true);
            }
        });

        tv_terms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passes 2 so the terms document is shown, with the same second argument as the
                // privacy link.
                NavigationManager.getObjInstance().navigateToPrivacyPolicy(2,true);

            }
        });


        // Logged just before returning, so the gap to the start time covers inflation, font
        // loading and listener setup.
        Date TaptoBeginend = new Date();
        Log.i("TaptoBegin-End Time", TaptoBeginend.getTime() + "");

        return rootView;
    }

    /**
     * This and the remaining lifecycle overrides only delegate to Fragment and add no behaviour of
     * their own.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // Nothing from the Activity is stored here; the code reaches the activity through
        // ActivityMain.getActivityMain() and the application through
        // ApplicationShoply.getShoplyContext().
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        // The tap flag is not reset on resume; only onCreate and the offline branch set it back to
        // false.
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
