package com.renraro.shoplys;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Environment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ApplicationShoply as Robolectric hosts it (robolectric.properties names it). Robolectric only records
 * started and bound services; here, as on a device, the app's own services are created when first
 * started or bound, a bound connection gets the service's binder, and started intents reach
 * onStartCommand when {@link #deliverStartedServices()} runs (App does that while the looper runs).
 */
public class HostedApplicationShoply extends ApplicationShoply {

    /**
     * One controller per service class, created on first start or bind and kept, so later binds
     * and starts reach the same service instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Shared by every service, so the first intent delivered gets start id 1 and each later one
     * the next number.
     */
    private int startId;
    /** The activities now resumed, in the order they came up. */
    public final List<Activity> resumed = new ArrayList<>();

    @Override
    public void onCreate() {
        // Frames come as on a device, one every 16 ms of the looper's clock, rather than at once:
        // a screen that asks for a new layout in every frame (Tap to begin) then keeps drawing
        // instead of never letting the looper go idle.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        // As on a device, the external storage is mounted (Robolectric's default is "removed").
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A new process has no uncaught-exception handler of the app's yet (the JVM's is shared by
        // every test's sandbox).
        Thread.setDefaultUncaughtExceptionHandler(null);
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { resumed.add(activity); }
            @Override public void onActivityPaused(Activity activity) { resumed.remove(activity); }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        super.onCreate();
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName component = resolve(intent);
        // The binder is registered only when this host has not yet created the service. It must be
        // registered before super.bindService, which hands the registered binder to the
        // connection.
        if (component != null && !services.containsKey(component.getClassName())) {
            Service service = controller(component, intent).get();
            shadowOf(this).setComponentNameAndServiceForBindService(component, service.onBind(intent));
        }
        return super.bindService(intent, connection, flags);
    }

    /** Hands each intent started since the last call to its service, as Android would. */
    public void deliverStartedServices() {
        Intent intent;
        // Drains the queue. A service that starts another one during onStartCommand adds to the
        // queue, and that intent is delivered in this same loop.
        while ((intent = shadowOf(this).getNextStartedService()) != null) {
            ComponentName component = resolve(intent);
            // An intent that matches no service has already been taken off the queue and is
            // dropped.
            if (component != null) {
                controller(component, intent).withIntent(intent).startCommand(0, ++startId);
            }
        }
    }

    private ComponentName resolve(Intent intent) {
        if (intent.getComponent() != null) {
            return intent.getComponent();
        }
        // An implicit intent goes to whatever service the package manager picks. If none matches,
        // the result is null.
        ResolveInfo info = getPackageManager().resolveService(intent, 0);
        return info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controller(ComponentName component, Intent intent) {
        ServiceController<? extends Service> controller = services.get(component.getClassName());
        if (controller == null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(component.getClassName());
                // create() runs the service's onCreate once, here, before any bind or start
                // reaches it.
                controller = Robolectric.buildService(type, intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(component.getClassName(), controller);
        }
        return controller;
    }
}
