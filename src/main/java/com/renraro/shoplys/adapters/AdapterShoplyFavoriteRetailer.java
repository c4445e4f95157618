/*
 * Supplies favorite retailers to a list whose rows are ViewItemFavoriteRetailer views, giving each
 * row its retailer and the shared selection controller. updateDataSet swaps in a new list and
 * rebinds. getIndexPosition maps a touched letter to the first retailer whose name starts with it.
 */
package com.renraro.shoplys.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renraro.shoplys.R;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.view.ViewItemFavoriteRetailer;

import java.util.List;

public class AdapterShoplyFavoriteRetailer extends BaseAdapter {

    private List<VOShoplyRetailer> retailerList;
    private Context context;
    private ViewItemFavoriteRetailer.ControllerSelectFavouriteRetailer controller;
    private int widthListView;
    private LayoutInflater inflater;

    public AdapterShoplyFavoriteRetailer(Context context, List<VOShoplyRetailer> retailerList, ViewItemFavoriteRetailer.ControllerSelectFavouriteRetailer controller) {
        this.context = context;
        this.retailerList = retailerList;
        inflater = LayoutInflater.from(this.context);
        this.controller = controller;

    }

    @Override
    public int getCount() {
        // A null list counts as empty. getIndexPosition relies on this check.
        return retailerList == null ? 0 : retailerList.size();
    }

    @Override
    public VOShoplyRetailer getItem(int position) {
        return retailerList == null ? null : retailerList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Inflated against the parent without attaching. Only a root that is a
            // ViewItemFavoriteRetailer receives data, and any other root is returned unbound.
            convertView = inflater.inflate(R.layout.view_item_favorite_retailer, parent, false);
        }
        if (convertView instanceof ViewItemFavoriteRetailer) {
            ViewItemFavoriteRetailer viewItemFavoriteRetailer = (ViewItemFavoriteRetailer) convertView;
            viewItemFavoriteRetailer.setData(getItem(position));
            viewItemFavoriteRetailer.setController(controller);

        }
        return convertView;
    }

    /**
     * Replaces the list by reference. A null list is allowed and shows as empty.
     */
    public void updateDataSet(List<VOShoplyRetailer> retailerList) {
        this.retailerList = retailerList;
        notifyDataSetChanged();
    }

    /**
     * The prefix match ignores case and the first match wins, so "b" over Adidas, Bose, Burton
     * returns 1. The result is 0 both when the first retailer matches and when none does,
     * including for a null list.
     */
    public int getIndexPosition(CharSequence touchAlphabet) {

        for (int i = 0; i < getCount(); i++) {
            VOShoplyRetailer shoplyRetailer = retailerList.get(i);
            if (shoplyRetailer.getRetailerName().toLowerCase().startsWith(String.valueOf(touchAlphabet).toLowerCase())) {
                return i;

            }
        }
        return 0;
    }
}
