/*
 * Shows one saved card at full size. setData fills in the card art, name, number, optional gift
 * PIN and a barcode generated from the card number, then resizes the card image once it has been
 * laid out. The view hides itself with an upward exit animation when the delete icon or the number
 * is tapped, or after a confirmed deletion succeeds. Deletion goes through a confirmation dialog,
 * logs an activity, shows the main progress indicator and asks DataManager to remove the card.
 * setData must run before the delete button is used, because the delete path reads myCard.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.data.VOShoplyCard;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.network.NetworkResponseHandler;
import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.ImageManager;
import com.renraro.shoplys.utils.InAppMessageManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ScreenUtils;
import com.renraro.shoplys.utils.ShoplyBaseException;

import org.json.JSONObject;

public class ViewPodMyCardDetail extends RelativeLayout {

    private ImageView ivMyCard, ivMyCardDelete, ivBarcode;
    private TextView tvMyCardName, tvMyCardNumber, tvGiftPinCard;
    private View tvDeleteBtn;
    /**
     * Card most recently passed to setData; the delete flow reads it, so it is null until setData
     * has run.
     */
    private VOShoplyCard myCard;

    /**
     * Proportions of the card artwork: the image height is its laid-out width times 386/640.
     */
    private static final float ASPECT_RATIO_WIDTH = 640;
    private static final float ASPECT_RATIO_HEIGHT = 386;
    /**
     * Symbology currently drawn in ivBarcode; the touch handler flips it between PDF417 and the
     * card's own format.
     */
    BarcodeFormat cardSymbology;

    public ViewPodMyCardDetail(Context context) {
        super(context);
    }

    public ViewPodMyCardDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPodMyCardDetail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // Children can only be looked up once the layout is inflated, so every view reference and
        // click handler is set here rather than in the constructors.
        super.onFinishInflate();
        ivMyCard = (ImageView) findViewById(R.id.iv_my_card_detail);
        ivMyCard.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        tvMyCardName = (TextView) findViewById(R.id.tv_my_card_detail_name);
        ivMyCardDelete = (ImageView) findViewById(R.id.iv_my_card_detail_delete);
        ivMyCardDelete.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exist();
            }
        });
        tvMyCardNumber = (TextView) findViewById(R.id.tv_my_card_detail_number);
        tvMyCardNumber.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exist();
            }
        });
        // Tapping this only opens a confirmation; nothing is removed until Yes is chosen.
        tvDeleteBtn = findViewById(R.id.iv_delete_btn);
        tvDeleteBtn.setBackgroundColor(getResources().getColor(R.color.theme_red));
        tvDeleteBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmMyCardDelete();
            }
        });
        ivBarcode = (ImageView) findViewById(R.id.iv_barcode);
        tvGiftPinCard = (TextView) findViewById(R.id.tv_gift_card_pin);
    }

    /**
     * Starts the exit animation and sets GONE in the same step; the view stays in the hierarchy
     * and can be shown again with new data.
     */
    private void exist() {
        this.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.exit_vertical_up));
        ViewPodMyCardDetail.this.setVisibility(View.GONE);
    }

    private void confirmMyCardDelete() {
        String cardName = " Card";
        // The retailer's name labels the card unless there is no retailer or it is the
        // create-your-own placeholder, in which case the user's own card name is used; either way
        // " Card" is appended.
        if ((myCard.getRetailerForCard()) != null && !(myCard.getRetailerForCard().getRetailerId().equalsIgnoreCase(VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID))){
            cardName = myCard.getRetailerForCard().getRetailerName() + cardName;
        }
        else {
            cardName = myCard.getCardName() + cardName;
        } String msg = LanguageExperienceManager.getObjInstance().getMsgByTypeAndParams(26, cardName);
        // Only Yes leads to deletion; No just closes the dialog.
        InAppMessageManager.getObjInstance().showConfirmDialogMessage(msg, "", "Yes", "No", true, new InAppMessageManager.DialogController() {
            @Override
            public void onClickYes() {
                deleteMyCard();
            }

            @Override
            public void onClickNo() {

            }
        });
    }

    private void deleteMyCard() {
        // The activity is logged before the removal request is sent, so it is recorded even if the
        // request later fails; Loyalty (case-insensitive) uses one code and every other type the
        // other.
        if (myCard.getCardType().equalsIgnoreCase("Loyalty"))
            RegisterActivityManager.getObjInstance().addActivity("204", myCard.getCardRetailerId(), myCard.getCardNumber());
        else
            RegisterActivityManager.getObjInstance().addActivity("203", myCard.getCardRetailerId(), myCard.getCardNumber());

        // The progress view covers the request and is hidden in both callbacks; on failure the pod
        // stays visible.
        ActivityMain.getActivityMain().showProgressView(true);
        DataManager.getObjInstance().removeMyCard(myCard, new NetworkResponseHandler() {
            @Override
            public void onSuccess(JSONObject successResponse) {
                ActivityMain.getActivityMain().showProgressView(false);
                exist();
            }

            @Override
            public void onFail() {
                ActivityMain.getActivityMain().showProgressView(false);
            }
        });
    }

    /**
     * Must be called after inflation, since it writes into the child views found in
     * onFinishInflate.
     */
    public void setData(VOShoplyCard myCard) {
        this.myCard=myCard;
        String myCardName = myCard.getCardName();
        // A null, empty or whitespace-only name hides the name line instead of leaving an empty
        // row.
        if (myCardName != null && myCardName.trim().length() > 0) {
            tvMyCardName.setVisibility(View.VISIBLE);
            tvMyCardName.setText(myCardName);
        } else {
            tvMyCardName.setVisibility(GONE);
        }
        // Card art comes from the assets folder: the retailer's 640 image, or the create-your-own
        // image when the retailer id is not found.
        VOShoplyRetailer retailer = DataManager.getObjInstance().getRetailerById(myCard.getCardRetailerId());
            String imageName = new String();
            if (retailer != null)
                imageName = "retailer_cards/" + retailer.getRetailerCard640();
            else

                imageName = "retailer_cards/CreateYourOwn640.png";

            ImageManager.getObjInstance().loadImageFromAssetsWithFallback(imageName, null, ivMyCard);
        ivMyCard.setScaleType(ImageView.ScaleType.FIT_XY);
        String cardNumber = myCard.getCardNumber();
        tvMyCardNumber.setText(cardNumber);
        // Loyalty cards never show a PIN; Gift cards show "Pin # " plus the PIN only when it is
        // non-empty; any other type leaves the PIN view as it was.
        if (myCard.getCardType().equalsIgnoreCase("Loyalty"))
            tvGiftPinCard.setVisibility(View.INVISIBLE);
        else if (myCard.getCardType().equalsIgnoreCase("Gift")) {
            if (myCard.getCardPinNumber()!=null && !myCard.getCardPinNumber().equals("")){
                tvGiftPinCard.setVisibility(View.VISIBLE);
                tvGiftPinCard.setText("Pin # " + myCard.getCardPinNumber());
            }
            else {
                tvGiftPinCard.setVisibility(View.INVISIBLE);
            }
    }
        // The barcode spans the full screen width and is 60dp tall; the touch handler reuses the
        // same size when it re-encodes.
        int widthScreen = ScreenUtils.getObjInstance().getWidthOfScreen();
        int height = ScreenUtils.getObjInstance().getPixelFromDPI(60);
        Bitmap result = null;
        // If encoding fails, ivBarcode is cleared, so no earlier card's code stays beside this
        // number, and the failure is reported.
        try {
            result = CommonUtils.getObjInstance().encodeScannedBarcodeAsBitmap(cardNumber, CommonUtils.getObjInstance().convertBarcodeToCorrectString(myCard.getCardSymbology()), widthScreen, height);
        } catch (final Exception e) {
            e.printStackTrace();
            new ShoplyBaseException().ShoplyBaseException(e);
        }

        ivBarcode.setImageBitmap(result);

        // The toggle state starts at the format just drawn, so the first touch switches to PDF417,
        // or re-encodes PDF417 if that is already the card's format.
        cardSymbology = CommonUtils.getObjInstance().convertBarcodeToCorrectString(myCard.getCardSymbology());
        // Touching the barcode toggles between PDF417 and the card's own symbology
        ivBarcode.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    Bitmap result;
                    if (cardSymbology.equals(BarcodeFormat.PDF_417)) {
                        cardSymbology = CommonUtils.getObjInstance().convertBarcodeToCorrectString(myCard.getCardSymbology());
                        result = CommonUtils.getObjInstance().encodeScannedBarcodeAsBitmap(myCard.getCardNumber(), cardSymbology, widthScreen, height);
                    } else {
                        cardSymbology = BarcodeFormat.PDF_417;
                        result = CommonUtils.getObjInstance().encodeScannedBarcodeAsBitmap(myCard.getCardNumber(), cardSymbology, widthScreen, height);
                    }
                    // A null result keeps the previous barcode image instead of blanking it.
                    if (result!=null) {
                        ivBarcode.setImageBitmap(result);
                    }
                } catch (final Exception e) {
                    e.printStackTrace();

                }
                // Returning false leaves the touch event unconsumed.
                return false;
            }
        });

        // The card height can only be derived once the image has a measured width, so it is set
        // from a one-time global layout listener.
        final ViewTreeObserver vtoRetailer = ivMyCard.getViewTreeObserver();
            vtoRetailer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @SuppressWarnings("deprecation")
                @Override
                public void onGlobalLayout() {
                    // The listener is removed on its first call so that setting new layout params
                    // does not trigger it again; API levels below Jelly Bean only have the older
                    // removal method.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        vtoRetailer.removeGlobalOnLayoutListener(this);
                    else
                        vtoRetailer.removeOnGlobalLayoutListener(this);

                    int cWidth = ivMyCard.getWidth();
                    // For example, a width of 1080 px gives 1080 × 386 / 640 = 651.375, which is
                    // truncated to 651 px.
                    int cHeight = (int) (cWidth * (ASPECT_RATIO_HEIGHT / ASPECT_RATIO_WIDTH));

                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cWidth, cHeight);
                    // The new params replace whatever the layout file gave the image; only the 5dp
                    // top margin is set here.
                    lp.topMargin = ScreenUtils.getObjInstance().getPixelFromDPI(5);
                    ivMyCard.setLayoutParams(lp);
                }
            });

    }
}
