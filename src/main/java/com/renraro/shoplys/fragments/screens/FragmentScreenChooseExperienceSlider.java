/*
 * Shows one page of a two-page slider. create stores the page index in the arguments, onCreate
 * reads it back, and onCreateView inflates a layout holding both page views, hides both and
 * reveals the one matching the index. An index other than 0 or 1 leaves both pages hidden.
 */
package com.renraro.shoplys.fragments.screens;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renraro.shoplys.R;

public class FragmentScreenChooseExperienceSlider extends Fragment {

	private ViewGroup rootView;

	public static final String ARG_PAGE = "page";
	private int mPageNumber;

	private View pageInstance1;
	private View pageInstance2;


	/**
	 * Use this instead of the constructor, because onCreate reads the page index from the
	 * arguments, and arguments are kept when the framework recreates the fragment.
	 */
	public static FragmentScreenChooseExperienceSlider create(int pageNumber) {
		FragmentScreenChooseExperienceSlider fragment = new FragmentScreenChooseExperienceSlider();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentScreenChooseExperienceSlider() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mPageNumber = getArguments().getInt(ARG_PAGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(
				R.layout.fragment_chooose_experience_slide_page, container, false);

		initComponent();
		showPageByIndex(mPageNumber);
		return rootView;
	}


	private void initComponent()
	{
		//Initialize all instance
		pageInstance1 = rootView.findViewById(R.id.rl_choose_experience_page_1);
		pageInstance2 = rootView.findViewById(R.id.rl_choose_experience_page_2);

	}

	private void invisibleAllPage()
	{
		pageInstance1.setVisibility(View.GONE);
		pageInstance2.setVisibility(View.GONE);

	}

	/**
	 * For example, pageIndex 1 first hides both pages, then shows only the second; the hide step
	 * keeps exactly one page visible.
	 */
	private void showPageByIndex(int pageIndex)
	{
		invisibleAllPage();
		switch (pageIndex)
		{
			case 0:
				pageInstance1.setVisibility(View.VISIBLE);
				break;
			case 1:
				pageInstance2.setVisibility(View.VISIBLE);
				break;
		}
	}

	/**
	 * Valid only after onCreate has run; before that it returns 0.
	 */
	public int getPageNumber() {
		return mPageNumber;
	}
}
