package com.briveto.sdk;

import android.app.Activity;
import android.app.Notification;
import android.location.Location;

import java.util.List;
import java.util.Map;

/**
 * Base class for receiving Swirl callbacks. Override the methods of interest;
 * the defaults do nothing.
 */
public class SwirlDelegate
{
    public void onConnected () { }
    public void onDisconnected () { }

    // Events from the user...
    public void onStart () { }
    public void onLogin () { }
    public void onFailLogin () { }
    public void onChangeOptions () { }

    // Events from the system...
    public void onForeground () { }
    public void onBackground () { }
    /**
     * Reports only whether the network is now reachable; the proxy passes the connected flag of
     * the connectivity event.
     */
    public void onChangeNetworkReachability (boolean networkAvailable) { }
    public void onChangeLocation (Location location) { }

    // Events from Swirl...
    public void onEnterRegions (List<Region> entered, List<Region> inside) { }
    public void onExitRegions (List<Region> exited, List<Region> inside) { }

    public void onEnterBeacon (Beacon beacon) { }
    public void onExitBeacon (Beacon beacon) { }
    public void onPingBeacon (Beacon beacon) { }

    /**
     * The when value is a time in seconds as a double, carried unchanged from the event's time
     * field.
     */
    public void onEnterPlacement (Placement placement, double when) {}
    public void onExitPlacement (Placement placement, double when) {}
    public void onPingPlacement (Placement placement, double when) {}

    public void onEnterLocation (Placement location, double when) {}
    public void onExitLocation (Placement location, double when) {}

    /**
     * Returning false is meant to suppress the notification; the default always allows it.
     */
    public boolean shouldShowNotification (Notification spec) { return true; }
    public void onReceiveContent (List<String> tags) { }

    /**
     * The default always returns true, so the minimized view is shown unless a subclass declines.
     */
    public boolean shouldShowMinimizedView (Placement placement, Activity parent, Map<String, Object> attributes) { return true; }

    public void shouldHideMinimizedView () { }

    /**
     * Bridge callback hook.
     *
     * @param parameters the values passed to the callback
     * @return the response, or null for none
     */
    public org.json.JSONObject onBridgeCallback(org.json.JSONObject parameters) {
        /* NOP */
        return null;
    }
}
