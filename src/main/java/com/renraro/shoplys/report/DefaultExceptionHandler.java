package com.renraro.shoplys.report;

import android.util.Log;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Writes each uncaught exception's stack trace to a "<time>.stacktrace" file in
 * ExceptionHandler.FILES_PATH, where ExceptionHandler finds and mails it on a later start, then
 * hands the exception on to the handler that was installed before.
 */
public class DefaultExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * May be null, in which case the exception stops here once the file is written.
     */
    private final Thread.UncaughtExceptionHandler previousHandler;

    public DefaultExceptionHandler(Thread.UncaughtExceptionHandler previousHandler) {
        this.previousHandler = previousHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter stackTrace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stackTrace));

        // One file per millisecond; ExceptionHandler finds the files by the ".stacktrace" suffix.
        String fileName = ExceptionHandler.FILES_PATH + "/" + System.currentTimeMillis() + ".stacktrace";
        try {
            FileWriter writer = new FileWriter(fileName);
            try {
                writer.write("app : " + ExceptionHandler.APP_PACKAGE + " " + ExceptionHandler.APP_VERSION + "\n");
                writer.write("thread : " + thread.getName() + "\n");
                writer.write(stackTrace.toString());
            } finally {
                writer.close();
            }
        } catch (Exception e) {
            Log.e(ExceptionHandler.TAG, "Cannot write " + fileName, e);
        }

        // The previous handler runs after the file is closed, so the trace is on disk before that
        // handler, which on Android normally ends the process.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
