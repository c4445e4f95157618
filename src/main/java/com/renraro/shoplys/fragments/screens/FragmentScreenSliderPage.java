/*
 * Shows one onboarding slide. create stores the page index in the arguments, onCreate reads it,
 * and onCreateView inflates a layout that holds four page views, showing only the one that matches
 * the index.
 */
package com.renraro.shoplys.fragments.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renraro.shoplys.R;

public class FragmentScreenSliderPage extends Fragment
{
    public static final String ARG_PAGE = "page";
    private ViewGroup rootView;
    private View pageInstance1;
    private View pageInstance2;
    private View pageInstance3;
    private View pageInstance4;

    /**
     * A page index, where 0 to 3 select the four page views; any other value leaves all four
     * hidden.
     */
    private int mPageNumber;

    public static FragmentScreenSliderPage create(int pageNumber) {
        FragmentScreenSliderPage fragment = new FragmentScreenSliderPage();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by create; without them getArguments returns null and this
        // line throws NullPointerException.
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_on_boarding_slide_page, container, false);
        this.rootView = rootView;
        // initComponent must run first so the page views exist before showPageByIndex changes
        // their visibility.
        initComponent();
        showPageByIndex(mPageNumber);
        return rootView;
    }

    private void initComponent(){
        pageInstance1 = this.rootView.findViewById(R.id.on_boarding_page1);
        pageInstance2 = this.rootView.findViewById(R.id.on_boarding_page2);
        pageInstance3 = this.rootView.findViewById(R.id.on_boarding_page3);
        pageInstance4= this.rootView.findViewById(R.id.on_boarding_page4);
    }

    private void invisibleAllPage(){
        pageInstance1.setVisibility(View.GONE);
        pageInstance2.setVisibility(View.GONE);
        pageInstance3.setVisibility(View.GONE);
        pageInstance4.setVisibility(View.GONE);
    }

    private void showPageByIndex(int pageIndex){
        // Hides all four pages first, so exactly one page is visible for indexes 0 to 3 and none
        // for any other index.
        invisibleAllPage();
        switch (pageIndex){
            case 0:
                pageInstance1.setVisibility(View.VISIBLE);
                break;
            case 1:
                pageInstance2.setVisibility(View.VISIBLE);
                break;
            case 2:
                pageInstance3.setVisibility(View.VISIBLE);
                break;
            case 3:
                pageInstance4.setVisibility(View.VISIBLE);
                break;
        }
    }

    public int getPageNumber() {
        return mPageNumber;
    }
}
