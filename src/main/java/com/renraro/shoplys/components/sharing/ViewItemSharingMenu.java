/*
 * One share-menu item that animates between an in-position, where it sits after layout, and an
 * out-position offset from it by targetDis. startIn moves it from out to in while spinning its
 * icon back to zero and fading it in; startOut moves it from in to out while spinning the icon
 * forward, then hides it. A MenuItemDelegate is told when either animation ends. setAnimationParam
 * must run before the first animation to set the offset, rotations and duration. status changes
 * only through setStatusWithoutTransition and decides where the item is snapped.
 */
package com.renraro.shoplys.components.sharing;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import com.renraro.shoplys.R;

public class ViewItemSharingMenu extends RelativeLayout {
    /**
     * Values of status: IN places the item at initialPos, OUT at initialPos plus targetDis.
     */
    public static final int MENU_ITEM_IN = 1;

    public static final int MENU_ITEM_OUT = 2;

    private final String TAG_VIEW = "MenuItemView";

    /**
     * Rotations in full turns, multiplied by 360 to get degrees; roundOutRotation stays 0 until
     * setAnimationParam sets it.
     */
    private float roundInRotation;
    private float roundOutRotation;

    private View iconView;

    private ObjectAnimator rotateInAnimator, rotateOutAnimator;

    /**
     * Position recorded by setAnimationParam, used as the item's in-position.
     */
    private PointF initialPos;

    /**
     * Offset from the in-position to the out-position.
     */
    private PointF targetDis;

    private float delayTime;

    /**
     * Duration in milliseconds of each animator; 1000 by default, replaced by setAnimationParam.
     */
    private int timeEachAnimation;

    private MenuItemDelegate delegateObj;

    /**
     * Set once setAnimationParam has recorded positions; until then setStatusWithoutTransition
     * changes only visibility.
     */
    private boolean isInitialized;

    private int status;

    public interface MenuItemDelegate {
        void finishInAnimation(View menuItem);

        void finishOutAnimation(View menuItem);
    }

    public ViewItemSharingMenu(Context context) {
        super(context);
    }

