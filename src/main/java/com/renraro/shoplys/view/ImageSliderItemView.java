/*
 * Shows one slider image: after inflation it finds its image view and progress bar, then setData
 * loads a web address or a local file path through Picasso with a loading placeholder, and
 * setDataByImageResource shows a resource id given as text.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.squareup.picasso.Picasso;

import java.io.File;

public class ImageSliderItemView extends RelativeLayout {

    private ImageView imageView;
    private ProgressBar pbLoading;

    public ImageSliderItemView(Context context) {
        super(context);
    }

    public ImageSliderItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImageSliderItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Both setters use imageView, so they must run after onFinishInflate has found it.
        imageView = (ImageView) findViewById(R.id.imageView);
        pbLoading = (ProgressBar) findViewById(R.id.pb_loading);
    }

    public void setData(String imageUrl) {
        if(imageUrl != null){
            if (imageUrl.contains("http://") || imageUrl.contains("https://")) {
                Picasso.with(ApplicationShoply.getShoplyContext()).load(imageUrl).placeholder(R.drawable.icn_coupon_loading).into(imageView);
            } else {
                Picasso.with(getContext()).load(new File(imageUrl)).placeholder(R.drawable.icn_coupon_loading).into(imageView);
            }
        }
    }

    public void setDataByImageResource(String imageString){
        // The string must be a decimal int, for example a resource id written as text; anything
        // else makes parseInt throw NumberFormatException before the image changes.
        int imageId = Integer.parseInt(imageString);
        imageView.setImageResource(imageId);
    }
}
