/*
 * Shows a card-entry panel for a chosen retailer and card type, and submits the card. The action
 * button's label is shared state: "Scan" while the id field is empty and "Add" once it has text.
 * Both the text watcher and the setVisibility override set it, and the click handler branches on
 * it. The Scan branch hides the panel and asks the controller to start the barcode scanner. The
 * result comes back through setCardId, which shows the panel again with the id and symbology
 * filled in. The static scanCard flag then makes addCard use that symbology instead of "CODE128".
 * setData must run before Add is tapped and setController before Scan, since those paths read the
 * fields they set.
 */
package com.renraro.shoplys.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.components.edittext.AbbeyRoadEditText;
import com.renraro.shoplys.components.edittext.AlphanumericPasswordKeyListener;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.data.VOShoplyCard;
import com.renraro.shoplys.data.VOShoplyRetailer;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.network.NetworkResponseHandler;
import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.ImageManager;
import com.renraro.shoplys.utils.InAppMessageManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.listeners.ListenerCardDetailController;

import org.json.JSONObject;

/**
 * This view implements the card detail view.
 */
public class ViewPodCardDetail extends RelativeLayout{

    private  ImageView ivRetailer;
    private AbbeyRoadTextView tvRetailer;
    private RelativeLayout rlContainerCardDetailHeader;
    private ImageView ivCardDetailClose;
    private TextView etCardName;
    private AbbeyRoadEditText etCardId;
    private AbbeyRoadEditText etCardSym;
    private AbbeyRoadEditText etCardPin;
    private AbbeyRoadTextView tvAdd;
    private ListenerCardDetailController mListenerCardDetailController;
    private VOShoplyRetailer voShoplyRetailer;

    private String cardType;
    /**
     * Static, so the flag is shared by every instance. Scan sets it, and addCard reads it and
     * resets it to false.
     */
    static boolean scanCard = false;

    public ViewPodCardDetail(Context context) {
        super(context);
    }

