/*
 * Shows one store row with its address and distance, and ties the row to a map. onFinishInflate
 * binds the child views and makes a tap on the row ask the listener to move the map camera to the
 * stored retailer. setData stores that retailer and listener, fills in the address and distance,
 * and then asks the listener to pin the retailer on the map. setData has to run with a non-null
 * retailer before the first tap, because the tap handler reads both of the fields it sets.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.components.textview.AvenirTextView;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.utils.listeners.PinningMapListener;

/**
 * This view implements the store location item.
 */
public class ViewItemStoreLocation extends RelativeLayout {

    private AbbeyRoadTextView tvStoreOpeningHour;
    private AvenirTextView tvStoreLocationDistance;
    private AvenirTextView tvStoreAddress;
    private AvenirTextView tvStoreTown;
    private TextView lblStoreOpeningHour;

    private PinningMapListener pinningMapListener;
    private VOShoplyRetailer store;

    public ViewItemStoreLocation(Context context) {
        super(context);
    }

    public ViewItemStoreLocation(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewItemStoreLocation(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tvStoreAddress = (AvenirTextView) findViewById(R.id.tv_store_address);
        tvStoreTown = (AvenirTextView) findViewById(R.id.tv_store_town);
        tvStoreOpeningHour = (AbbeyRoadTextView) findViewById(R.id.tv_store_opening_hour);
        tvStoreLocationDistance = (AvenirTextView) findViewById(R.id.tv_store_location_distance);
        lblStoreOpeningHour = (TextView) findViewById(R.id.lbl_store_opening_hour);

        //store item click listener: animate camera
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pinningMapListener.onAnimateCameraToPosition(store);
            }
        });
    }

    public void setData(VOShoplyRetailer aStore, PinningMapListener aPinningMapListener) {
        // A null retailer changes nothing: the row keeps its earlier text and listener, and no pin
        // is requested.
        if (aStore != null) {
            store = aStore;
            pinningMapListener = aPinningMapListener;

            //init data
            tvStoreAddress.setText(store.getAddress());

            //distance
            if (store.getDistance() > 0.0) {
                tvStoreLocationDistance.setVisibility(VISIBLE);
                // Distances above 0.2 are printed in miles with one decimal, e.g. 1.26 gives "1.3
                // mi away". From 0.2 down to just above zero, the feet value is printed with no
                // decimals, e.g. 152.4 gives "152 ft away". String.format uses the default locale,
                // so the decimal mark can differ between devices.
                if(store.getDistance() > 0.2){
                    tvStoreLocationDistance.setText(String.format("%.1f mi away", store.getDistance()));
                }
                else{
                    tvStoreLocationDistance.setText(String.format("%.0f ft away", store.getDistanceInFeet()));
                }
            } else {
                // A zero or negative distance hides the label with INVISIBLE, which still keeps
                // its space in the layout.
                tvStoreLocationDistance.setVisibility(INVISIBLE);
            }

            //map action
            aPinningMapListener.onPinnedMap(aStore);
        }
    }
}
