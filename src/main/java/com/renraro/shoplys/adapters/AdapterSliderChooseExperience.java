package com.renraro.shoplys.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.renraro.shoplys.fragments.screens.FragmentScreenChooseExperienceSlider;

/**
 * Fragment pager adapter for the choose-experience slider; page i is
 * FragmentScreenChooseExperienceSlider number i.
 */
public class AdapterSliderChooseExperience extends FragmentStatePagerAdapter {

    private int numPages;

    /**
     * Adapter Constructor.
     *
     * @param fragmentManager manager that holds the pages
     * @param numPages number of pages of the slider
     */
    public AdapterSliderChooseExperience(FragmentManager fragmentManager, int numPages) {
        super(fragmentManager);
        // Not checked. The slider fragment must accept every position below this count.
        this.numPages = numPages;
    }

    @Override
    public Fragment getItem(int position) {
        // Always a new fragment. The state adapter may destroy a page and rebuild it through this
        // call with its saved state.
        return FragmentScreenChooseExperienceSlider.create(position);
    }

    @Override
    public int getCount() {
        return numPages;
    }
}
