package com.renraro.shoplys.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.widget.WebDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.activities.ActivityMain;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton with small shared helpers: assets, barcodes, the soft keyboard and sharing intents.
 */
public class CommonUtils {

    private static final String TAG = "CommonUtils";
    private static final String GEOFENCE_LOG_TAG = "GeofenceLog";
    private static final String WHATSAPP_PACKAGE = "com.whatsapp";

    private static CommonUtils objInstance;
    private Context context;

    private CommonUtils() {
        // Holds the application context, not an activity, so this singleton can outlive any
        // screen.
        context = ApplicationShoply.getShoplyContext();
    }

    public static CommonUtils getObjInstance() {
        if (objInstance == null)
            objInstance = new CommonUtils();

        return objInstance;
    }

    /**
     * Geofence debug lines go to logcat under the tag "GeofenceLog".
     */
    public void appendGeofenceLog(String message) {
        Log.d(GEOFENCE_LOG_TAG, message);
    }

    /**
     * Reads a UTF-8 JSON object from the app's assets.
     */
    public JSONObject loadJsonObjectFromAssets(String fileName) throws IOException, JSONException {
        InputStream in = context.getAssets().open(fileName);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The whole file is gathered as bytes and decoded once at the end, so a multi-byte
            // UTF-8 character split across two reads still decodes correctly.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new JSONObject(out.toString("UTF-8"));
        } finally {
            // The stream is closed even when reading or JSON parsing throws.
            in.close();
        }
    }

    /**
     * Maps a scanner symbology name ("CODE128", "EAN13", "UPC12", "UPCE", "PDF417", "QR", ...;
     * case, spaces, '-' and '_' are ignored) to the zxing format. Unknown names, null, and formats
     * zxing cannot draw fall back to CODE_128.
     */
    public BarcodeFormat convertBarcodeToCorrectString(String symbology) {
        if (symbology == null)
            return BarcodeFormat.CODE_128;
        // For example, "Code-128" and "code_128" both become "CODE128", and " ean 13 " becomes
        // "EAN13".
        String name = symbology.toUpperCase().replaceAll("[^A-Z0-9]", "");

        // These aliases do not match any enum name once its underscores are removed ("UPCA",
        // "QRCODE", "ITF"), so they are mapped here.
        if (name.equals("UPC12"))
            return BarcodeFormat.UPC_A;
        if (name.equals("QR"))
            return BarcodeFormat.QR_CODE;
        if (name.equals("ITF14"))
            return BarcodeFormat.ITF;

        for (BarcodeFormat format : BarcodeFormat.values()) {
            // Enum names are compared without underscores: CODE_128 gives "CODE128", UPC_E gives
            // "UPCE", PDF_417 gives "PDF417".
            if (format.name().replace("_", "").equals(name)) {
                switch (format) {
                    case MAXICODE:
                    case RSS_14:
                    case RSS_EXPANDED:
                    case UPC_EAN_EXTENSION:
                        return BarcodeFormat.CODE_128;
                    default:
                        return format;
                }
            }
        }
        return BarcodeFormat.CODE_128;
    }

    /**
     * Draws the contents as a black-on-white barcode of at least the given size (zxing may widen
     * it to fit). Returns null for null contents; contents the format cannot hold throw.
     */
    public Bitmap encodeScannedBarcodeAsBitmap(String contents, BarcodeFormat format, int width, int height) throws WriterException {
        if (contents == null)
            return null;

        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height);
        int matrixWidth = matrix.getWidth();
        int matrixHeight = matrix.getHeight();
        // One int per module, row after row; for example, a 300 × 100 matrix needs 30000 ints.
        int[] pixels = new int[matrixWidth * matrixHeight];
        for (int y = 0; y < matrixHeight; y++) {
            int offset = y * matrixWidth;
            for (int x = 0; x < matrixWidth; x++) {
                // Opaque black for a set module and opaque white otherwise; both have full alpha,
                // so the bitmap has no transparent pixels.
                pixels[offset + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(matrixWidth, matrixHeight, Bitmap.Config.ARGB_8888);
        // The stride equals matrixWidth because the pixels array is packed row by row with no
        // padding.
        bitmap.setPixels(pixels, 0, matrixWidth, 0, 0, matrixWidth, matrixHeight);
        return bitmap;
    }

    /**
     * Upper-cases the first letter of every word and lower-cases the rest, keeping the spacing.
     */
    public String convertTextToTitleCase(String text) {
        if (text == null)
            return null;
        StringBuilder result = new StringBuilder(text.length());
        // Starts true so the first character is upper-cased; for example, "hello  wORLD" becomes
        // "Hello  World".
        boolean startOfWord = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only whitespace starts a new word, so "o'neil-SMITH" becomes "O'neil-smith".
            if (Character.isWhitespace(c)) {
                startOfWord = true;
                result.append(c);
            } else {
                result.append(startOfWord ? Character.toUpperCase(c) : Character.toLowerCase(c));
                startOfWord = false;
            }
        }
        return result.toString();
    }

    public void hideSoftKeyboard(View view) {
        if (view == null)
            return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Hides the keyboard for the view that has the focus in ActivityMain.
     */
    public void hideSoftKeyboard() {
        Activity activity = ActivityMain.getActivityMain();
        if (activity == null)
            return;
        View view = activity.getCurrentFocus();
        if (view == null)
            view = activity.getWindow().getDecorView();
        hideSoftKeyboard(view);
    }

    /**
     * Shows the keyboard for the view that has the focus in ActivityMain; callers request focus
     * on their field first.
     */
    public void showSoftKeyboard() {
        Activity activity = ActivityMain.getActivityMain();
        if (activity == null)
            return;
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        if (view != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
        } else {
            // With no focused view there is no target for showSoftInput, so the keyboard is
            // toggled instead.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    public boolean isWhatappInstall() {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed.
            context.getPackageManager().getPackageInfo(WHATSAPP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Sends the text to WhatsApp. Returns false when WhatsApp is not installed or cannot take it.
     */
    public boolean shareWhatsApp(String text) {
        if (!isWhatappInstall())
            return false;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        // Setting the package sends the intent straight to WhatsApp with no chooser; if it has no
        // activity for ACTION_SEND, startIntent returns false.
        intent.setPackage(WHATSAPP_PACKAGE);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return startIntent(ActivityMain.getActivityMain(), intent);
    }

    /**
     * Opens the SMS composer with the text.
     */
    public void shareMessage(String text) {
        // "smsto:" with no number opens the composer with the recipient left empty; messaging apps
        // read the text from "sms_body".
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));
        intent.putExtra("sms_body", text);
        startIntent(ActivityMain.getActivityMain(), intent);
    }

    /**
     * Opens an e-mail composer addressed to "to" (may be empty) with the subject and body.
     */
    public static void sendEmailToShare(String subject, String to, Activity activity, String body) {
        // ACTION_SENDTO with a mailto uri limits the choice to e-mail apps; a null "to" becomes an
        // empty address.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to == null ? "" : to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        startIntent(activity, intent);
    }

    /**
     * Opens an e-mail composer addressed to support with the subject.
     */
    public static void sendEmailToUs(String subject, String to, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", to == null ? "" : to, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startIntent(activity, intent);
    }

    /**
     * Opens the Facebook feed dialog with the picture, description and link; the caller checks
     * the login first. A failure other than a cancel shows message 6.
     */
    public void shareFb(String pictureUrl, String description, String link) {
        Bundle params = new Bundle();
        // Only the values given are put, so a missing picture, description or link is left out of
        // the dialog.
        if (pictureUrl != null)
            params.putString("picture", pictureUrl);
        if (description != null)
            params.putString("description", description);
        if (link != null)
            params.putString("link", link);

        try {
            WebDialog feedDialog = new WebDialog.FeedDialogBuilder(ActivityMain.getActivityMain(),
                    Session.getActiveSession(), params)
                    .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                        @Override
                        public void onComplete(Bundle values, FacebookException error) {
                            // A cancel by the user is not treated as a failure and shows nothing.
                            if (error != null && !(error instanceof FacebookOperationCanceledException)) {
                                InAppMessageManager.getObjInstance().showToastMessage(
                                        LanguageExperienceManager.getObjInstance().getMsgByType(6));
                            }
                        }
                    })
                    .build();
            feedDialog.show();
        } catch (Exception e) {
            InAppMessageManager.getObjInstance().showToastMessage(
                    LanguageExperienceManager.getObjInstance().getMsgByType(6));
            new ShoplyBaseException().ShoplyBaseException(e);
        }
    }

    /**
     * Starts the intent from the activity, or from the application context in a new task when
     * there is none. Returns false when no app can handle it.
     */
    private static boolean startIntent(Activity activity, Intent intent) {
        try {
            if (activity != null) {
                activity.startActivity(intent);
            } else {
                // An activity started from a non-activity context must carry
                // FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ApplicationShoply.getShoplyContext().startActivity(intent);
            }
            return true;
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity for " + intent);
            return false;
        }
    }
}
