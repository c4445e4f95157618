/*
 * A single shared instance that, on each startTimers call, schedules one run of a task ten seconds
 * later on a five-thread pool. The task increments a counter and posts a long Toast showing it to
 * the main thread. The Toast uses whatever context giveContext last stored when the task runs, so
 * giveContext should come first. stopTimer cancels only the most recently scheduled run.
 */
package com.renraro.shoplys.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Timers {


    private Context _context;
    /**
     * volatile together with the locked second null check makes other threads see a fully built
     * instance.
     */
    private static volatile Timers _timers;
    private int count = 0;
    private ScheduledFuture<?> futureTask;
    private final ScheduledExecutorService scheduledExecutorService;


    private Timers() {
        scheduledExecutorService = Executors.newScheduledThreadPool(5);
    }

    public static Timers getInstance(){

        if (_timers == null){
            synchronized (Timers.class){
                if (_timers == null){
                    _timers = new Timers();
                }
            }
        }

        return _timers;
    }

    public void giveContext(Context mContext){
        this._context = mContext;
    }

    private final Runnable myTask = new Runnable() {
        @Override
        public void run() {
            // Post-increment: the first message ends in 0, the next in 1, and so on; the counter
            // is updated on a pool thread.
            final String message = "your message has been sent, the message(s) sent are:-"+count++;
            // Toasts need a looper thread, so show it on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(_context, message, Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    /**
     * cancel(true) interrupts the task if it is already running. Only the latest future is kept,
     * so after two startTimers calls this cancels just the second.
     */
    public void stopTimer(){
        if ( futureTask != null)
            futureTask.cancel(true);
    }

    public void startTimers(){
        // Runs once, not repeatedly; each call replaces futureTask with the new schedule.
        futureTask = scheduledExecutorService.schedule(myTask, 10, TimeUnit.SECONDS);
    }
}
