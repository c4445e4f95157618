// Stand-in for Google Play Services' com.google.android.gms.gcm.GoogleCloudMessaging: registration
// for push messages. The token is derived from the app's package name and the sender ids, and it
// is delivered to the app the way the real service does it: a REGISTRATION intent with extra
// "registration_id", addressed to the app's package.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class GoogleCloudMessaging {
    private static final String TAG = "GoogleCloudMessaging";
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String EXTRA_REGISTRATION_ID = "registration_id";

    private static GoogleCloudMessaging instance;

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GoogleCloudMessaging(context.getApplicationContext());
        }
        return instance;
    }

    /** Blocking in the real library, so callers run it off the main thread. */
    public String register(String... senderIds) throws IOException {
        String packageName = context.getPackageName();
        StringBuilder input = new StringBuilder(packageName);
        for (String senderId : senderIds) {
            input.append(':').append(senderId);
        }
        String token;
        // Nothing goes over the network: the token is the SHA-256 hex of "package:sender…", so the
        // same inputs always give the same 64-character token.
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(input.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            token = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }

        Intent registration = new Intent(ACTION_REGISTRATION);
        registration.setPackage(packageName);
        registration.putExtra(EXTRA_REGISTRATION_ID, token);
        context.startService(registration);
        Log.v(TAG, "registered " + packageName + " for " + senderIds.length + " sender id(s)");
        return token;
    }
}
