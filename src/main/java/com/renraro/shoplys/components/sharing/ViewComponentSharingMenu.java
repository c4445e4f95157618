/*
 * Expanding share menu: a plus icon toggles four share items that slide between the bottom-right
 * corner of this layout and their laid-out positions, and each item's tap is forwarded to a
 * SharingMenuDelegate. Items are found and wired in onFinishInflate, which then snaps them closed.
 * Their animation distances are computed lazily on the first plus tap, once layout has measured
 * everything. viewStatus moves from CLOSED through ANIMATING to OPENED and back: toggleOn and
 * toggleOff set ANIMATING, and the items' MenuItemDelegate finish callbacks set the settled state,
 * so plus taps during an animation do nothing.
 */
package com.renraro.shoplys.components.sharing;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renraro.shoplys.R;

public class ViewComponentSharingMenu extends RelativeLayout implements ViewItemSharingMenu.MenuItemDelegate {

    private final float ANIMATION_PLUS_ROUND = 2f;

    /**
     * Duration in milliseconds passed to every item for each in or out animation.
     */
    private final int ANIMATION_PLUS_TIME = 200;

    /**
     * Turns of icon rotation, multiplied by 360 in the item: 0.4 turns is 144 degrees and 1 turn
     * is 360 degrees.
     */
    private final float ANIMATION_FIRST_ITEM_ROUND_IN = 0.4f;

    private final float ANIMATION_FIRST_ITEM_ROUND_OUT = 1f;

    /**
     * viewStatus values; while ANIMATING, onPlusClickHandler and both toggles do nothing until an
     * item's finish callback settles it.
     */
    public static final int STATUS_CLOSED = 1;

    public static final int STATUS_ANIMATING = 2;

    public static final int STATUS_OPENED = 3;

    private ImageView plusImg;

    private ViewItemSharingMenu shareMessageItem;

    private ViewItemSharingMenu shareMailItem;

    private ViewItemSharingMenu shareWhatappItem;

    private ViewItemSharingMenu shareFBItem;

    /**
     * One of the STATUS_ constants; it starts as CLOSED through showStatusWithoutTransition(false)
     * in onFinishInflate.
     */
    private int viewStatus;

    /**
     * True once initMenuItem has run; it must run only once, because each item takes its current
     * position as its in-position.
     */
    private boolean isInitialized;

    private SharingMenuDelegate delegateObj;

    /**
     * Receives share actions, open and close notices and plus taps; every call is skipped while no
     * delegate is set.
     */
    public interface SharingMenuDelegate {
        void shareCouponFacebook();

        void shareCouponMessage();

        void shareCouponMail();

        void shareCouponWhatsApp();

        void updateCouponStar();

        void onOpened();

        void onClosed();

        /**
         * targetStatus is the state the menu is heading to, OPENED or CLOSED, never ANIMATING.
         */
        void onCLickPlus(int targetStatus, View menu);
    }

    public ViewComponentSharingMenu(Context context) {
        super(context);
    }

