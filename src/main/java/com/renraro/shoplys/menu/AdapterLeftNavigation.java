/*
 * Adapter for the left navigation list that binds each VOLeftNavigationItem to a recycled
 * ViewItemLeftMenu row and highlights the row at selectedIndex.
 */
package com.renraro.shoplys.menu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.renraro.shoplys.R;

import java.util.List;

public class AdapterLeftNavigation extends BaseAdapter {


    private Context context;
    private LayoutInflater inflater;
    private List<VOLeftNavigationItem> menuItemList;
    /**
     * Defaults to 0, so the first row is highlighted until a caller sets another index.
     */
    private int selectedIndex;


    public AdapterLeftNavigation(Context ctx, List<VOLeftNavigationItem> menuItemList) {
        this.context = ctx;
        this.menuItemList = menuItemList;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    /**
     * Does not refresh the list; callers must call notifyDataSetChanged, as
     * FragmentLeftNavigation.setSelectedMenuIndex does, for the new highlight to show.
     */
    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    public int getCount() {
        return menuItemList.size();
    }


    @Override
    public VOLeftNavigationItem getItem(int position) {
        return menuItemList.get(position);
    }


    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null) {
            // The root of view_item_menu must be a ViewItemLeftMenu, or the cast below throws
            // ClassCastException.
            convertView = inflater.inflate(R.layout.view_item_menu, parent,false);
        }

        ViewItemLeftMenu viLeftMenu = (ViewItemLeftMenu) convertView;
        viLeftMenu.setData(getItem(position));

        // Every row is set explicitly to selected or not, because recycled views would otherwise
        // keep a highlight from their earlier position.
        boolean isSelected = (position == selectedIndex) ? true : false;

        viLeftMenu.setSelected(isSelected);

        return convertView;
    }

}