    public ViewItemSharingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * init runs here rather than in the constructors because the icon child exists only after
     * inflation.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        init();
    }

    private void init() {
        iconView = this.findViewById(R.id.sharing_icon);

        roundInRotation = 1.0f;
        timeEachAnimation = 1000;
        initialPos = new PointF(0, 0);
        targetDis = new PointF(0, 0);

        // Starts hidden and out, matching a closed menu.
        this.setVisibility(View.INVISIBLE);
        isInitialized = false;
        status = MENU_ITEM_OUT;
    }

    /**
     * Example with roundInRotation 0.4: the icon turns from 144 degrees to 0 while the item moves
     * from initialPos plus targetDis back to initialPos.
     */
    private void initInAnimator(final int delayTime) {
        float initialDeg = (float) (roundInRotation * 360);
        float targetDeg = (float) (0);

        rotateInAnimator = ObjectAnimator.ofFloat(iconView, "rotation", new float[]{
                initialDeg, targetDeg});

        rotateInAnimator.setDuration(timeEachAnimation);

        rotateInAnimator.setInterpolator(new LinearInterpolator());
        Log.i(TAG_VIEW, "" + initialDeg + targetDeg);

        float initialX = (float) (initialPos.x + targetDis.x);
        float targetX = (float) (initialPos.x);
        ObjectAnimator moveXAnimator = ObjectAnimator.ofFloat(this, "x", new float[]{initialX, targetX});

        moveXAnimator.setDuration(timeEachAnimation);

        moveXAnimator.setInterpolator(new LinearInterpolator());

        Log.i(TAG_VIEW, "" + initialX + targetX);

        float initialY = (float) (initialPos.y + targetDis.y);
        float targetY = (float) (initialPos.y);
        ObjectAnimator moveYAnimator = ObjectAnimator.ofFloat(this, "y", new float[]{initialY, targetY});

        moveYAnimator.setDuration(timeEachAnimation);

        moveYAnimator.setInterpolator(new LinearInterpolator());

        Log.i(TAG_VIEW, "" + initialY + targetY);

        float startAlpha = 0;
        float endAlpha = 1;

        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", new float[]{startAlpha, endAlpha});
        alphaAnimator.setDuration(timeEachAnimation);
        alphaAnimator.setInterpolator(new LinearInterpolator());
        // moveXAnimator appears in both play chains, so rotation, x, y and alpha all start
        // together and run for the same duration.
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(rotateInAnimator).with(moveXAnimator).with(moveYAnimator);
        animatorSet.play(moveXAnimator).with(moveYAnimator).with(alphaAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The last statement of this method makes the item visible at start in both
                // branches; with a nonzero delay, the posted runnable sets it visible again after
                // twice the duration.
                if (delayTime == 0) {
                    ViewItemSharingMenu.this.setVisibility(View.VISIBLE);
                } else {

                    (new Handler()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ViewItemSharingMenu.this.setVisibility(View.VISIBLE);
                        }
                    }, timeEachAnimation * 2);
                }

                ViewItemSharingMenu.this.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Ends visible and reports to the delegate, which settles the menu state.
                compleletInAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        // Delay in milliseconds before the set starts; the menu passes 0.
        animatorSet.setStartDelay(delayTime);
        animatorSet.start();
    }

    /**
     * Mirrors the in-animation but has no alpha animator, so the item stays opaque and is hidden
     * only when the set ends.
     */
    private void initOutAnimator(final int delayTime) {
        float startDeg = (float) (0);
        float endDeg = (float) (roundOutRotation * 360);

        rotateOutAnimator = ObjectAnimator.ofFloat(iconView, "rotation", new float[]{
                startDeg, endDeg});
        rotateOutAnimator.setDuration(timeEachAnimation);
        rotateOutAnimator.setInterpolator(new LinearInterpolator());

        float initialX = (float) (initialPos.x);
        float targetX = (float) (initialPos.x + targetDis.x);
        ObjectAnimator moveXAnimator = ObjectAnimator.ofFloat(this, "x", new float[]{initialX, targetX});

        moveXAnimator.setDuration(timeEachAnimation);

        moveXAnimator.setInterpolator(new LinearInterpolator());

        float initialY = (float) (initialPos.y);
        float targetY = (float) (initialPos.y + targetDis.y);
        ObjectAnimator moveYAnimator = ObjectAnimator.ofFloat(this, "y", new float[]{initialY, targetY});

        moveYAnimator.setDuration(timeEachAnimation);

        moveYAnimator.setInterpolator(new LinearInterpolator());

        AnimatorSet animatorSet = new AnimatorSet();
        // The shared moveXAnimator links both chains, so rotation, x and y start together.
        animatorSet.play(rotateOutAnimator).with(moveXAnimator);
        animatorSet.play(moveXAnimator).with(moveYAnimator);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                completeOutAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        animatorSet.setStartDelay(delayTime);
        animatorSet.start();
    }

    private void compleletInAnimation() {
        this.setVisibility(View.VISIBLE);
        if (delegateObj != null) {
            delegateObj.finishInAnimation(this);
        }
    }

    private void completeOutAnimation() {
        this.setVisibility(View.INVISIBLE);
        if (delegateObj != null) {
            delegateObj.finishOutAnimation(this);
        }
    }

    public void startIn(int delayTime) {
        this.initInAnimator(delayTime);
    }

    public void startOut(int delayTime) {
        this.initOutAnimator(delayTime);
    }

    /**
     * Must be called while the item still sits at its laid-out position, because that position
     * becomes initialPos; calling it again after moving out would shift the in-position by
     * targetDis. It then snaps the item to match status.
     */
    public void setAnimationParam(float _roundInRotation, float _roundOutRotation, int _timeEachAnimation, float targetDisX, float targetDisY) {
        roundInRotation = _roundInRotation;
        roundOutRotation = _roundOutRotation;
        timeEachAnimation = _timeEachAnimation;
        targetDis.set(targetDisX, targetDisY);

        initialPos.set(this.getX(), this.getY());

        updatePositionByStatus();

        isInitialized = true;
    }

    /**
     * Changes visibility and status only; no animator is started or cancelled.
     */
    public void setStatusWithoutTransition(boolean isOpened) {
        int viewStatus = isOpened == true ? VISIBLE:INVISIBLE;
        status = isOpened ? MENU_ITEM_IN : MENU_ITEM_OUT;
        this.setVisibility(viewStatus);
        if (this.isInitialized == true) {

            this.updatePositionByStatus();
        }
    }

    /**
     * Snaps position from status; the animations themselves never change status.
     */
    private void updatePositionByStatus() {
        if (status == MENU_ITEM_IN) {
            this.setX(initialPos.x);
            this.setY(initialPos.y);
        } else {
            this.setX(initialPos.x + targetDis.x);
            this.setY(initialPos.y + targetDis.y);
        }
    }

    public void setDelegate(MenuItemDelegate delegate) {
        this.delegateObj = delegate;
    }
}
