/*
 * Broadcast receiver whose onReceive body is empty, so every delivered intent is ignored.
 */
package com.renraro.shoplys.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppFlyerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
