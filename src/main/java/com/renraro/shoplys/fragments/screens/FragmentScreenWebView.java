package com.renraro.shoplys.fragments.screens;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renraro.shoplys.R;
import com.renraro.shoplys.actionbars.ViewActionBarChildGeneral;

/**
 * [FragmentScreenWebView] shows a web page (a coupon website, a contest link, local deals...) in a
 * web view under a child action bar with the page title
 */
public class FragmentScreenWebView extends Fragment {
    public static final String BUNDLE_PAGE_URL = "BUNDLE_PAGE_URL";
    public static final String BUNDLE_PAGE_TITLE = "BUNDLE_PAGE_TITLE";

    //MEMBERS-------------------------------
    private String pageUrl;
    private String pageTitle;

    private ViewActionBarChildGeneral vActionBar;
    private WebView webviewContent;

    /**
     * [getInstance]
     *
     * @param pageUrl url of the page to load
     * @param pageTitle title shown in the action bar; a blank title keeps the Shoply logo
     * @return a new instance of this fragment
     */
    public static FragmentScreenWebView getInstance(String pageUrl, String pageTitle) {
        // The url and title travel in the arguments bundle, which the framework keeps when it
        // re-creates the fragment, so they survive a rotation.
        FragmentScreenWebView fragment = new FragmentScreenWebView();
        Bundle bundle = new Bundle();
        bundle.putString(BUNDLE_PAGE_URL, pageUrl);
        bundle.putString(BUNDLE_PAGE_TITLE, pageTitle);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if( bundle != null ){
            // Either key may be missing, which leaves that field null; onActivityCreated handles a
            // null url and passes a null title on as it is.
            this.pageUrl = bundle.getString(BUNDLE_PAGE_URL);
            this.pageTitle = bundle.getString(BUNDLE_PAGE_TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_screen_web_view, container, false);

        // Both views are looked up again on every onCreateView, because each new view hierarchy
        // brings new instances.
        this.vActionBar = (ViewActionBarChildGeneral)rootView.findViewById(R.id.v_action_bar);
        webviewContent = (WebView)rootView.findViewById(R.id.webview);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // This runs after onCreateView, so vActionBar is already set.
        vActionBar.setActionBarTitle(pageTitle);

        // Pages use scripts, and links the page follows open in this web view, not in a browser.
        webviewContent.getSettings().setJavaScriptEnabled(true);
        webviewContent.setWebViewClient(new WebViewClient());

        // A missing url leaves the page empty.
        if (pageUrl != null && pageUrl.trim().length() > 0) {
            // The trimmed url is loaded, so leading or trailing spaces from the caller do not
            // reach the web view.
            webviewContent.loadUrl(pageUrl.trim());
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

    /**
     * The page stops with its view, so a page left by the back key does not keep running.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After this the field still points at the destroyed web view until the next onCreateView
        // replaces it, so nothing may use it between the two calls.
        webviewContent.destroy();
    }
}
