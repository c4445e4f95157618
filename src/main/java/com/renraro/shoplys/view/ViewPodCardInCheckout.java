/*
 * Shows one gift or loyalty card at checkout, with its retailer artwork, type, pin, number and
 * barcode, or a prompt to add a card when none is given. The host calls setData with a controller,
 * the card, its type, the whole card list and the card's position. The next and previous arrows
 * move a per-type index through the stored list and redraw by calling setData again. Tapping the
 * barcode switches between PDF_417 and the card's own symbology. Tapping the prompt calls back
 * into the controller by card type.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.renraro.shoplys.R;
import com.renraro.shoplys.data.VOShoplyCard;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.ImageManager;
import com.renraro.shoplys.utils.ScreenUtils;
import com.renraro.shoplys.utils.ShoplyBaseException;

import java.util.ArrayList;

public class ViewPodCardInCheckout extends RelativeLayout {

    /**
     * The 640 by 386 ratio sets the card height from the screen width; for example, a screen 1080
     * px wide gives (int)(1080 * 386 / 640) = 651 px.
     */
    private static final float ASPECT_RATIO_WIDTH = 640f;
    private static final float ASPECT_RATIO_HEIGHT = 386f;
    /**
     * Both values are read once, when the class is initialised, so every instance and every later
     * call uses the same sizes.
     */
    private static final int WIDTH_OF_SCREEN = ScreenUtils.getObjInstance().getWidthOfScreen();
    private static final int BARCODE_HEIGHT = ScreenUtils.getObjInstance().getPixelFromDPI(60);
    private TextView tvCardName, tvCardType, tvCardPin, tvNoCardInCheckout,tvBarCodeText;
    private ImageView ivCardInCheckout, ivBarcodeForCard;
    /**
     * The card currently drawn; the barcode tap listener reads this field at tap time, so it
     * always follows the latest setData.
     */
    VOShoplyCard cardInCheckout;
    private String cardType;
    private View vNext, vPrevious;
    private RelativeLayout rlContainerCardInCheckout;
    private ControllerCardInCheckout controllerCardInCheckout;
    /**
     * These lists start empty after inflation and are then replaced by the list object passed to
     * setData; the arrow handlers index into them.
     */
    ArrayList<VOShoplyCard> giftcardList;
    ArrayList<VOShoplyCard> loayaltycardList;
    /**
     * The current position in each list; setData sets it from pos and the arrows move it by one.
     */
    int giftCount=0;
    int loyaltyCount=0;
    /**
     * There is one toggle flag per card type; setData never resets them, so the next barcode tap
     * depends on earlier taps, even on other cards.
     */
    public boolean loyIsCode128=true,giftIsCode128=true;

    public ViewPodCardInCheckout(Context context) {
        super(context);
    }

    public ViewPodCardInCheckout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPodCardInCheckout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        tvCardName = (TextView) findViewById(R.id.tv_card_name);
        rlContainerCardInCheckout = (RelativeLayout) findViewById(R.id.rl_container_card_in_checkout);
        ivCardInCheckout = (ImageView) findViewById(R.id.iv_card_in_checkout);
        tvCardType = (TextView) findViewById(R.id.tv_card_type);
        tvCardPin = (TextView) findViewById(R.id.tv_card_pin);
        ivBarcodeForCard = (ImageView) findViewById(R.id.iv_barcode_card);
        tvBarCodeText = (TextView) findViewById(R.id.tv_barcode_text);
        tvNoCardInCheckout = (TextView) findViewById(R.id.tv_no_card_in_checkout);
        tvNoCardInCheckout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while the double-click guard returns true; card types other
                // than Gift and Loyalty do nothing.
                if (!DataManager.getDoubleClickButton()) {
                    if (cardType.equalsIgnoreCase("Gift")){
                         controllerCardInCheckout.onAddGiftCard();
                    }else if (cardType.equalsIgnoreCase("Loyalty")){
                        controllerCardInCheckout.onAddLoyaltyCard();
                    }

                }
            }
        });
        vNext = findViewById(R.id.next_btn);
        vPrevious = findViewById(R.id.previous_btn);
        giftcardList = new ArrayList<>();
        loayaltycardList = new ArrayList<>();

        vNext.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                // The animation starts before the index changes, so it plays even when no new card
                // is drawn.
                Animation RightSwipe = AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left);
                rlContainerCardInCheckout.startAnimation(RightSwipe);

                // Any type other than "Gift" moves through the loyalty list.
                if (cardType.equalsIgnoreCase("Gift")){
                    giftCount=giftCount+1;
                    // When the index is out of range, no card is redrawn, and the index is pulled
                    // back to size - 1 only once it passes size; for example, with size 3 an index
                    // of 2 becomes 3, which equals size, so it stays 3.
                    if (giftCount < 0 || giftCount >= giftcardList.size()) {
                        if (giftCount > giftcardList.size()) {
                            giftCount = giftcardList.size() - 1;
                        }
                    }else {
                        // Redrawing goes through setData, which also resets arrow visibility for
                        // the new position; with size 3, moving from 1 to 2 hides the next arrow.
                        setData(null,giftcardList.get(giftCount),cardType,giftcardList,giftCount);
                    }
                }else{
                    loyaltyCount=loyaltyCount+1;
                    if (loyaltyCount < 0 || loyaltyCount >= loayaltycardList.size()) {
                        if (loyaltyCount > loayaltycardList.size()) {
                            loyaltyCount = loayaltycardList.size() - 1;
                        }
                    }else {
                        setData(null,loayaltycardList.get(loyaltyCount),cardType,loayaltycardList,loyaltyCount);
                    }
                }
            }
        });
        vPrevious.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                Animation RightSwipe = AnimationUtils.loadAnimation(getContext(), R.anim.left_to_right);
                rlContainerCardInCheckout.startAnimation(RightSwipe);

                if (cardType.equalsIgnoreCase("Gift")){
                    giftCount=giftCount-1;
                    // The card is redrawn only while the lowered index is still in range; below
                    // zero the index stays negative and nothing is drawn.
                    if (giftCount >= 0 && giftCount < giftcardList.size()) {
                        setData(null,giftcardList.get(giftCount),cardType,giftcardList,giftCount);
                    }
                }else{
                    loyaltyCount=loyaltyCount-1;
                    if (loyaltyCount >= 0 && loyaltyCount < loayaltycardList.size()) {
                        setData(null,loayaltycardList.get(loyaltyCount),cardType,loayaltycardList,loyaltyCount);
                    }
                }
            }
        });
    }

    /**
     * Must run after onFinishInflate, because it uses the child views; cardType must be non-null.
     * The type picks which list and counter are replaced with cardList and pos. A null card shows
     * the add-card prompt instead of the card.
     */
    public void setData(final ControllerCardInCheckout controller, VOShoplyCard cardInCheckouts, final String cardType, ArrayList<VOShoplyCard> cardList, int pos) {
        this.cardType = cardType;
        this.controllerCardInCheckout = controller;
        this.cardInCheckout = cardInCheckouts;

        if (cardType.equalsIgnoreCase("Gift")){
            giftCount=pos;
            giftcardList=cardList;
            // The first position hides the previous arrow and the last position hides the next
            // arrow, so a list with one card hides both.
            if (pos == 0) {
                vPrevious.setVisibility(View.GONE);
            } else {
                vPrevious.setVisibility(View.VISIBLE);
            }
            if (pos == cardList.size() - 1) {
                vNext.setVisibility(View.GONE);
            } else {
                vNext.setVisibility(View.VISIBLE);
            }
        }else  if (cardType.equalsIgnoreCase("Loyalty")){
            loyaltyCount=pos;
            loayaltycardList=cardList;
            if (pos == 0) {
                vPrevious.setVisibility(View.GONE);
            } else {
                vPrevious.setVisibility(View.VISIBLE);
            }
            if (pos == cardList.size() - 1) {
                vNext.setVisibility(View.GONE);
            } else {
                vNext.setVisibility(View.VISIBLE);
            }
        }

        if (cardInCheckout != null) {

            String retailerImage;
            VOShoplyRetailer retailer = cardInCheckout.getRetailerForCard();
            // With a retailer, the retailer's artwork stands in for the name text; without one, a
            // generic image is shown, and the stored name is shown only when it is not blank.
            if (retailer != null) {
                retailerImage = "retailer_cards/" + retailer.getRetailerCard640();
                tvCardName.setVisibility(View.GONE);
            } else {
                retailerImage = "retailer_cards/CreateYourOwn640.png";
                if (cardInCheckout.getCardName() != null && cardInCheckout.getCardName().trim().length() > 0) {
                    tvCardName.setVisibility(View.VISIBLE);
                    tvCardName.setText(cardInCheckout.getCardName());
                }
            }
            ImageManager.getObjInstance().loadImageFromAssetsWithFallback(retailerImage, null, ivCardInCheckout);
            int cHeight = (int) (WIDTH_OF_SCREEN * (ASPECT_RATIO_HEIGHT / ASPECT_RATIO_WIDTH));
            // The container's current params are copied and then given the screen width and the
            // ratio-based height.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rlContainerCardInCheckout.getLayoutParams());
            lp.height = cHeight;
            lp.width = WIDTH_OF_SCREEN;
            rlContainerCardInCheckout.setLayoutParams(lp);

            tvCardType.setText(cardInCheckout.getCardType() + " Card");
            if (cardInCheckout.getCardPinNumber() != null) {
                tvCardPin.setVisibility(VISIBLE);
                tvCardPin.setText("Pin # " + cardInCheckout.getCardPinNumber());
            } else {
                // INVISIBLE rather than GONE, so the pin line keeps its space in the layout.
                tvCardPin.setVisibility(INVISIBLE);
            }
            String cardNumber = cardInCheckout.getCardNumber();
            tvBarCodeText.setText(cardNumber);
            Bitmap result = null;
            // If encoding fails, the error is reported and the view is cleared, so no earlier
            // card's code stays beside this number.
            try {
                // The card's symbology string is converted to a BarcodeFormat and then encoded at
                // full screen width and 60 dp high.
                BarcodeFormat format = CommonUtils.getObjInstance()
                        .convertBarcodeToCorrectString(cardInCheckout.getCardSymbology());
                result = CommonUtils.getObjInstance()
                        .encodeScannedBarcodeAsBitmap(cardInCheckout.getCardNumber(),
                                format,
                                WIDTH_OF_SCREEN,
                                BARCODE_HEIGHT);
            } catch (Exception e) {
                e.printStackTrace();
                new ShoplyBaseException().ShoplyBaseException(e);
            }
            // A null result clears the image, which covers both a failed encode and an encoder
            // that returns nothing.
            if (result != null) {
                ivBarcodeForCard.setImageBitmap(result);
                ivBarcodeForCard.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                ivBarcodeForCard.setImageBitmap(null);
            }
            // Tapping the barcode toggles between PDF417 and the card's own symbology
            ivBarcodeForCard.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Loyalty cards use loyIsCode128; every other type uses giftIsCode128.
                    if (cardType.equalsIgnoreCase("Loyalty")){
                        if (loyIsCode128) {
                            try {
                                // The first tap, while the flag is true, draws PDF_417 at the same
                                // size, taking it fresh from ScreenUtils.
                                Bitmap result = CommonUtils.getObjInstance()
                                        .encodeScannedBarcodeAsBitmap(cardInCheckout.getCardNumber(),
                                                BarcodeFormat.PDF_417,
                                                ScreenUtils.getObjInstance().getWidthOfScreen(),
                                                ScreenUtils.getObjInstance().getPixelFromDPI(60));
                                if (result != null) {
                                    ivBarcodeForCard.setImageBitmap(result);
                                    ivBarcodeForCard.setScaleType(ImageView.ScaleType.FIT_XY);
                                }
                                // The flag flips only after encoding returns; if it throws, the
                                // flag stays as it was, so the next tap tries the same format
                                // again.
                                loyIsCode128 = false;

                            } catch (Exception e) {
                                new ShoplyBaseException().ShoplyBaseException(e);
                            }
                        } else {
                            try {
                                // The second tap goes back to the card's own symbology, drawn the
                                // same way as in setData.
                                BarcodeFormat format = CommonUtils.getObjInstance()
                                        .convertBarcodeToCorrectString(cardInCheckout.getCardSymbology());
                                Bitmap result = CommonUtils.getObjInstance()
                                        .encodeScannedBarcodeAsBitmap(cardInCheckout.getCardNumber(),
                                                format,
                                                WIDTH_OF_SCREEN,
                                                BARCODE_HEIGHT);
                                if (result != null) {
                                    ivBarcodeForCard.setImageBitmap(result);
                                    ivBarcodeForCard.setScaleType(ImageView.ScaleType.FIT_XY);
                                }
                                loyIsCode128 = true;
                            } catch (Exception e) {
                                new ShoplyBaseException().ShoplyBaseException(e);
                            }
                        }

                    }else{
                        if (giftIsCode128) {
                            try {
                                Bitmap result = CommonUtils.getObjInstance()
                                        .encodeScannedBarcodeAsBitmap(cardInCheckout.getCardNumber(),
                                                BarcodeFormat.PDF_417,
                                                ScreenUtils.getObjInstance().getWidthOfScreen(),
                                                ScreenUtils.getObjInstance().getPixelFromDPI(60));
                                if (result != null) {
                                    ivBarcodeForCard.setImageBitmap(result);
                                    ivBarcodeForCard.setScaleType(ImageView.ScaleType.FIT_XY);
                                }
                                giftIsCode128 = false;

                            } catch (Exception e) {
                                new ShoplyBaseException().ShoplyBaseException(e);
                            }
                        } else {
                            try {
                                BarcodeFormat format = CommonUtils.getObjInstance()
                                        .convertBarcodeToCorrectString(cardInCheckout.getCardSymbology());
                                Bitmap result = CommonUtils.getObjInstance()
                                        .encodeScannedBarcodeAsBitmap(cardInCheckout.getCardNumber(),
                                                format,
                                                WIDTH_OF_SCREEN,
                                                BARCODE_HEIGHT);
                                if (result != null) {
                                    ivBarcodeForCard.setImageBitmap(result);
                                    ivBarcodeForCard.setScaleType(ImageView.ScaleType.FIT_XY);
                                }
                                giftIsCode128 = true;
                            } catch (Exception e) {
                                new ShoplyBaseException().ShoplyBaseException(e);
                            }
                        }

                    }
                }
            });
            rlContainerCardInCheckout.setVisibility(View.VISIBLE);
            tvNoCardInCheckout.setVisibility(View.GONE);
        } else {
            rlContainerCardInCheckout.setVisibility(View.GONE);
            // The string resource is formatted with cardType and then parsed as HTML, so any
            // markup in the resource is rendered.
            tvNoCardInCheckout.setText(Html.fromHtml(String.format(getContext().getString(R.string.screen_checkout_summary_no_card), cardType)));

            tvNoCardInCheckout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The host implements this; the add-card prompt calls onAddGiftCard or onAddLoyaltyCard
     * depending on the card type.
     */
    public interface ControllerCardInCheckout {
        void onAddGiftCard();
        void onAddLoyaltyCard();
    }
}