    public ViewComponentSharingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        isInitialized = false;
        // Removes itself on the first global layout, so it runs once and does no other work.
        this.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // removeOnGlobalLayoutListener exists from API 16, so older versions use the
                // deprecated removeGlobalOnLayoutListener.
                if (Build.VERSION.SDK_INT > 15) {
                    ViewComponentSharingMenu.this.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    ViewComponentSharingMenu.this.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }

            }
        });
    }

    /**
     * Gives each item the offset from its laid-out spot to the bottom-right corner of this layout,
     * so the item's right and bottom edges land on it. Example: width 400, item width 60 and left
     * 100 give disX 400-60-100 = 240, moving the item to x 340, whose right edge is 400. It needs
     * measured sizes, hence the lazy call.
     */
    private void initMenuItem() {
        float parentWidth = this.getMeasuredWidth();
        float parentHeight = this.getMeasuredHeight();

        float disX;
        float disY;
        // Extra offsets; both are zero, so they add nothing to the distances.
        float xRatioDis = 0f;
        float yRatioDis = 0f;

        disX = parentWidth - shareMessageItem.getMeasuredWidth() - shareMessageItem.getLeft();
        disY = parentHeight - shareMessageItem.getMeasuredHeight() - shareMessageItem.getTop();
        disX+= xRatioDis;
        disY+= yRatioDis;
        shareMessageItem.setAnimationParam(ANIMATION_FIRST_ITEM_ROUND_IN, ANIMATION_FIRST_ITEM_ROUND_OUT, ANIMATION_PLUS_TIME, disX, disY);

        disX = parentWidth - shareMailItem.getMeasuredWidth() - shareMailItem.getLeft();
        disY = parentHeight - shareMailItem.getMeasuredHeight() - shareMailItem.getTop();
        disX+= xRatioDis;
        disY+= yRatioDis;
        shareMailItem.setAnimationParam(ANIMATION_FIRST_ITEM_ROUND_IN, ANIMATION_FIRST_ITEM_ROUND_OUT, ANIMATION_PLUS_TIME, disX, disY);

        disX = parentWidth - shareWhatappItem.getMeasuredWidth() - shareWhatappItem.getLeft();
        disY = parentHeight - shareWhatappItem.getMeasuredHeight() - shareWhatappItem.getTop();
        disX+= xRatioDis;
        disY+= yRatioDis;
        // The WhatsApp and Facebook items get the in-rotation for both directions (0.4 turns),
        // while the message and mail items turn a full circle going out.
        shareWhatappItem.setAnimationParam(ANIMATION_FIRST_ITEM_ROUND_IN, ANIMATION_FIRST_ITEM_ROUND_IN, ANIMATION_PLUS_TIME, disX, disY);

        disX = parentWidth - shareFBItem.getMeasuredWidth() - shareFBItem.getLeft();
        disY = parentHeight - shareFBItem.getMeasuredHeight() - shareFBItem.getTop();
        disX+= xRatioDis;
        disY+= yRatioDis;
        shareFBItem.setAnimationParam(ANIMATION_FIRST_ITEM_ROUND_IN, ANIMATION_FIRST_ITEM_ROUND_IN, ANIMATION_PLUS_TIME, disX, disY);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each cast assumes the inflated layout holds these IDs, with ViewItemSharingMenu for the
        // items; a missing ID makes the next call throw a NullPointerException.
        this.plusImg = (ImageView) findViewById(R.id.sharing_plus_icon);
        this.plusImg.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlusClickHandler();
            }
        });

        this.shareMailItem = (ViewItemSharingMenu) findViewById(R.id.sharing_mail_item);
        // The menu receives the item's animation-finish callbacks, which settle viewStatus.
        this.shareMailItem.setDelegate(this);
        this.shareMailItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(delegateObj!=null){
                    delegateObj.shareCouponMail();
                }
            }
        });

        this.shareMessageItem = (ViewItemSharingMenu) findViewById(R.id.sharing_message_item);
        this.shareMessageItem.setDelegate(this);
        this.shareMessageItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(delegateObj!=null){
                    delegateObj.shareCouponMessage();
                }
            }
        });

        this.shareFBItem = (ViewItemSharingMenu) findViewById(R.id.sharing_facebook_item);
        this.shareFBItem.setDelegate(this);
        this.shareFBItem.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(delegateObj!=null){
                    delegateObj.shareCouponFacebook();
                }
            }
        });

        this.shareWhatappItem = (ViewItemSharingMenu) findViewById(R.id.sharing_whatapp_item);
        this.shareWhatappItem.setDelegate(this);
        this.shareWhatappItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(delegateObj!=null){
                    delegateObj.shareCouponWhatsApp();
                }
            }
        });

        // Runs after all four items are found, because it touches each one; the menu starts closed
        // with its items hidden.
        showStatusWithoutTransition(false);
    }

    public void onPlusClickHandler() {
        // Deferred until the first tap, because measured sizes are zero before layout.
        if (!isInitialized) {
            this.initMenuItem();
            isInitialized = true;
        }

        // Decided before toggling, since toggleOn and toggleOff switch viewStatus to ANIMATING; it
        // stays -1 while already animating, which suppresses onCLickPlus.
        int targetStatus = -1;

        if (viewStatus == STATUS_CLOSED) {
            targetStatus = STATUS_OPENED;
        }

        if (viewStatus == STATUS_OPENED) {
            targetStatus = STATUS_CLOSED;
        }

        switch (viewStatus) {
            case STATUS_CLOSED:
                toggleOn();
                break;
            case STATUS_OPENED:
                toggleOff();
                break;
        }

        if(delegateObj != null && targetStatus != -1){
            delegateObj.onCLickPlus(targetStatus, this);
        }
    }

    /**
     * Only completions from the message and mail items set OPENED; those from the WhatsApp and
     * Facebook items leave the status unchanged.
     */
    @Override
    public void finishInAnimation(View menuItem) {
        if (menuItem != shareWhatappItem && menuItem != shareFBItem) {
            viewStatus = STATUS_OPENED;
        }
    }

    /**
     * Only completions from the mail and WhatsApp items set CLOSED; those from the message and
     * Facebook items leave the status unchanged.
     */
    @Override
    public void finishOutAnimation(View menuItem) {
        if (menuItem != shareMessageItem && menuItem != shareFBItem) {
            viewStatus = STATUS_CLOSED;
        }
    }

    /**
     * Acts only from CLOSED, and all four items start with no delay; onOpened fires as the
     * animations start, not when they finish.
     */
    public void toggleOn() {
        if (viewStatus == STATUS_CLOSED) {

            viewStatus = STATUS_ANIMATING;
            shareMessageItem.startIn(0);
            shareMailItem.startIn(0);
            shareWhatappItem.startIn(0);
            shareFBItem.startIn(0);

            if(delegateObj!=null){
                delegateObj.onOpened();
            }
        }
    }

    /**
     * Acts only from OPENED; onClosed fires as the out animations start.
     */
    public void toggleOff() {
        if (viewStatus == STATUS_OPENED) {

            viewStatus = STATUS_ANIMATING;
            shareMessageItem.startOut(0);
            shareMailItem.startOut(0);
            shareFBItem.startOut(0);
            shareWhatappItem.startOut(0);

            if(delegateObj!=null){
                delegateObj.onClosed();
            }
        }
    }

    /**
     * Snaps every item open or closed without animation and sets the settled status; items not yet
     * given animation parameters change only visibility, not position.
     */
    public void showStatusWithoutTransition(boolean isOpened) {
        shareFBItem.setStatusWithoutTransition(isOpened);
        shareWhatappItem.setStatusWithoutTransition(isOpened);
        shareMailItem.setStatusWithoutTransition(isOpened);
        shareMessageItem.setStatusWithoutTransition(isOpened);
        viewStatus = isOpened?STATUS_OPENED:STATUS_CLOSED;
    }

    public void setDelegate(SharingMenuDelegate delegate) {
        this.delegateObj = delegate;
    }

}
