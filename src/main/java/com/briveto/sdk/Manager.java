/*
 * Gives each manager the SwirlService it runs in and shortcuts to that service's Platform, for
 * options, delegates, file store, looper and background state. Subclasses define start() and
 * stop().
 */
package com.briveto.sdk;

import android.content.Context;
import android.os.Looper;

/**
 * Base class for all managers.
 */
public abstract class Manager {
    protected SwirlService mService;

    protected Manager(SwirlService service) {
        mService = service;
    }

    protected Context getContext() {
        // The service itself serves as the Context.
        return mService;
    }
    protected Platform getPlatform() {
        return mService.getPlatform();
    }

    protected Options getOptions() {
        return getPlatform().getOptions();
    }

    protected Delegates getDelegates() {
        return getPlatform().getDelegates();
    }

    protected FileStore getFileStore() {
        return getPlatform().getFileStore();
    }

    protected boolean isBackground() {
        return getPlatform().isBackground();
    }

    protected Looper getLooper() {
        return getPlatform().getLooper();
    }

    protected SwirlDelegate getSwirlDelegate() {
        // Unlike the other getters, this one reads the delegate from the Swirl singleton rather
        // than from the platform.
        return Swirl.getInstance().getDelegate();
    }

    protected abstract Manager start();
    protected abstract void stop(boolean waitForStop);

}
