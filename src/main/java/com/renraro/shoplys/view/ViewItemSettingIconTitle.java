/*
 * Renders a settings row with an icon and a title. setData sets the text and image and resizes the
 * icon from dp to pixels through ScreenUtils. The views are bound in onFinishInflate, so setData
 * works only after inflation.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.utils.ScreenUtils;

/**
 * Using to render a item has specific icon and text
 */
public class ViewItemSettingIconTitle extends RelativeLayout {

    private ImageView ivIcon;
    private TextView tvTitle;
    public ViewItemSettingIconTitle(Context context) {
        super(context);
    }

    public ViewItemSettingIconTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewItemSettingIconTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ivIcon = (ImageView)findViewById(R.id.iv_icon);
        tvTitle = (TextView)findViewById(R.id.tv_title);
    }

    /**
     * width and height are in dp. The icon's existing layout params from inflation are changed and
     * reapplied, so the icon must already have params.
     */
    public void setData(String title, int iconId, int width, int height) {
        tvTitle.setText(title);
        ivIcon.setImageResource(iconId);
        ViewGroup.LayoutParams params = ivIcon.getLayoutParams();
        params.width = ScreenUtils.getObjInstance().getPixelFromDPI(width);
        params.height = ScreenUtils.getObjInstance().getPixelFromDPI(height);
        ivIcon.setLayoutParams(params);
    }
}
