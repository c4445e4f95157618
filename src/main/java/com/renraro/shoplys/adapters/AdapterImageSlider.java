package com.renraro.shoplys.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.renraro.shoplys.R;
import com.renraro.shoplys.view.ImageSliderItemView;

import java.util.List;

/**
 * Adapter for the image slider. Displays a list of images in a sliding manner;
 * every slide is rendered as an {@link ImageSliderItemView}.
 * */
public class AdapterImageSlider extends PagerAdapter {

    /**
     * Zoom choice is fixed at construction and applies to every slide.
     */
    private Context context;
    private List<String> imageList;
    private LayoutInflater inflater;
    private boolean isAllowZoom;

    /**
     * Adapter Constructor. It takes context, list of image paths and whether zoom is allowed.
     *
     * @param context
     * @param imageList
     * @param isAllowZoom
     */
    public AdapterImageSlider(Context context, List<String> imageList, boolean isAllowZoom) {
        this.context = context;
        this.imageList = imageList;
        inflater = LayoutInflater.from(this.context);
        this.isAllowZoom = isAllowZoom;
    }

    @Override
    public int getCount() {
        // The image list must not be null.
        return imageList.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // Picks the zoom layout only when zoom is allowed; both layouts must have an
        // ImageSliderItemView root.
        int layoutForImageSliderItem = isAllowZoom ? R.layout.view_item_zoom_image_slider : R.layout.view_item_image_slider;

        ImageSliderItemView imageViewItem = (ImageSliderItemView) inflater.inflate(layoutForImageSliderItem, container, false);
        imageViewItem.setData(imageList.get(position));
        container.addView(imageViewItem);
        return imageViewItem;
    }

    /**
     * Removes the ImageSliderItemView from ViewPager.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Slides are removed as RelativeLayout, so both slide layouts must be RelativeLayout
        // subclasses.
        container.removeView((RelativeLayout) object);
    }

}
