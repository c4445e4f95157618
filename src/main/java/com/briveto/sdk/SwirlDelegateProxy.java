/*
 * Turns bus events into delegate calls. Each method tagged @Delegates.Subscribe takes one event
 * object, pulls out the fields the matching SwirlDelegate method needs (a connectivity flag, a
 * location, region lists, a beacon, a placement with its time, or content tags) and calls that
 * method on the delegate given at construction. A null delegate turns every method into a no-op,
 * so the proxy can stay subscribed with nothing to notify. onConnected and onDisconnected carry no
 * annotation and take no event, so they run only when something calls them directly. No method
 * here calls the delegate's decision hooks, such as shouldShowNotification or onBridgeCallback.
 */
package com.briveto.sdk;

/**
 * Receives events published through {@link Delegates} and forwards them to the
 * {@link SwirlDelegate} held by the {@link Swirl} singleton, if one is set.
 */
@SuppressWarnings("unused")
public class SwirlDelegateProxy
{
    /**
     * Set only by the constructor, with no setter, so a different delegate needs a new proxy. May
     * be null.
     */
    private SwirlDelegate mDelegate;

    public SwirlDelegateProxy(SwirlDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Gives subclasses the wrapped delegate, which is null when none was supplied.
     */
    protected SwirlDelegate getDelegate() {
        return mDelegate;
    }

    public void onConnected () {
        if(mDelegate != null) {
            mDelegate.onConnected();
        }
    }

    public void onDisconnected () {
        if(mDelegate != null) {
            mDelegate.onDisconnected();
        }
    }

    /**
     * The event object itself is not passed on; the delegate only learns that a start happened.
     */
    @Delegates.Subscribe
    public void onStart (Platform.Events.StartEvent event) {
        if(mDelegate != null) {
            mDelegate.onStart();
        }
    }

    @Delegates.Subscribe
    public void onLogin (Platform.Events.LoginEvent event) {
        if(mDelegate != null) {
            mDelegate.onLogin();
        }
    }

    @Delegates.Subscribe
    public void onFailLogin (Platform.Events.LoginFailedEvent event) {
        if(mDelegate != null) {
            mDelegate.onFailLogin();
        }
    }

    @Delegates.Subscribe
    public void onChangeOptions (Platform.Events.OptionsChangeEvent event) {
        if(mDelegate != null) {
            mDelegate.onChangeOptions();
        }
    }

    @Delegates.Subscribe
    public void onForeground (Platform.Events.EnterForegroundEvent event) {
        if(mDelegate != null) {
            mDelegate.onForeground();
        }
    }

    @Delegates.Subscribe
    public void onBackground (Platform.Events.EnterBackgroundEvent event) {
        if(mDelegate != null) {
            mDelegate.onBackground();
        }
    }

    /**
     * Only the event's boolean connected field goes to the delegate, as its networkAvailable
     * argument.
     */
    @Delegates.Subscribe
    public void onChangeNetworkReachability (Platform.Events.ConnectivityChangeEvent event) {
        if(mDelegate != null) {
            mDelegate.onChangeNetworkReachability(event.connected);
        }
    }

    @Delegates.Subscribe
    public void onChangeLocation (Platform.Events.LocationChangeEvent event) {
        if(mDelegate != null) {
            mDelegate.onChangeLocation(event.location);
        }
    }

    /**
     * Both lists are handed over as the same references the event holds, so a delegate that
     * changes them changes the event's lists.
     */
    @Delegates.Subscribe
    public void onEnterRegions (RegionManager.Events.EnterRegionEvent event) {
        if(mDelegate != null) {
            mDelegate.onEnterRegions(event.entered, event.inside);
        }
    }

    @Delegates.Subscribe
    public void onExitRegions (RegionManager.Events.ExitRegionEvent event) {
        if(mDelegate != null) {
            mDelegate.onExitRegions(event.exited, event.inside);
        }
    }

    @Delegates.Subscribe
    public void onEnterBeacon (BeaconManager.Events.EnterBeaconEvent event) {
        if(mDelegate != null) {
            mDelegate.onEnterBeacon(event.beacon);
        }
    }

    @Delegates.Subscribe
    public void onExitBeacon (BeaconManager.Events.ExitBeaconEvent event) {
        if(mDelegate != null) {
            mDelegate.onExitBeacon(event.beacon);
        }
    }

    @Delegates.Subscribe
    public void onPingBeacon (BeaconManager.Events.PingBeaconEvent event) {
        if(mDelegate != null) {
            mDelegate.onPingBeacon(event.beacon);
        }
    }

    /**
     * event.time becomes the delegate's when argument unchanged, and the same field feeds every
     * placement and location callback below.
     */
    @Delegates.Subscribe
    public void onEnterPlacement (BeaconManager.Events.EnterPlacementEvent event) {
        if(mDelegate != null) {
            mDelegate.onEnterPlacement(event.placement, event.time);
        }
    }

    @Delegates.Subscribe
    public void onExitPlacement (BeaconManager.Events.ExitPlacementEvent event) {
        if(mDelegate != null) {
            mDelegate.onExitPlacement(event.placement, event.time);
        }
    }

    @Delegates.Subscribe
    public void onPingPlacement (BeaconManager.Events.PingPlacementEvent event) {
        if(mDelegate != null) {
            mDelegate.onPingPlacement(event.placement, event.time);
        }
    }

    /**
     * Location events also carry a Placement, which the delegate's onEnterLocation receives as its
     * location argument.
     */
    @Delegates.Subscribe
    public void onEnterLocation (BeaconManager.Events.EnterLocationEvent event) {
        if(mDelegate != null) {
            mDelegate.onEnterLocation(event.placement, event.time);
        }
    }

    @Delegates.Subscribe
    public void onExitLocation (BeaconManager.Events.ExitLocationEvent event) {
        if(mDelegate != null) {
            mDelegate.onExitLocation(event.placement, event.time);
        }
    }

    /**
     * event.content is the list the delegate receives as tags.
     */
    @Delegates.Subscribe
    public void onReceiveContent (ContentManager.Events.ContentReceivedEvent event) {
        if(mDelegate != null) {
            mDelegate.onReceiveContent(event.content);
        }
    }
}
