/*
 * Runs a repeating countdown: a background AsyncTask sleeps one second and publishes progress in
 * an endless loop. Each progress update runs on the main thread and lowers a remaining-seconds
 * counter. When the counter reaches zero it is reloaded with the period and the delegate's
 * handleMsg is called. setDelegate sets the period and should come before start, which loads the
 * counter and runs the task; resetCountDown restarts the current period and stop cancels the task.
 */
package com.renraro.shoplys.utils;

import android.os.AsyncTask;

import com.renraro.shoplys.utils.listeners.IntervalObjectDelegate;

public class IntervalObject {

    private final int ONE_SECOND = 1 * 1000;
    private IntervalObjectDelegate delegate;

    private int numSecond;
    private int remainSecond;
    private boolean isStop;

    /**
     * Built once in the constructor, and an AsyncTask can be executed at most once, so each
     * instance supports a single start.
     */
    private AsyncTask<Void, Void, Void> asynTask;

    public IntervalObject() {
        init();
    }

    private void init() {
        asynTask = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Ticks once per second until the task is cancelled (cancel interrupts the sleep)
                    while (true) {
                        Thread.sleep(ONE_SECOND);
                        publishProgress();
                    }
                } catch (InterruptedException t) {
                    new ShoplyBaseException().ShoplyBaseException(t);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Void... values) {
                updateRemainSecond();
            }
        };
    }

    public void updateRemainSecond() {
        remainSecond--;

        // With a period of 5, the fifth tick reaches 0, fires the delegate and reloads 5; a period
        // of 0 or less fires on every tick.
        if (remainSecond <= 0) {
            remainSecond = numSecond;
            if (delegate != null)
                delegate.handleMsg();
        }
    }

    public void setDelegate(IntervalObjectDelegate delegate, int second) {
        this.numSecond = second;
        this.delegate = delegate;
    }

    public void start() {
        remainSecond = numSecond;
        asynTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void stop() {
        asynTask.cancel(true);
    }

    public void resetCountDown() {
        remainSecond = numSecond;
    }
}
