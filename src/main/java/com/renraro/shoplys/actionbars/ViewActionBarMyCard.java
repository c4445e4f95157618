/*
 * A card-screen action bar that passes taps to an optional ControllerActionBarMyCard and switches
 * its nav button between root and child modes. In root mode a nav tap records "000", toggles the
 * main menu and notifies the controller. In child mode it acts as Back, without notifying the
 * controller. The two updateAddCardButton overloads decide which of the add-card and back-card
 * controls are visible.
 */
package com.renraro.shoplys.actionbars;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.utils.RegisterActivityManager;

/**
 * Manages the Action bar UI for the card screens
 */
public class ViewActionBarMyCard extends RelativeLayout {
    /**
     * Callbacks from the bar to its host screen. Every call is guarded by a null check, so with no
     * controller set, the add and back-card taps do nothing.
     */
    public interface ControllerActionBarMyCard {
        void onAddCardTap();

        void onNavTap();

        void onBackCardTap();
    }

    private View vNav;
    private ImageView ivNav;
    private TextView tvActionBarTitle;
    private RelativeLayout ivAddMyCard;
    private RelativeLayout ivBackCard;
    /**
     * Starts in root mode, so the nav button opens the menu until displayAsChild is called.
     */
    private boolean isDisplayAsRoot = true;

    private ControllerActionBarMyCard controllerActionBarMyCard;

    public ViewActionBarMyCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ViewActionBarMyCard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewActionBarMyCard(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        //Menu Button
        vNav = findViewById(R.id.main_action_bar_icon_btn);
        vNav.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // onNavTap is called only in root mode, after the menu toggles, and never when the
                // button acts as Back.
                if (isDisplayAsRoot) {
                    RegisterActivityManager.getObjInstance().addActivity(
                            "000");
                    ActivityMain.getActivityMain()
                            .toggleMainMenu();
                    if (controllerActionBarMyCard != null) {
                        controllerActionBarMyCard.onNavTap();
                    }
                } else {
                    ActivityMain.getActivityMain().onBackPressed();
                }
            }
        });
        vNav.setVisibility(View.VISIBLE);

        ivNav = (ImageView) findViewById(R.id.iv_nav_button);

        ivAddMyCard = (RelativeLayout) findViewById(R.id.iv_add_my_card);
        // onAddCardTap fires once per completed tap.
        ivAddMyCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controllerActionBarMyCard != null) {
                    controllerActionBarMyCard.onAddCardTap();
                }
            }
        });

        ivBackCard = (RelativeLayout) findViewById(R.id.iv_back_card);
        ivBackCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controllerActionBarMyCard != null) {
                    controllerActionBarMyCard.onBackCardTap();
                }
            }
        });

        tvActionBarTitle = (TextView) findViewById(R.id.tv_actionbar_title);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setControllerActionBarMyCard(ControllerActionBarMyCard controllerActionBarMyCard) {
        this.controllerActionBarMyCard = controllerActionBarMyCard;
    }

    /**
     * true shows the add control and hides the back control, and false does the reverse, so
     * exactly one of them is visible.
     */
    public void updateAddCardButton(boolean isMembershipExist) {
        if (isMembershipExist) {
            ivAddMyCard.setVisibility(VISIBLE);
            ivBackCard.setVisibility(GONE);
        } else {
            ivAddMyCard.setVisibility(GONE);
            ivBackCard.setVisibility(VISIBLE);
        }
    }

    /**
     * Acts only for member 0 with "Loyalty" or member 1 with "Gift", compared case-insensitively.
     * Any other pair leaves both controls unchanged. showAddButton true shows add and hides back,
     * while false hides both. For example, (true, "gift", 1) shows add, and (true, "Gift", 0)
     * changes nothing. isMembershipExist must not be null, since equalsIgnoreCase is called on it.
     */
    public void updateAddCardButton(boolean showAddButton, String isMembershipExist, int member) {
        if (showAddButton) {
            if (member == 0 && isMembershipExist.equalsIgnoreCase("Loyalty")) {
                ivAddMyCard.setVisibility(VISIBLE);
                ivBackCard.setVisibility(GONE);
            } else if (member == 1 && isMembershipExist.equalsIgnoreCase("Gift")) {
                ivAddMyCard.setVisibility(VISIBLE);
                ivBackCard.setVisibility(GONE);
            }
        } else {
            if (member == 0 && isMembershipExist.equalsIgnoreCase("Loyalty")) {
                ivAddMyCard.setVisibility(GONE);
                ivBackCard.setVisibility(GONE);
            } else if (member == 1 && isMembershipExist.equalsIgnoreCase("Gift")) {
                ivAddMyCard.setVisibility(GONE);
                ivBackCard.setVisibility(GONE);
            }
        }
    }

    /**
     * Switches nav taps to Back and shows the back arrow. ivNav is set in onFinishInflate, so this
     * must run after inflation.
     */
    public void displayAsChild() {
        isDisplayAsRoot = false;
        ivNav.setImageResource(R.drawable.back_arrow);
    }

    /**
     * Restores menu behaviour and the menu icon, undoing displayAsChild.
     */
    public void displayAsRoot() {
        isDisplayAsRoot = true;
        ivNav.setImageResource(R.drawable.main_action_bar_icon);
    }
}