    public ViewPodCardDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ViewPodCardDetail(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        //consume clicks on this view so views behind it are not touched; tapping it closes the card detail.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCardDetail();
            }
        });

        rlContainerCardDetailHeader = (RelativeLayout)findViewById(R.id.rl_container_card_detail_header);
        rlContainerCardDetailHeader.setBackgroundColor(getResources().getColor(R.color.theme_red));
        ivCardDetailClose = (ImageView)findViewById(R.id.iv_card_detail_close);
        ivCardDetailClose.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCardDetail();
            }
        });
        etCardName = (TextView)findViewById(R.id.et_card_detail_name);
        etCardId = (AbbeyRoadEditText)findViewById(R.id.et_card_detail_id);
        etCardId.setKeyListener(new AlphanumericPasswordKeyListener());
        etCardSym = (AbbeyRoadEditText)findViewById(R.id.et_card_detail_symbology);

        etCardId.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A non-empty id switches the label to "Add"; clearing the field, e.g. deleting
                // its last character, switches it back to "Scan".
                Boolean flag = (s != null & (( s.length() == 0)? false:true) );
                if (flag){
                    tvAdd.setText("Add");
                }else{
                    tvAdd.setText("Scan");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        etCardPin = (AbbeyRoadEditText)findViewById(R.id.et_card_detail_pin);
        tvRetailer = (AbbeyRoadTextView)findViewById(R.id.tv_card_detail_title);
        ivRetailer = (ImageView)findViewById(R.id.iv_card_detail);
        tvAdd = (AbbeyRoadTextView)findViewById(R.id.tv_add_card);
        tvAdd.setBackgroundColor(getResources().getColor(R.color.theme_red));
        tvAdd.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {



                // The label text selects the branch, compared without regard to case.
                if (tvAdd.getText().toString().equalsIgnoreCase("Add")){
                    addCard();
                    scanCard = false;
                }else{
                    scanCard = true;
                    // Hiding goes through the overridden setVisibility, which only rewrites the
                    // label for VISIBLE.
                    setVisibility(GONE);

                    CommonUtils.getObjInstance().hideSoftKeyboard();
                    mListenerCardDetailController.startScanditBarcodeScanner();
                    // The label reads "Add" while the scanner runs; setCardId sets it again when
                    // the result arrives.
                    tvAdd.setText("Add");
                }
            }
        });

        //resign first-responder
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP,
                KeyEvent.KEYCODE_BACK));
    }

    private void addCard() {
        // The progress view is shown before checks; the not-logged-in, empty-id and
        // unnamed-custom-card returns hide it.
        ActivityMain.getActivityMain().showProgressView(true);

        // Without a logged-in user, a dialog is shown, the progress view is hidden, and nothing is
        // recorded or sent.
        VOShoplyUser loggedUser = DataManager.getObjInstance().getLoggedInUser();
        if(loggedUser == null) {
            InAppMessageManager.getObjInstance().showDialogMessage(getContext().getString(R.string.facebook_need_to_login));
            ActivityMain.getActivityMain().showProgressView(false);
            return;
        }
        String carName = etCardName.getText().toString();
        String cardID = etCardId.getText().toString();
        String cardPin  = etCardPin.getText().toString();
        String cardSym;
        // "Loyalty" records activity "202" without the pin; any other type records "201" with the
        // pin. The typed name is passed only for the create-your-own retailer, and an empty string
        // otherwise. This recording happens before the id checks below.
        if (cardType.equalsIgnoreCase("Loyalty")){
            RegisterActivityManager.getObjInstance().addActivity("202",voShoplyRetailer !=null?voShoplyRetailer.getRetailerId():"", cardID,VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID.equals(voShoplyRetailer.getRetailerId())?carName:"");
            // A scanned symbology is used once and then the flag is cleared, so a later typed card
            // falls back to "CODE128".
            if (scanCard){
                cardSym = etCardSym.getText().toString();
                scanCard = false;
            } else
                cardSym = "CODE128";

        }else {
            RegisterActivityManager.getObjInstance().addActivity("201",voShoplyRetailer !=null?voShoplyRetailer.getRetailerId():"", cardID, cardPin,VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID.equals(voShoplyRetailer.getRetailerId())?carName:"");
            if (scanCard){
                cardSym = etCardSym.getText().toString();
                scanCard = false;
            } else
                cardSym = "CODE128";
        }

        // An id that is empty or only whitespace is rejected with message type 1, after the
        // progress view is hidden.
        if (cardID == null || cardID.trim().length() <= 0) {
            ActivityMain.getActivityMain().showProgressView(false);

            String toastMsg = LanguageExperienceManager.getObjInstance().getMsgByType(1);
            InAppMessageManager.getObjInstance().showToastMessage(toastMsg);

            return;
        }

        final VOShoplyCard voShoplyCard = new VOShoplyCard(cardID, cardPin, cardType, voShoplyRetailer,cardSym);

        // A non-blank name is stored in title case. A blank name is allowed for a regular retailer
        // but rejected for the create-your-own retailer, with the same message type 1.
        if (carName!=null && carName.trim().length() > 0)
            voShoplyCard.setCardName(CommonUtils.getObjInstance().convertTextToTitleCase(carName));

        else if(voShoplyRetailer.getRetailerId().equalsIgnoreCase(VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID)){

            ActivityMain.getActivityMain().showProgressView(false);
            String toastMsg = LanguageExperienceManager.getObjInstance().getMsgByType(1);
            InAppMessageManager.getObjInstance().showToastMessage(toastMsg);
            return;
        }


        // Both callbacks hide the progress view. Success closes the panel and sends a local
        // "INTENT_ADDED_CARD" broadcast for other parts of the app to refresh; failure shows
        // message type 14 and leaves the panel open with its input.
        DataManager.getObjInstance().addMyCard(voShoplyCard, false,new NetworkResponseHandler() {
            @Override
            public void onSuccess(JSONObject responseObj) {
                ActivityMain.getActivityMain().showProgressView(false);
                closeCardDetail();

                //notify listeners that a card was added
                Intent intentAddedCard = new Intent();
                intentAddedCard.setAction("INTENT_ADDED_CARD");
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intentAddedCard);
            }

            @Override
            public void onFail() {
                ActivityMain.getActivityMain().showProgressView(false);

                String toastMsg = LanguageExperienceManager.getObjInstance().getMsgByType(14);
                InAppMessageManager.getObjInstance().showToastMessage(toastMsg);
            }
        });
    }

    /**
     * A regular retailer hides the name field and clears it, then shows the retailer's name and
     * card image. The create-your-own retailer shows the name field and a fixed image. Neither
     * image load has a fallback.
     */
    public void setData(VOShoplyRetailer aShoplySelectedRetailer, String aType) {

        cardType = aType;
        voShoplyRetailer = aShoplySelectedRetailer;

        if(!aShoplySelectedRetailer.getRetailerId().equalsIgnoreCase(VOShoplyRetailer.CREATE_YOUR_OWN_RETAILER_ID)){
            etCardName.setVisibility(GONE);
            etCardName.setText("");
            tvRetailer.setText(aShoplySelectedRetailer.getRetailerName());
            String imageName = "retailer_cards/" + aShoplySelectedRetailer.getRetailerCard470();
            ImageManager.getObjInstance().loadImageFromAssetsWithFallback(imageName, null, ivRetailer);
        }else{
            etCardName.setVisibility(VISIBLE);
            tvRetailer.setText("Create Your Own");
            String imageName = "retailer_cards/CreateYourOwn470.png";
            ImageManager.getObjInstance().loadImageFromAssetsWithFallback(imageName,null,ivRetailer);
        }

        // Types other than "Loyalty" and "Gift" leave the pin field's visibility as it was.
        if(aType.equalsIgnoreCase("Loyalty")){
            etCardPin.setVisibility(View.GONE);
        }else if(aType.equalsIgnoreCase("Gift")){
            etCardPin.setVisibility(View.VISIBLE);
        }

        // The listener removes itself on its first call, so it runs once, after the image has a
        // measured width. Before API 16 the older removal method is the one available.
        final ViewTreeObserver vtoRetailer = ivRetailer.getViewTreeObserver();
        vtoRetailer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT < 16) {
                    vtoRetailer.removeGlobalOnLayoutListener(this);
                } else {
                    vtoRetailer.removeOnGlobalLayoutListener(this);
                }
                // Height follows a fixed card ratio, e.g. a width of 1000 gives (int) 614.8936 =
                // 614.
                int cWidth = ivRetailer.getWidth();
                //card image height / width ratio
                int cHeight = (int)(cWidth * 0.6148936f);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cWidth, cHeight);
                ivRetailer.setLayoutParams(lp);
            }
        });
    }

    /**
     * Only VISIBLE rewrites the label, so the label matches the id field at the moment the panel
     * appears.
     */
    @Override
    public void setVisibility(int visibility) {
        if (visibility == View.VISIBLE){
            if (etCardId.getText() == null || etCardId.getText().length() == 0)
                this.tvAdd.setText("Scan");
            else
                this.tvAdd.setText("Add");
        }
        super.setVisibility(visibility);
    }

    /**
     * Must run on a thread with a Looper, such as the UI thread, because new Handler() binds to
     * the calling thread. The fields keep their text while the exit animation plays and are
     * cleared one second later. Clearing the id sets the label back to "Scan" through the text
     * watcher.
     */
    private void closeCardDetail(){
        hideSoftKeyboard();

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                etCardName.setText("");
                etCardId.setText("");
                etCardSym.setText("");
                etCardPin.setText("");
            }
        }, 1000);

        startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.exit_vertical));
        setVisibility(View.GONE);
    }


    /**
     * Only the id and pin fields are handled; focus in any other view leaves the keyboard as it
     * is.
     */
    public void hideSoftKeyboard(){
        if(etCardId.isFocused())
            CommonUtils.getObjInstance().hideSoftKeyboard(etCardId);
        else if(etCardPin.isFocused())
            CommonUtils.getObjInstance().hideSoftKeyboard(etCardPin);

    }

    /**
     * Must be set before the Scan branch runs, which calls it without a null check.
     */
    public void setController(ListenerCardDetailController aListenerCardDetailController) {
        mListenerCardDetailController = aListenerCardDetailController;
    }

    /**
     * setVisibility runs before the id is written, so with an empty field it first sets "Scan".
     * Writing a non-empty id then fires the text watcher, which sets "Add". The symbology goes
     * into its own field, where addCard reads it while scanCard is true.
     */
    public void setCardId(String aCardId, String symbology){
        setVisibility(VISIBLE);
        etCardId.setText(aCardId);
        etCardSym.setText(symbology);
    }


}
