/*
 * Shows one retailer card tile with its name and card image, and reports a tap to a listener with
 * the retailer. setData stores the retailer and listener, sets the title and loads the card
 * through ImageManager. It then decodes the same asset directly and shows that bitmap instead when
 * decoding succeeds. setData must run before the tile is tapped, since the click handler calls the
 * stored listener.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.utils.ImageManager;

import java.io.IOException;
import java.io.InputStream;

public class ViewItemCard extends RelativeLayout{

    private ImageView ivShoplyCard;
    private AbbeyRoadTextView tvShoplyCardTitle;
    private VOShoplyRetailer voShoplyRetailer;
    private ViewItemCardClickListener viewItemCardClickListener;

    public ViewItemCard(Context context) {
        super(context);
    }

    public ViewItemCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewItemCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        this.ivShoplyCard = (ImageView) findViewById(R.id.iv_card);
        this.tvShoplyCardTitle = (AbbeyRoadTextView) findViewById(R.id.tv_card_title);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the retailer from the latest setData.
                viewItemCardClickListener.onViewItemCardClicked(voShoplyRetailer);
            }
        });
    }

    public void setData(VOShoplyRetailer voShoplyRetailer, String cardType, ViewItemCardClickListener viewItemCardClickListener) {
        this.viewItemCardClickListener = viewItemCardClickListener;
        this.voShoplyRetailer = voShoplyRetailer;
        String retailerName = voShoplyRetailer.getRetailerName();

        tvShoplyCardTitle.setText(retailerName);
        // The card value from the retailer is placed under the retailer_cards/ asset folder.
        String imageName = "retailer_cards/" + voShoplyRetailer.getRetailerCard470();
        ImageManager.getObjInstance().loadImageFromAssetsWithFallback(imageName, null, ivShoplyCard);

        // Drop the "retailer_cards/" prefix when the card is a URL
        if(imageName.contains("http://")) {
            imageName = imageName.substring(15);
        }


        // The image is decoded again from assets, and its result replaces what ImageManager set. A
        // failed open gives a null bitmap, which leaves the image as ImageManager set it.
        Bitmap card = getBitmapFromAsset(imageName);
        if (card != null) {
            ivShoplyCard.setImageBitmap(card);
        }
    }

    /**
     * If open fails, the stack trace is printed and the stream stays null;
     * BitmapFactory.decodeStream returns null for a null stream, so the caller keeps the existing
     * image.
     */
    private Bitmap getBitmapFromAsset(String assetName) {
        AssetManager assetManager = ActivityMain.getActivityMain().getAssets();
        InputStream inputStream = null;
        try {
            inputStream = assetManager.open(assetName);
        } catch (IOException e) {
            e.printStackTrace();
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
        return bitmap;
    }

    /**
     * Receives the retailer of a tapped card.
     */
    public static interface ViewItemCardClickListener {
        public void onViewItemCardClicked( VOShoplyRetailer retailer);
    }
}
