/*
 * Renders a notification row. The title is HTML in which the coupon and retailer names are wrapped
 * in a fixed font color, followed by the expiry time. A second line shows a relative "ago" time.
 * Both text views are bound in onFinishInflate, so setData works only after inflation.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.data.VONotificationItem;
import com.renraro.shoplys.data.VOShoplyCoupon;

/**
 * Using to render a notification item
 */
public class ViewItemNotification extends RelativeLayout {

    private TextView tvTitle, tvTime;
    public ViewItemNotification(Context context) {
        super(context);
    }

    public ViewItemNotification(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewItemNotification(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tvTitle = (TextView)findViewById(R.id.tv_notification_title);
        tvTime = (TextView)findViewById(R.id.tv_notification_day);
    }

    public void setData(VONotificationItem data) {
        // The names go into the markup as they are, so any tags inside them are also parsed by
        // Html.fromHtml.
        String textForTitle = getColorTextString(data.couponName) + " at " + getColorTextString(data.retailerName) + " is expiring on " + data.expireTime;
        tvTitle.setText(Html.fromHtml(textForTitle));
        String time = VOShoplyCoupon.getTimeAgoFromCurrentDay(data.notificationTime);
        // Whatever getTimeAgoFromCurrentDay returns gets " ago" appended with no further
        // formatting.
        tvTime.setText(time + " ago");
    }

    /**
     * Wraps the text in a font tag that Html.fromHtml turns into a colored span.
     */
    private String getColorTextString(String text) {
        String textWithColorFromat = "<font color=#cb2027>" + text + "</font>";
        return textWithColorFromat;
    }
}
