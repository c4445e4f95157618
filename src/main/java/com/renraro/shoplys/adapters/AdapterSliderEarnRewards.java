package com.renraro.shoplys.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.data.VOShoplyContest;
import com.renraro.shoplys.utils.ImageManager;

import java.util.List;

/**
 * Adapter for the contests pager of the earn rewards screen. Every page shows the contest's
 * banner image and title; the screen itself follows the page changes.
 */
public class AdapterSliderEarnRewards extends PagerAdapter {

    private Context context;
    private List<VOShoplyContest> contestList;
    private LayoutInflater inflater;

    /**
     * Adapter Constructor. It takes context and the list of contests.
     *
     * @param context
     * @param contestList
     */
    public AdapterSliderEarnRewards(Context context, List<VOShoplyContest> contestList) {
        this.context = context;
        // Kept by reference. The pager sees a new size only after notifyDataSetChanged.
        this.contestList = contestList;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        // The contest list must not be null.
        return contestList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key from instantiateItem is the page view itself.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The position must lie inside the list, or get throws.
        VOShoplyContest contest = contestList.get(position);

        View contestPage = inflater.inflate(R.layout.view_item_earn_rewards_slider, container, false);
        ImageView ivBanner = (ImageView) contestPage.findViewById(R.id.iv_contest_banner);
        // The page layout must contain both ids. Otherwise findViewById gives null and setText
        // throws.
        TextView tvTitle = (TextView) contestPage.findViewById(R.id.tv_contest_title);

        // The banner is a remote image; an empty one leaves the page without a picture.
        String bannerImage = contest.getBannerImage();
        if (bannerImage != null && bannerImage.length() > 0) {
            ImageManager.getObjInstance().loadImage(bannerImage, ivBanner);
        }
        tvTitle.setText(contest.getTitle());

        // The page must be in the container before it is returned as its key.
        container.addView(contestPage);
        return contestPage;
    }

    /**
     * Removes the contest page from ViewPager.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // object is the page view added in instantiateItem, so exactly that page is removed.
        container.removeView((View) object);
    }

}
