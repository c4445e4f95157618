/*
 * Singleton that shows every kind of user-facing message: toasts, a plain alert, a custom confirm
 * popup, system notifications, a welcome dialog whose buttons come from JSON, a social-share
 * popup, and a giveaway interstitial with its follow-up dialog. Dialogs are built on
 * ActivityMain.getActivityMain(), while toasts, notifications, preferences and generated buttons
 * use the application context. Every custom dialog method stores its dialog in the shared
 * alertDialog field, so setButtonAction and DownloadImageTask act on whichever dialog was assigned
 * last. showWelcomeDialogMessage records msgID, and the welcome-button listener later logs it with
 * each click.
 */
package com.renraro.shoplys.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.components.textview.AvenirTextView;
import com.renraro.shoplys.dao.SQLiteDBHelper;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.data.VOShoplyGiveaway;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.utils.consts.ShoplyConstants;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class InAppMessageManager {

    /**
     * Passed as the notification id, so each notification from showNotificationMessage replaces
     * the previous one with the same id instead of stacking.
     */
    private static final int MYREWARD_REDEMPTION_ID = 4800;
    /**
     * Created lazily by getObjInstance without synchronization, so callers are expected to reach
     * it from one thread such as the UI thread.
     */
    private static InAppMessageManager objInstance;
    String msgType = "";
    /**
     * Message id of the last welcome dialog shown; OnClickListener logs it with each
     * welcome-button click, and it stays empty until a welcome message carrying messageID has been
     * displayed.
     */
    String msgID = "";
    /**
     * Single dialog slot shared by the confirm, welcome, share and giveaway dialogs; each of those
     * methods overwrites it. showDialogMessage uses a local dialog, so it never touches this
     * field.
     */
    public  Dialog alertDialog;
    Dialog  welcomeDialog;
    private Context context;
    public PopupWindow socialPopWindow;
    /**
     * Bitmap cache keyed by image URL, filled by DownloadImageTask so the same giveaway image is
     * not downloaded twice.
     */
    MemoryCache memoryCache = new MemoryCache();
    AbbeyRoadTextView tvClosePopup;


    private InAppMessageManager() {
        // Application context, so the singleton holds no Activity; anything needing an activity
        // window goes through ActivityMain.getActivityMain() instead.
        context = ApplicationShoply.getShoplyContext();
    }

    public static InAppMessageManager getObjInstance() {
        if (null == objInstance) {
            objInstance = new InAppMessageManager();
        }
        return objInstance;
    }


    /**
     * Shows a long toast, then records it with activity code "904" and tag "Toaster", the same
     * record that showNotificationMessage writes.
     */
    public void showToastMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        // ActivityRecorder
        RegisterActivityManager.getObjInstance().addActivity("904", "Toaster",message);
    }

    /**
     * Non-cancelable platform alert titled with the app name; only its OK button closes it, and it
     * clears the progress view first so the alert is not left behind a spinner.
     */
    public void showDialogMessage(String message) {
        ActivityMain.getActivityMain().showProgressView(false);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityMain.getActivityMain());
        alertDialogBuilder.setTitle(ActivityMain.getActivityMain().getResources().getString(R.string.app_name));

        alertDialogBuilder
                .setMessage(message)
                .setCancelable(false)
                .setIcon(ActivityMain.getActivityMain().getResources().getDrawable(R.drawable.ic_launcher))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    /**
     * Custom popup: an empty title hides the title view, and isNo decides whether the cancel
     * button appears. OK cancels the dialog and then calls controller.onClickYes; cancel closes it
     * and calls onClickNo. title and controller must be non-null, because equalsIgnoreCase and
     * both listeners dereference them without checks.
     */
    public void showConfirmDialogMessage(String message, String title, String okValue, String cancelValue, boolean isNo, final DialogController controller) {
        ActivityMain.getActivityMain().showProgressView(false);
        alertDialog = new Dialog(ActivityMain.getActivityMain());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.view_popup_message);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        AvenirTextView popupTitle = (AvenirTextView) alertDialog.findViewById(R.id.tv_popup_title);
        AvenirTextView popupMessage = (AvenirTextView) alertDialog.findViewById(R.id.tv_popup_message);
        AvenirTextView popupMessageOk = (AvenirTextView) alertDialog.findViewById(R.id.tv_popup_ok);
        AvenirTextView popupMessageCancel = (AvenirTextView) alertDialog.findViewById(R.id.tv_popup_cancel);

        popupMessageOk.setBackgroundColor(ActivityMain.getActivityMain().getResources().getColor(R.color.theme_red));

        if (title.equalsIgnoreCase("")) {
            popupTitle.setVisibility(View.GONE);
        } else {
            popupTitle.setVisibility(View.VISIBLE);
        }

        if (isNo) {
            popupMessageCancel.setVisibility(View.VISIBLE);
        } else {
            popupMessageCancel.setVisibility(View.GONE);
        }

        popupTitle.setText(title);
        popupMessage.setText(message);
        popupMessageOk.setText(okValue);
        popupMessageCancel.setText(cancelValue);

        popupMessageOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                controller.onClickYes();
            }
        });

        popupMessageCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
                alertDialog.dismiss();
                controller.onClickNo();
            }
        });

        // The dialog was created a few lines above and has not been shown yet, so isShowing is
        // false and the show branch is the one taken.
        if (!alertDialog.isShowing())
            alertDialog.show();
        else
            alertDialog.dismiss();
    }

    /**
     * Vibrates for 1000 ms, then posts a notification with the app name as title and the message
     * as both its text and its expanded big text, using the default notification sound and a red
     * light that is on for 2000 ms and off for 1000 ms. Tapping it clears it because auto-cancel
     * is set.
     */
    public void showNotificationMessage(String message) {

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        v.vibrate(1000);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        String mgstitle = null;

        boolean isHighPriority = false;
        // mgstitle starts as null, so this branch always runs and the ticker shows the message;
        // isHighPriority is false, so the priority below is always the default.
        if (mgstitle == null) {
            mgstitle = message;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setContentTitle(context.getResources().getString(R.string.app_name))
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher))
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentText(message)
                .setTicker(mgstitle)
                .setPriority(isHighPriority ? Notification.PRIORITY_MAX : Notification.PRIORITY_DEFAULT)
                .setLights(Color.RED, 2000, 1000)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message));

        builder.setSound(alarmSound);
        // Fixed id MYREWARD_REDEMPTION_ID, so this replaces any earlier notification from this
        // method that is still showing.
        notificationManager.notify(MYREWARD_REDEMPTION_ID, builder.build());


        // ActivityRecorder
        RegisterActivityManager.getObjInstance().addActivity("904",  "Toaster", message);
    }


    /**
     * Builds the welcome dialog from the button JSON array; each entry needs "text", "goTo",
     * "value1" and a numeric-string "buttonID". The dialog is not cancelable, so a button is the
     * only way out, and every button goes through setButtonAction, which dismisses the dialog.
     */
    public void showWelcomeDialogMessage(String message,
                                         JSONObject welcomeMsg,
                                         String title,
                                         String okValue,
                                         String cancelValue,
                                         String rewardsValue,
                                         JSONArray button, boolean isNo,
                                         final DialogButtonController controller) {
        ActivityMain.getActivityMain().showProgressView(false);
        alertDialog = new Dialog(ActivityMain.getActivityMain());
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.setContentView(R.layout.welcome_msg);
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));


        AvenirTextView popupTitle = (AvenirTextView) alertDialog.findViewById(R.id.tv_popup_title);
        popupTitle.setVisibility(View.GONE);
        AvenirTextView popupMessage = (AvenirTextView) alertDialog.findViewById(R.id.tv_popup_message);
        popupMessage.setText(message);

        LinearLayout Linear = (LinearLayout) alertDialog.findViewById(R.id.ll_wl_msg);

        alertDialog.setCancelable(false);
        // One try wraps the whole loop, so a bad entry (missing key or non-numeric buttonID) stops
        // it there. Example: for entries [good, bad, good] only the first button is added, and the
        // dialog is still shown.
        try {
            for (int i = 0; i < button.length(); i++) {
                String btn = button.getJSONObject(i).getString("text");
                String Action = button.getJSONObject(i).getString("goTo");
                String value = button.getJSONObject(i).getString("value1");
                String btnId = button.getJSONObject(i).getString("buttonID");
                // A non-numeric buttonID throws NumberFormatException here, which the catch below
                // handles.
                int btnID = Integer.parseInt(btnId);
                welcomeMessageButton(Linear, btnID, btn, Action, value, i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Once shown, the message id is kept for click logging and the three stored welcome
        // preference keys are removed. If welcomeMsg has no messageID, getString throws before the
        // removals, so the keys remain and msgID keeps its earlier value.
        if(!alertDialog.isShowing()) {
            alertDialog.show();
            try {
                msgID = welcomeMsg.getString("messageID");
                PreferenceManager.getDefaultSharedPreferences(context).edit().remove("welcomeMessageContent").commit();
                PreferenceManager.getDefaultSharedPreferences(context).edit().remove("welcomeMessage").commit();
                PreferenceManager.getDefaultSharedPreferences(context).edit().remove("welcomeMessageLoad").commit();
            }
            catch (Exception e){
                new ShoplyBaseException().ShoplyBaseException(e);
            }
        }
    }

    /**
     * Adds one full-width button to the dialog's layout. Its view id comes from buttonID so clicks
     * can be logged with it, and its tag holds the goTo action that OnClickListener reads back.
     * The text size is set in raw pixels from a dimension, and btnColor is really the button's
     * index in the JSON array.
     */
    private void welcomeMessageButton(LinearLayout Linear, int id, String btnText, String action, String value1,
                                      int btnColor) {
        int padding = (int) context.getResources().getDimension(R.dimen.paddingM1);
        int padding_top_bottom = (int) context.getResources().getDimension(R.dimen.paddingM2);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        AbbeyRoadTextView earnRewards = new AbbeyRoadTextView(context);
        earnRewards.setId(id);
        earnRewards.setText(btnText);
        earnRewards.setTextColor(context.getResources().getColor(R.color.theme_white));
        earnRewards.setBackgroundColor(context.getResources().getColor(R.color.theme_red));
        earnRewards.setGravity(Gravity.CENTER);
        earnRewards.setPadding(padding, padding_top_bottom, padding, padding_top_bottom);
        earnRewards.setTypeface(null, Typeface.BOLD);
        earnRewards.setTag(action);
        earnRewards.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.cd_font_small));

        // Only index 1 turns black. Example: three buttons come out red, black, red.
        if(btnColor==1){
            earnRewards.setBackgroundColor(context.getResources().getColor(R.color.popup_black));
        }else{
            earnRewards.setBackgroundColor(context.getResources().getColor(R.color.theme_red));
        }

        // This is the inner OnClickListener class, not View.OnClickListener; it captures value1
        // and calls setButtonAction with the view's tag.
        earnRewards.setOnClickListener(new InAppMessageManager.OnClickListener(value1));

        Linear.addView(earnRewards, params);
    }

    /**
     * Matches the action string exactly and case-sensitively; Action must be non-null. "Cancel",
     * "Ok", "MenuSocial" and any unknown action only reach the dismissal at the end. MenuRewards,
     * MenuSettings and MenuHelp select navigation-drawer positions 3, 4 and 5.
     */
    public void setButtonAction(String Action, String value) {
        if (Action.equals("EARN_REWARDS")) {
            NavigationManager.getObjInstance().navigateToRewards(1);
        } else if (Action.equals("Cancel")) {

        }
        else if (Action.equals("Ok")) {

        }
        else if (Action.equals("MenuCards")) {
            NavigationManager.getObjInstance().navigateToMyCards();
        }else if (Action.equals("MenuHome")) {
                NavigationManager.getObjInstance().navigateToHome();
        }else if (Action.equals("MenuCheckout")) {
            NavigationManager.getObjInstance().navigateToCheckout();
        }else if (Action.equals("MenuRewards")) {
            ActivityMain.getActivityMain().onNavigationDrawerItemSelected(3);
        }else if (Action.equals("MenuSettings")) {
            ActivityMain.getActivityMain().onNavigationDrawerItemSelected(4);
        }
        else if (Action.equals("MenuHelp")) {
            ActivityMain.getActivityMain().onNavigationDrawerItemSelected(5);
        }
        else if (Action.equals("MenuSocial")) {

        }
        else if (Action.equals("Link")) {

            // A null or empty link value navigates nowhere; the dialog is still dismissed below.
            if (value != null && !value.equals(""))
                NavigationManager.getObjInstance().navigateToWebView(value,"");

        }
        else if (Action.equals("CouponDetail")) {
            VOShoplyCoupon voShoplyCouponcoupon=new VOShoplyCoupon();
            if (value != null && !value.equals("")){

                // Looks up the coupon id in the local coupon table, bound as a query argument
                // rather than concatenated into the SQL. If a row exists, it navigates with a
                // coupon object carrying only that id; otherwise it shows a toast with the
                // language manager's message of type 38.
                SQLiteDatabase dbConnection = SQLiteDBHelper.getInstance().openDatabase();
                final Cursor c = dbConnection.rawQuery("select * from shoply_coupon where couponID = ?",
                        new String[]{value});
                if (c.moveToFirst()) {
                    voShoplyCouponcoupon.setCouponId(value);
                    NavigationManager.getObjInstance().navigateToCouponDetail(voShoplyCouponcoupon, false);
                }else{
                    String expiryCouponMsg =LanguageExperienceManager.getObjInstance().getMsgByType(38);
                    InAppMessageManager.getObjInstance().showToastMessage(expiryCouponMsg);
                }
                c.close();
            }
        }
        else if (Action.equals("AppStoreLink")) {
            // Opens the value as a URI with ACTION_VIEW on the main activity; an empty or null
            // value starts nothing.
            if (value != null && !value.equals("")){
                String url = value;

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                ActivityMain.getActivityMain().startActivity(intent);
            }
        }

        // Runs after every action, known or unknown, so any welcome button closes the dialog.
        // Because alertDialog is shared, this closes whichever dialog was assigned last.
        if(alertDialog!=null){
            if (alertDialog.isShowing()) {
                alertDialog.dismiss();
            }
        }
    }

    /**
     * Share popup sized from the screen width: width minus 20 px and width plus 300 px. Example: a
     * 1080 px-wide screen gives 1060 x 1380. The WhatsApp icon is hidden when that app is not
     * installed. Any exception while building the popup is only printed.
     */
    public void initiatePopupWindow() {
        try {

            DisplayMetrics displayMetrics = ApplicationShoply.getDisplayMetrics();

            alertDialog = new Dialog(ActivityMain.getActivityMain());
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setContentView(R.layout.view_social_share);
            alertDialog.getWindow()
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(alertDialog.getWindow().getAttributes());
            lp.width = displayMetrics.widthPixels - 20;
            lp.height = displayMetrics.widthPixels + 300;
            alertDialog.getWindow().setAttributes(lp);
            lp.gravity = Gravity.BOTTOM;


            tvClosePopup = (AbbeyRoadTextView) alertDialog.findViewById(R.id.btn_close_popup);
            ImageView whatupShare = (ImageView) alertDialog.findViewById(R.id.share_whatsapp);
            ImageView mailShare = (ImageView) alertDialog.findViewById(R.id.share_mail);
            ImageView msgShare = (ImageView) alertDialog.findViewById(R.id.share_msg);
            ImageView fbShare = (ImageView) alertDialog.findViewById(R.id.share_fb);

            if (!CommonUtils.getObjInstance().isWhatappInstall()) {
                whatupShare.setVisibility(View.GONE);
            }

            // Each listener builds its share text in its constructor, so the text and inviteUrl
            // are computed once per icon from the user data present when the popup opens.
            whatupShare.setOnClickListener(new buttinClickListener());
            mailShare.setOnClickListener(new buttinClickListener());
            msgShare.setOnClickListener(new buttinClickListener());
            fbShare.setOnClickListener(new buttinClickListener());

            alertDialog.show();

            tvClosePopup.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alertDialog.dismiss();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Share-icon handler: the stored text is a fixed invite sentence followed by inviteUrl(). If
     * building it throws, url stays empty. Clicks are logged with codes "413", "410", "411" and
     * "412" for the four targets.
     */
    public class buttinClickListener implements View.OnClickListener {
        String url = "";
        buttinClickListener()
        {
            try {
                String initalDesc = "Hey! I'm saving a lot of money and earning rewards towards gift cards on Shoply. I challenge you to save more than me! Download here:";
                url = initalDesc+inviteUrl();
            } catch (Exception e) {
                e.printStackTrace();
                new ShoplyBaseException().ShoplyBaseException(e);
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.share_whatsapp:
                    CommonUtils.getObjInstance().shareWhatsApp(url);
                    RegisterActivityManager.getObjInstance().addActivity("413", url);
                    break;
                case R.id.share_mail:
                    CommonUtils.getObjInstance().sendEmailToShare("Join me on Shoply!", "", ActivityMain.getActivityMain(),url);
                    RegisterActivityManager.getObjInstance().addActivity("410", url);
                    break;
                case R.id.share_msg:
                    CommonUtils.getObjInstance().shareMessage(url);
                    RegisterActivityManager.getObjInstance().addActivity("411", url);
                    break;
                // When logged in, shares a banner image with a different caption and the bare
                // invite URL, but logs the stored text. Otherwise it starts login, and nothing is
                // shared on that tap.
                case R.id.share_fb:
                    if(FacebookManager.getObjInstance().isFbLogin()) {
                        String initalDesc = "Can you possibly top the amount of savings I'm getting on Shoply? I challenge you to a shopping dual! LINK";
                        CommonUtils.getObjInstance().shareFb("http://portal.example:55333/NasPath/Image/BannerImage/Invite&Reward_Banner%20image.PNG", initalDesc , inviteUrl());
                        RegisterActivityManager.getObjInstance().addActivity("412", url);
                    }else{
                        FacebookManager.getObjInstance().loginToFb(ActivityMain.getActivityMain());
                    }
                    break;

            }
        }
    }



    /**
     * Builds the invite link from INVITE_REWARD_FOR_URL plus the package name, with query
     * parameters pid, c, af_sub1 and advertising_id, which the Uri builder percent-encodes.
     * af_sub1 carries the profile id only for a Facebook-type profile whose id is not -1. Example:
     * profile id 42 gives af_sub1=42. A null base URL returns "".
     */
    public String  inviteUrl()
            throws NullPointerException{

        String builtUri = "";
        String devieId = "";
        // 0 marks "no profile id", so a profile whose real id is 0 also gets an empty af_sub1.
        long profileId = 0;

        if (DataManager.getObjInstance().getLoggedInUser().getProfileId() != -1
                && DataManager.getObjInstance().getLoggedInUser().getProfileType().equalsIgnoreCase("Facebook")) {
            profileId = DataManager.getObjInstance().getLoggedInUser().getProfileId();
        }


        // The device id stays "" when no user is returned and is sent as advertising_id.
        if(DataManager.getObjInstance().getLoggedInUser()!=null){
            devieId = DataManager.getObjInstance().getLoggedInUser().getDeviceId();
        }

        if (VOShoplyUser.INVITE_REWARD_FOR_URL != null) {
            // The two branches differ only in af_sub1.
            if (profileId != 0) {
                builtUri = Uri.parse(
                        VOShoplyUser.INVITE_REWARD_FOR_URL + ShoplyConstants.PACKAGE_NAME)
                        .buildUpon()
                        .appendQueryParameter("pid", VOShoplyUser.INVITE_REWARD_FOR_MEDIA_SOURCE)
                        .appendQueryParameter("c", VOShoplyUser.INVITE_REWARD_FOR_COMPIGN_NAME)
                        .appendQueryParameter("af_sub1", "" + profileId)
                        .appendQueryParameter("advertising_id", devieId)
                        .build().toString();
            } else {
                builtUri = Uri.parse(
                        VOShoplyUser.INVITE_REWARD_FOR_URL + ShoplyConstants.PACKAGE_NAME)
                        .buildUpon()
                        .appendQueryParameter("pid", VOShoplyUser.INVITE_REWARD_FOR_MEDIA_SOURCE)
                        .appendQueryParameter("c", VOShoplyUser.INVITE_REWARD_FOR_COMPIGN_NAME)
                        .appendQueryParameter("af_sub1", "")
                        .appendQueryParameter("advertising_id", devieId)
                        .build().toString();
            }


        }

        return builtUri;

    }

    /**
     * Callbacks for the OK and cancel buttons of showConfirmDialogMessage.
     */
    public interface DialogController {
        void onClickYes();
        void onClickNo();
    }


    /**
     * Loads a bitmap off the main thread. doInBackground checks memoryCache by URL and downloads
     * and decodes only on a miss. onPostExecute runs on the UI thread, sets the image and shows
     * the current alertDialog. If loading fails or yields no bitmap, nothing is shown.
     */
    public  class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;

        }

        /**
         * Only the first URL passed to execute is used.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap mIcon11 = null;
            try {
                mIcon11 = memoryCache.get(urldisplay);
                if (mIcon11 == null) {
                    InputStream in = new URL(urldisplay).openStream();
                    mIcon11 = BitmapFactory.decodeStream(in);
                    memoryCache.put(urldisplay, mIcon11);
                }

            } catch (Exception e) {
                Log.e("Error", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }


            return mIcon11;
        }

        protected void onPostExecute(Bitmap result) {

            if (result != null && bmImage != null) {
                bmImage.setImageBitmap(result);
                // Shows whatever dialog alertDialog refers to when the download finishes; this is
                // how the giveaway interstitial becomes visible.
                alertDialog.show();
            }
        }
    }

    /**
     * Full-screen giveaway interstitial. It is not shown here; DownloadImageTask shows it once the
     * image has loaded. Touching the claim button dismisses it, logs code "913" with the retailer
     * and giveaway ids, and asks DataManager to claim the gift card. The listener returns false,
     * so the touch event is not consumed.
     */
    public void showGivwaway(VOShoplyGiveaway retailer) {
        try {
            alertDialog = new Dialog(ActivityMain.getActivityMain(), android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            alertDialog.setContentView(R.layout.view_item_giveaway);
            // Final copy so the anonymous touch listener can capture it, since the parameter
            // itself is not final.
            final VOShoplyGiveaway retailers=retailer;
            ImageView imageViewgiveAway = (ImageView) alertDialog.findViewById(R.id.iv_giveaway);
            AbbeyRoadTextView claimCard = (AbbeyRoadTextView) alertDialog.findViewById(R.id.tv_claim_gift_card);
            new  DownloadImageTask(imageViewgiveAway).execute(retailer.getInterstitialImage());
            claimCard.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    alertDialog.dismiss();
                    RegisterActivityManager.getObjInstance().addActivity("913",retailers.getRetailerId(),retailers.getGiveAwayId());
                    DataManager.getObjInstance().claimGiftCard(retailers);
                    return false;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Non-cancelable follow-up dialog that reuses the welcome layout. Its message depends on the
     * user language setting, and it adds two buttons in code: a red "Go to My Cards", which
     * navigates to the gift-cards screen, and a black "Continue", which only closes. Both log code
     * "914" with their button text.
     */
    public void showconfirmDialog(VOShoplyGiveaway retailer) {
        try {
            alertDialog = new Dialog(ActivityMain.getActivityMain());
            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            alertDialog.setContentView(R.layout.welcome_msg);
            alertDialog.getWindow()
                    .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertDialog.setCancelable(false);
            AvenirTextView popupTitle = (AvenirTextView) alertDialog.findViewById(R.id.tv_popup_title);
            popupTitle.setVisibility(View.GONE);
            AvenirTextView popupMessage = (AvenirTextView) alertDialog.findViewById(R.id.tv_popup_message);
            int language = ApplicationShoply.getUserLanguage();
            // Language 1 or -1 selects getAngelMessage; any other value, for example 2, selects
            // getDevilMessage.
            final boolean isAngelLanguage = language == 1 || language == -1 ? true : false;

            if (isAngelLanguage) {
                popupMessage.setText(retailer.getAngelMessage());
            } else {
                popupMessage.setText(retailer.getDevilMessage());
            }

            LinearLayout Linear = (LinearLayout) alertDialog.findViewById(R.id.ll_wl_msg);
            int padding = (int) context.getResources().getDimension(R.dimen.paddingM1);
            int padding_top_bottom = (int) context.getResources().getDimension(R.dimen.paddingM2);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            final  AbbeyRoadTextView cardsPage = new AbbeyRoadTextView(context);
            final AbbeyRoadTextView detail = new AbbeyRoadTextView(context);

            cardsPage.setId(0);
            cardsPage.setText("Go to My Cards");
            cardsPage.setTextColor(context.getResources().getColor(R.color.theme_white));
            cardsPage.setBackgroundColor(context.getResources().getColor(R.color.theme_red));
            cardsPage.setGravity(Gravity.CENTER);
            cardsPage.setPadding(padding, padding_top_bottom, padding, padding_top_bottom);
            cardsPage.setTypeface(null, Typeface.BOLD);


            detail.setText("Continue");
            detail.setTextColor(context.getResources().getColor(R.color.theme_white));
            detail.setBackgroundColor(context.getResources().getColor(R.color.popup_black));
            detail.setGravity(Gravity.CENTER);
            detail.setPadding(padding, padding_top_bottom, padding, padding_top_bottom);
            detail.setTypeface(null, Typeface.BOLD);

            Linear.addView(cardsPage, params);
            Linear.addView(detail, params);
            cardsPage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavigationManager.getObjInstance().navigateToMyCards("FragmentScreenGiftCards");
                    RegisterActivityManager.getObjInstance().addActivity("914",cardsPage.getText().toString());
                    alertDialog.dismiss();
                }
            });

            detail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RegisterActivityManager.getObjInstance().addActivity("914",detail.getText().toString());
                    alertDialog.dismiss();
                }
            });

            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared by all welcome buttons: it runs setButtonAction with the view's tag and the captured
     * value1, then logs code "908" with msgID, the view id, the button text and the action. The
     * view must be a TextView with a non-null tag, which welcomeMessageButton guarantees. Inside
     * this class the name shadows View.OnClickListener, so the anonymous listeners in this file
     * spell out View.OnClickListener.
     */
    public class OnClickListener implements View.OnClickListener {
        String value;
        OnClickListener(String value) {

            this.value=value;

        }

        @Override
        public void onClick(View v) {
            // The action runs first and may already have dismissed the dialog; the logging below
            // still works because the view keeps its text, id and tag.
            setButtonAction(v.getTag().toString(),value);
            TextView b = (TextView) v;
            RegisterActivityManager.getObjInstance().addActivity("908", msgID,""+v.getId(),b.getText().toString(),v.getTag().toString());

        }
    }


    /**
     * Type of the controller taken by showWelcomeDialogMessage: the yes/no callbacks plus an
     * earn-rewards hook.
     */
    public interface DialogButtonController {
        void onClickYes();
        void onClickNo();
        void onClickEarnRewards();
    }




}
