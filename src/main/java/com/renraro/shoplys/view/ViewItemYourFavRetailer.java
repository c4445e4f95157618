/*
 * Shows a favourite retailer as a row that slides left to reveal a delete button. A touch gesture
 * runs down, then move, then up or cancel. The down event records the start x and places the
 * delete view at the right edge. Each move clamps the drag and shifts the item view and the delete
 * view together. On release, the row picks its resting state by whether the item passed half the
 * button width, and animationToTargetStatus runs two animators. The shared movingStatus counts
 * their completions, so status and visibility change only once both have ended. Tapping the delete
 * view clears the favourite flag, notifies the listener and slides the row back.
 */
package com.renraro.shoplys.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.utils.ImageManager;

/**
 * Your cell which has been favorited by user.
 */
public class ViewItemYourFavRetailer extends RelativeLayout {

    /**
     * Implemented by the owner of the list; receives the retailer after its favourite flag has
     * been set to false.
     */
    public interface ViewItemYourFavRetailerListener {
        void onDeleteItem(VOShoplyRetailer aRetailer);
    }

    private TextView tvRetailerName;
    private ImageView ivRetailer;

    private VOShoplyRetailer retailerItem;
    private ViewItemYourFavRetailerListener listener;

    /**
     * Pointer x at the start of the gesture; every move and end distance is measured from it.
     */
    private float mDownX;

    //status of this view, you can swipe to delete cell to trigger 'DELETION' status.
    private final static int STATUS_DELETE = 1;
    private final static int STATUS_VIEW = 2;
    /**
     * Holds STATUS_VIEW (button hidden off screen) or STATUS_DELETE (item shifted left by the
     * button width). It changes only in updateRealLayoutByStatus.
     */
    private int status;

    private static final int MOVING_START = 1;
    private static final int MOVING_COMPLETE = 3;
    private int movingStatus;    //MOVING_START while animating, each finished animator adds 1 until MOVING_COMPLETE.

    /**
     * Both animators are kept so that a new animation can cancel whatever is still running.
     */
    private ObjectAnimator itemAnimator;
    private ObjectAnimator deletionAnimator;

    /**
     * A drag of this many pixels moves the item by the full button width; longer drags are clamped
     * to it.
     */
    private final float MOVING_DISTANCE = 100.0f;

    /**
     * A dimension resource id, not a size; initData turns it into pixels.
     */
    private static final int WIDTH_DELETE = R.dimen.paddingL4;

    private float widthDeletionBtn;
    private float widthScreen;

    private View deleteView;
    private View itemView;

    public ViewItemYourFavRetailer(Context context) {
        super(context);
    }

