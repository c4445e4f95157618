package com.renraro.shoplys.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renraro.shoplys.R;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.view.ViewItemYourFavRetailer;

import java.util.List;

/**
 * Lists the user's favourite retailers. Each row must inflate to a ViewItemYourFavRetailer, which
 * binds its own data and reports a swipe-to-delete to the listener.
 */
public class AdapterShoplyYourFavoriteRetailer extends BaseAdapter {

    private List<VOShoplyRetailer> retailerList;
    private Context context;
    /**
     * The same listener goes to every row.
     */
    private ViewItemYourFavRetailer.ViewItemYourFavRetailerListener listener;
    private LayoutInflater inflater;

    public AdapterShoplyYourFavoriteRetailer(Context context, List<VOShoplyRetailer> retailerList, ViewItemYourFavRetailer.ViewItemYourFavRetailerListener listener) {
        this.context = context;
        this.retailerList = retailerList;
        inflater = LayoutInflater.from(this.context);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return retailerList == null ? 0 : retailerList.size();
    }

    @Override
    public VOShoplyRetailer getItem(int position) {
        // Null only for a null list. A position past the end of the list throws.
        return retailerList == null ? null : retailerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // All rows share id 0, so an id cannot identify a retailer.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Recycled rows are rebound in place, so setData must overwrite everything the previous
        // retailer set.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.view_item_your_fav_retailer, parent, false);
        }
        // A layout that does not inflate to ViewItemYourFavRetailer is returned unbound.
        if (convertView instanceof ViewItemYourFavRetailer) {
            ((ViewItemYourFavRetailer) convertView).setData(getItem(position), listener);
        }
        return convertView;
    }

    /**
     * Replaces the list by reference, null included. The old list is not read again.
     */
    public void updateDataSet(List<VOShoplyRetailer> retailerList) {
        this.retailerList = retailerList;
        notifyDataSetChanged();
    }
}
