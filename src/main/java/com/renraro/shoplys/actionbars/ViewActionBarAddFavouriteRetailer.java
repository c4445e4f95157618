/*
 * Action bar with two buttons, wired once its layout is inflated: the nav icon forwards a back
 * press to the main activity, and the add icon opens the favourite-retailer screen through
 * NavigationManager.
 */
package com.renraro.shoplys.actionbars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.utils.NavigationManager;

public class ViewActionBarAddFavouriteRetailer extends RelativeLayout {
    public ViewActionBarAddFavouriteRetailer(Context context) {
        super(context);
    }

    public ViewActionBarAddFavouriteRetailer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewActionBarAddFavouriteRetailer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children exist only after inflation, so the lookups happen here; a layout lacking either
        // id makes findViewById return null, and the following setOnClickListener throws.
        vNav = findViewById(R.id.main_action_bar_icon_btn);
        vNav.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the static main activity rather than this view's context, so
                // ActivityMain must be available when the icon is tapped.
                ActivityMain.getActivityMain().onBackPressed();
            }
        });
        ivAddFavRetailer = (ImageView) findViewById(R.id.iv_add_fav_retailer);
        ivAddFavRetailer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NavigationManager.getObjInstance().navigateToFavoriteRetailerScreen();
            }
        });
    }

    private View vNav;
    private ImageView ivAddFavRetailer;
}
