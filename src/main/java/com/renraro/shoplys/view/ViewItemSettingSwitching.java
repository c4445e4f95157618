/*
 * Renders a settings row with an icon, a title, a description and a CustomSwitchingView. Changes
 * to the switch's state are forwarded to a listener supplied through setData. onFinishInflate
 * binds the views and registers the switch callback. getValue and setValue read and write the
 * switch state directly.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.components.switching.CustomSwitchingView;
import com.renraro.shoplys.utils.listeners.ListenerSwitchButtonState;

/**
 * Using to render a item has specific icon, text and switching button
 */
public class ViewItemSettingSwitching extends RelativeLayout {

    private TextView tvTitle;
    private ImageView ivIcon;
    private CustomSwitchingView switchingView;
    private TextView tvSettingDesc;

    /**
     * Set only by setData. The switch callback calls it without a null check, so setData must run
     * before the switch changes state.
     */
    private ListenerSwitchButtonState switchButtonStateListener;
    public ViewItemSettingSwitching(Context context) {
        super(context);
    }

    public ViewItemSettingSwitching(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewItemSettingSwitching(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public boolean getValue() {
        return switchingView.isOn();
    }

    public void setValue(boolean value) {
        switchingView.setOn(value);
    }

    public void setData(String title, String settingDesc, int iconId, ListenerSwitchButtonState switchButtonStateListener) {
        tvTitle.setText(title);
        ivIcon.setImageResource(iconId);
        this.switchButtonStateListener = switchButtonStateListener;
        tvSettingDesc.setText(settingDesc);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tvTitle = (TextView)findViewById(R.id.tv_title);
        ivIcon = (ImageView)findViewById(R.id.iv_icon);
        switchingView = (CustomSwitchingView)findViewById(R.id.switching_view);
        // A state of 1 means on; every other value is treated as off.
        switchingView.setListener(new CustomSwitchingView.CustomSwitchingListener() {
            @Override
            public void switchingChangeState(int btnState) {
                // state 1 means switched on
                if (btnState == 1) {
                    switchButtonStateListener.onSwitchedOn();
                }
                else {
                    switchButtonStateListener.onSwitchedOff();
                }
            }
        });
        // Bound after the switch listener is registered; setData writes to all four bound views,
        // so it works only after inflation.
        tvSettingDesc = (TextView)findViewById(R.id.tv_setting_desc);

    }
}
