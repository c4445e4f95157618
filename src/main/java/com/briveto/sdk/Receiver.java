/*
 * Forwards every broadcast it receives to the SDK's service class, and lets SDK code switch this
 * receiver component on, off, or back to its manifest default at run time. The forwarded intent is
 * a started-service intent carrying the same action and extras. updateEnabledSetting first asks
 * getManifestComponentEnabled for the state the manifest declares. It then maps the package
 * manager's current setting onto a boolean, and writes a new setting only when the effective state
 * would change or when a reset to the default is requested.
 */
package com.briveto.sdk;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

public class Receiver extends BroadcastReceiver {
    public static final String TAG = "Receiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The incoming action and extras are copied over so the service can tell which broadcast
        // arrived; the receiver does no other work itself.
        Intent serviceIntent = new Intent(context, Swirl.SERVICE_CLASS);
        serviceIntent.setAction(intent.getAction());
        serviceIntent.putExtras(intent);
        context.startService(serviceIntent);
    }

    /**
     * Returns the manifest's enabled flag, false if the package manager cannot find the receiver,
     * or null when re-writing the default state throws IllegalArgumentException.
     */
    private static Boolean getManifestComponentEnabled(PackageManager pm, ComponentName cn) {

        boolean manifestDefault = false;

        try {
            ActivityInfo ai = pm.getReceiverInfo(cn, 0);
            manifestDefault = ai.enabled;
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            // this *can't* happen...
        }

        Boolean result = manifestDefault;
        // Only a component that is still at the default state is probed with a write of that same
        // state, so the probe does not change its effective setting.
        if (pm.getComponentEnabledSetting(cn) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            // explicitly set enabled to matc manifest...
            try {
                pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
            } catch(IllegalArgumentException illegal) {
                // presume that means it can't be changed...
                result = null;
            }
        }
        return result;
    }

    /**
     * A null enabled means go back to the manifest default. The method returns true only when a
     * new setting was written. For example, a current setting of ENABLED with enabled false writes
     * DISABLED and returns true. A default setting with the manifest saying true and enabled true
     * writes nothing and returns false.
     */
    protected static boolean updateEnabledSetting(Context appContext, Boolean enabled) {

        boolean updated = false;
        if (appContext != null) {
            PackageManager pm = appContext.getPackageManager();
            if (pm != null) {
                try {
                    ComponentName cn = new ComponentName(appContext, com.briveto.sdk.Receiver.class);
                    Boolean manifestDefault = getManifestComponentEnabled(pm, cn);
                    if (manifestDefault == null) {
                        Logger.e(TAG, "not found in app manifest");
                    } else {
                        boolean current = manifestDefault;
                        int setting = pm.getComponentEnabledSetting(cn);
                        switch (setting) {
                            case PackageManager.COMPONENT_ENABLED_STATE_ENABLED: current = true; break;
                            case PackageManager.COMPONENT_ENABLED_STATE_DISABLED: current = false; break;
                            default:
                                // unspecified. if that's what they want, just leave as is
                                if (enabled == null) {
                                    return updated;
                                }
                                break;
                        }

                        if (enabled == null) {
                            pm.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
                            Logger.d(TAG, "clearing to manifest default: " + manifestDefault);
                            updated = true;
                        } else if (enabled.booleanValue() != current) {
                            pm.setComponentEnabledSetting(cn, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                            Logger.d(TAG, "setting to %s", enabled ? "enabled" : "disabled");
                            updated = true;
                        }
                    }
                } catch (Exception error) {
                    Logger.e(TAG, "update exception: " + error);
                }
            }
        }

        return updated;
    }
}