    public ViewItemYourFavRetailer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewItemYourFavRetailer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        ivRetailer = (ImageView) findViewById(R.id.iv_retailer);
        tvRetailerName = (TextView) findViewById(R.id.tv_retailer_name);
        deleteView = findViewById(R.id.view_delete);
        // The delete view accepts taps only where it is visible, i.e. once the row has slid into
        // delete status.
        deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onDeleteHandler( );
            }
        });
        deleteView.setBackgroundColor(getResources().getColor(R.color.theme_red));
        itemView = findViewById(R.id.view_item);

        initData( );

        // Returning true for ACTION_DOWN claims the gesture, so the later move, up and cancel
        // events reach this listener.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean action = false;
                switch (event.getAction( )) {
                    case MotionEvent.ACTION_DOWN:
                        //@see onTouchStart
                        onTouchStart(event);
                        action = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        //@see onTouchEnd
                        onTouchEnd(event);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        //@see onTouchMove
                        onTouchMove(event);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        //@see onTouchCancel
                        onTouchCancel(event);
                        break;
                    default:
                        break;
                }
                return action;
            }
        });
        // Starts in the completed state so that the first touch is accepted, and starts with the
        // delete button hidden.
        movingStatus = MOVING_COMPLETE;
        updateRealLayoutByStatus(STATUS_VIEW);
    }

    private void initData( ) {
        // getDimension returns pixels, and widthScreen is in pixels too, so the two can be mixed
        // in the position arithmetic.
        widthDeletionBtn = getContext().getResources( ).getDimension(WIDTH_DELETE);
        WindowManager wm = (WindowManager) getContext( ).getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay( );
        widthScreen = display.getWidth();
    }

    /**
     * While an animation is running, a new press is not recorded, and the previous mDownX stays in
     * use.
     */
    private void onTouchStart(MotionEvent event) {
        if (movingStatus == MOVING_COMPLETE) {
            mDownX = event.getX( );
            deleteView.setVisibility(VISIBLE);
            // In view status the button starts just past the right edge; in delete status it
            // starts one button width inside that edge.
            deleteView.setX(status == STATUS_VIEW ? (int) widthScreen : (int) (widthScreen - widthDeletionBtn));
        }
    }

    private void onTouchMove(MotionEvent event) {
        float distance = event.getX( ) - mDownX;
        positionByMovingDistance(distance);
    }

    /**
     * The final pointer position is applied before the decision, so the threshold is checked on
     * the clamped position.
     */
    private void onTouchEnd(MotionEvent event) {
        float distance = event.getX( ) - mDownX;
        positionByMovingDistance(distance);

        //auto animate to left or right
        float deletePosition = -widthDeletionBtn;
        // Example: with a 80 px button the threshold is -40. An item resting at -50 goes to delete
        // status, and one at -30 springs back.
        animationToTargetStatus(itemView.getX() < deletePosition/2 ? STATUS_DELETE : STATUS_VIEW);
    }

    private void onTouchCancel(MotionEvent event) {
        //same as move end
        onTouchEnd(event);
    }


    /**
     * Any other target value is ignored. Both views animate for 500 ms from wherever they
     * currently are.
     */
    private void animationToTargetStatus(final int targetStatus) {
        if (targetStatus == STATUS_DELETE || targetStatus == STATUS_VIEW) {
            //will update real layout when animation end.
            if (itemAnimator != null) {
                // Animator.cancel fires onAnimationEnd on the old listeners, and that bumps
                // movingStatus. Setting it to MOVING_START only after these cancels discards those
                // bumps.
                itemAnimator.cancel();
            }
            if (deletionAnimator != null) {
                deletionAnimator.cancel();
            }
            movingStatus = MOVING_START;
            float itemOriginalPos = itemView.getX();
            float itemTargetPos;
            if(targetStatus == STATUS_VIEW )
                itemTargetPos = 0;
            else
            {
                itemTargetPos = -widthDeletionBtn;
            }
            ObjectAnimator anim = ObjectAnimator.ofFloat(itemView, "x",itemOriginalPos,itemTargetPos);
            itemAnimator = anim;
            anim.setDuration(500);
            anim.addListener(new ObjectAnimator.AnimatorListener()
            {
                @Override
                public void onAnimationStart(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    // The first animator to end brings the count to 2, and the second brings it to
                    // MOVING_COMPLETE (3). Only then is the final layout applied, whichever
                    // animator ends last.
                    movingStatus = movingStatus + 1;

                    if (movingStatus == MOVING_COMPLETE) {
                        updateRealLayoutByStatus(targetStatus);
                    }
                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            anim.start();

            //animate deletion
            float deletionOriginalPos = deleteView.getX();
            // Keeps the button's left edge touching the item's right edge, e.g. at screen width
            // 1080 with an 80 px button, the target is 1080 in view status or 1000 in delete
            // status.
            float deletionTargetPos = targetStatus == STATUS_VIEW ? widthScreen :(widthScreen-widthDeletionBtn);

            ObjectAnimator animForDeletion = ObjectAnimator.ofFloat(deleteView, "x",deletionOriginalPos,deletionTargetPos);
            deletionAnimator = animForDeletion;
            animForDeletion.setDuration(500);
            animForDeletion.addListener(new ObjectAnimator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator arg0) {
                }

                @Override
                public void onAnimationEnd(Animator arg0) {
                    movingStatus = movingStatus + 1;

                    if (movingStatus == MOVING_COMPLETE) {
                        //verify destination position
                        updateRealLayoutByStatus(targetStatus);
                    }
                }

                @Override
                public void onAnimationCancel(Animator arg0) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            animForDeletion.start();
        }
    }

    /**
     * The range depends on the current status: in view status the drag may go from -100 to 0, and
     * in delete status from 0 to 100. Example with a 80 px button in view status: a drag of -50
     * puts the item at -40 and the button at screen width minus 40. In delete status, a drag of 0
     * gives -80 and a drag of 100 gives 0.
     */
    private void positionByMovingDistance(float distance) {
        float minDistance = status == STATUS_VIEW ? -MOVING_DISTANCE : 0;
        float maxDistance = status == STATUS_VIEW ? 0 : MOVING_DISTANCE;

        if (distance < minDistance) {
            distance = minDistance;
        } else if (distance > maxDistance) {
            distance = maxDistance;
        }

        // translate left or right.
        float leftPosition = (widthDeletionBtn * distance / MOVING_DISTANCE);
        if(status != STATUS_VIEW)
        {
            leftPosition = leftPosition - widthDeletionBtn;
        }
        // The int casts drop fractional pixels, so both views land on whole pixels.
        itemView.setX((int)leftPosition);
        deleteView.setX((int)(widthScreen + leftPosition));

    }

    /**
     * Values other than the two statuses leave status and visibility untouched.
     */
    private void updateRealLayoutByStatus(int targetStatus) {

        if (targetStatus == STATUS_DELETE ||
                targetStatus == STATUS_VIEW) {
            //update cell status. then you can delete this cell

            status = targetStatus;
            switch (status) {
                case STATUS_DELETE:
                    updateViewForStatusDeletion();
                    break;
                case STATUS_VIEW:
                    updateViewForStatusView();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The button is hidden once the row is at rest in view status, so it cannot be tapped off
     * screen.
     */
    private void updateViewForStatusView() {
        itemView.setVisibility(VISIBLE);
        deleteView.setVisibility(INVISIBLE);
    }

    private void updateViewForStatusDeletion() {
        //trigger delete view to visible.
        itemView.setVisibility(VISIBLE);
        deleteView.setVisibility(VISIBLE);
    }

    /**
     * Without a listener the favourite flag is left as it was, but the row still slides back. The
     * flag is cleared before the callback, so the listener already sees it as false.
     */
    private void onDeleteHandler() {
        if (this.listener != null) {
            retailerItem.setFavourite(false);

            //delete callback
            listener.onDeleteItem(retailerItem);
        }

        animationToTargetStatus(STATUS_VIEW);
    }

    /**
     * A null retailer leaves the earlier content and listener in place.
     */
    public void setData(VOShoplyRetailer aRetailer, ViewItemYourFavRetailerListener aListener) {
        if (aRetailer != null) {
            retailerItem = aRetailer;
            listener = aListener;

            String imageName ="retailer_cards/" +  aRetailer.getRetailerCard470();
            String fallbackImageName = "retailer_cards/" +  aRetailer.getRetailerCard470();
            // Padding is in raw pixels, not dp.
            ivRetailer.setPadding(2,2,2,2);
            ImageManager.getObjInstance().loadImageFromAssetsWithFallback(imageName,fallbackImageName,ivRetailer);

            tvRetailerName.setText(aRetailer.getRetailerName());
        }
    }
}
