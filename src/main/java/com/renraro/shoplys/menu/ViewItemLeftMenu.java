/*
 * Left navigation row view that fills its icon and title from a VOLeftNavigationItem and shows
 * selection by changing its background color. Its child views are looked up once after inflation,
 * so setData must be called only on rows built from a layout that holds those ids.
 */
package com.renraro.shoplys.menu;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.utils.ImageManager;

public class ViewItemLeftMenu  extends RelativeLayout {

    private ImageView ivLeftMenuItem;
    private TextView tvLeftMenuItem;
    private ImageView ivAlertCount;


    public ViewItemLeftMenu(Context context) {
        super(context);

    }

    public ViewItemLeftMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewItemLeftMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // These lookups return null if the layout lacks the ids, and setData or the next line
        // would then throw NullPointerException.
        ivLeftMenuItem = (ImageView) findViewById(R.id.iv_left_menuitem);
        tvLeftMenuItem = (TextView) findViewById(R.id.tv_left_menuitem);
        ivAlertCount = (ImageView) findViewById(R.id.iv_left_menuitem_alertcount);

        // The alert count image starts hidden and nothing in this class shows it again.
        ivAlertCount.setVisibility(GONE);

    }


    public void setData(VOLeftNavigationItem item) {

        // The icon is given to ImageManager as the name string from the menu item, not as a
        // resource id.
        ImageManager.getObjInstance().loadImageFromResource(item.getMenuItemIcon(), ivLeftMenuItem);
        tvLeftMenuItem.setText(item.getMenuItemTitle());
    }


    /**
     * Does not call super, so only the background color changes and the View's own selected state
     * is left unchanged.
     */
    @Override
    public void setSelected(boolean isSelected) {
        Resources res = getResources();
        int bkColor;
        if(!isSelected){
            bkColor = res.getColor(R.color.ms_left_menu_item_normal_color);
        }else {
            bkColor = res.getColor(R.color.ms_left_menu_item_selected_color);
        }
        setBackgroundColor(bkColor);
    }


}
