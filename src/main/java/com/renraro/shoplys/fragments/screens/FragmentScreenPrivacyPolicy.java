/*
 * Shows either the privacy policy or the terms of use by loading a fixed web page into a WebView;
 * an int argument chooses which one. newInstance stores that type and a tap-screen flag in the
 * fragment arguments, and onCreate reads them back. onActivityCreated then sets the title, colours
 * the action bar by the flag, records an activity code and loads the page. initDataForPrivacy can
 * also build header and content views from a JSON asset into contentContainer.
 */
package com.renraro.shoplys.fragments.screens;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.actionbars.ViewActionBarChildGeneral;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ShoplyBaseException;
import com.renraro.shoplys.view.ViewItemPrivacy;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * [FragmentScreenPrivacyPolicy] shows the privacy policy or the terms of use in a web view
 */

public class FragmentScreenPrivacyPolicy extends Fragment {
    /**
     * Argument keys written by newInstance and read by onCreate.
     */
    public static final String BUNDLE_TYPE = "BUNDLE_PRIVACY_TYPE";
    public static final String BUNDLE_IS_TAP_SCREEN = "BUNDLE_IS_TAP_SCREEN";

    // CONSTS ---------------------------
    public static final int TYPE_PRIVACY_POLICY = 1;
    public static final int TYPE_TERM_OF_USE = 2;

    private static final String JTAG_PARAGRAPHS = "paragraphs";
    private static final String JTAG_HEADER = "header";
    private static final String JTAG_CONTENTS = "contents";
    private static final String JTAG_ITEM = "item";

    /**
     * Page addresses loaded for each policy type.
     */
    private static final String JFILE_HTML_PRIVACY_POLICY = "http://www.retail-app.example/privacy.html";
    private static final String JFILE_HTML_TERM_OF_USE = "http://www.retail-app.example/termsofuse.html";

    //MEMBERS-------------------------------
    private int policyType;
    /**
     * False unless the arguments set it, so the no-argument factory gives the standard, non-tap
     * styling.
     */
    private boolean isTapScreen;

    private ViewActionBarChildGeneral vActionBar;
    private LinearLayout contentContainer;
    private TextView tvContent;

    private WebView webviewContent;


    /**
     * [newInstance]
     *
     * @return a new instance of this fragment
     */
    public static FragmentScreenPrivacyPolicy newInstance() {
        // No arguments are set here, so onCreate falls back to the privacy policy without
        // tap-screen styling.
        FragmentScreenPrivacyPolicy fragment = new FragmentScreenPrivacyPolicy();
        return fragment;
    }

    /**
     * [newInstance]
     *
     * @param policyType TYPE_PRIVACY_POLICY or TYPE_TERM_OF_USE
     * @param isTapScreen whether the screen is shown from the tap screen
     * @return a new instance of this fragment
     */
    public static FragmentScreenPrivacyPolicy newInstance(int policyType, boolean isTapScreen) {
        FragmentScreenPrivacyPolicy fragment = new FragmentScreenPrivacyPolicy();
        Bundle bundle = new Bundle();
        bundle.putInt(BUNDLE_TYPE, policyType);
        bundle.putBoolean(BUNDLE_IS_TAP_SCREEN, isTapScreen);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();

        // The default applies only without arguments. A bundle lacking BUNDLE_TYPE yields 0 from
        // getInt, and since 0 is not TYPE_PRIVACY_POLICY, the terms-of-use title, activity code
        // and page are used.
        this.policyType = TYPE_PRIVACY_POLICY;
        if( bundle != null ){
            this.policyType = bundle.getInt(BUNDLE_TYPE);
            this.isTapScreen = bundle.getBoolean(BUNDLE_IS_TAP_SCREEN);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView;

        rootView = inflater.inflate(R.layout.fragment_screen_privacy_policy, container, false);

        this.vActionBar = (ViewActionBarChildGeneral)rootView.findViewById(R.id.v_action_bar);
        this.tvContent = (TextView)rootView.findViewById(R.id.tv_content);
        webviewContent = (WebView)rootView.findViewById(R.id.webview);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Any value other than TYPE_PRIVACY_POLICY gets the terms-of-use title; the same test
        // picks the activity code and the page below.
        int strResId = (policyType == TYPE_PRIVACY_POLICY) ? R.string.actionbar_privacy_policy : R.string.actionbar_term_of_use;
        vActionBar.setActionBarTitle(getString(strResId));

        // set up for Tap Screen
        AbbeyRoadTextView tv_title = (AbbeyRoadTextView)vActionBar.findViewById(R.id.tv_actionbar_title);
        // The tap-screen flag picks the red action bar with white title text and codes 004 or 005;
        // otherwise the standard bar colour is used with codes 504 or 505.
        if( this.isTapScreen ){
            vActionBar.setBackgroundColor(getResources().getColor(R.color.theme_red));
            tv_title.setTextColor(getResources().getColor(R.color.theme_white));

            if( policyType == 1) {// privacy policy screen
                RegisterActivityManager.getObjInstance().addActivity("004");
            } else { //terms of use screen
                RegisterActivityManager.getObjInstance().addActivity("005");
            }

        } else {
            vActionBar.setBackgroundColor(getResources().getColor(R.color.ms_action_bar_color));
            if( policyType == 1) {// privacy policy screen
                RegisterActivityManager.getObjInstance().addActivity("504");
            } else { //terms of use screen
                RegisterActivityManager.getObjInstance().addActivity("505");
            }
        }

        String url = (policyType == TYPE_PRIVACY_POLICY) ? JFILE_HTML_PRIVACY_POLICY : JFILE_HTML_TERM_OF_USE;
        // The page is loaded once the activity exists, after the title and activity code are set.
        webviewContent.loadUrl(url);
    }

    /**
     * Expects an object whose "paragraphs" array holds a header and a "contents" array of "item"
     * strings. The items are joined with no separator, so "A" and "B" become "AB". Missing keys
     * raise JSONException, which, like IOException, goes to ShoplyBaseException; views added
     * before the failure stay in the container.
     */
    private void initDataForPrivacy(LayoutInflater inflater,String fileName) {
        try {
            JSONObject objJSON = CommonUtils.getObjInstance().loadJsonObjectFromAssets(fileName);
            JSONArray paragraphArr = objJSON.getJSONArray(JTAG_PARAGRAPHS);

            for (int ii = 0; ii < paragraphArr.length(); ii++) {
                JSONObject itemObj = paragraphArr.getJSONObject(ii);
                String headerValue = itemObj.getString(JTAG_HEADER);

                String contentValue = "";
                JSONArray contentsArr = itemObj.getJSONArray(JTAG_CONTENTS);

                for (int jj = 0; jj < contentsArr.length(); jj++) {
                    JSONObject contentJSON = contentsArr.getJSONObject(jj);
                    contentValue += contentJSON.getString(JTAG_ITEM);
                }

                // to render the view into LinearLayout
                View viewItem = inflater.inflate(R.layout.privacy_view_item, contentContainer, false);
                // setData is called only when the inflated root is a ViewItemPrivacy; any other
                // view is added without data.
                if (viewItem instanceof ViewItemPrivacy) {
                    ((ViewItemPrivacy) viewItem).setData(headerValue, contentValue);
                }

                contentContainer.addView(viewItem);
            }
        } catch ( IOException e ){
            new ShoplyBaseException().ShoplyBaseException(e);
        } catch ( JSONException e ){
            new ShoplyBaseException().ShoplyBaseException(e);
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

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onPause() {
        super.onPause();

    }


}
