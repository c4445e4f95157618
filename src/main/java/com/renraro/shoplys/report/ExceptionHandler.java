/*
 * Collects app and device details, installs a chaining default uncaught-exception handler, and
 * mails saved crash traces. register must run first, because it fills the static fields that
 * searchForStackTraces and the report text rely on. Crash files ending in .stacktrace are listed
 * from FILES_PATH and cached. submitStackTraces sends the first one, and resetFileList then
 * deletes it and clears the cache so the next search lists the directory again.
 */
package com.renraro.shoplys.report;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ShoplyBaseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ExceptionHandler {

    public static String TAG = "com.scb.dash.android.utils.ExceptionsHandler";
    public static String APP_VERSION = "";
    public static String APP_PACKAGE = "";
    public static String FILES_PATH = "";

    public static String PHONE_MODEL = "";
    public static String PHONE_BRAND = "";
    public static String ANDROID_VERSION = "";
    public static String ANDROID_CODENAME = "";
    private static String[] stackTraceFileList = null;

    private static Context CONTEXT = null;

    public static boolean register(Context context) {
        boolean hasStackTraces = false;
        CONTEXT = context;

        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);

            APP_VERSION = pi.versionName;
            APP_PACKAGE = pi.packageName;

            // FILES_PATH is set only when external storage is mounted; otherwise it stays empty
            // and the crash directory becomes "/".
            if (Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED)) {
                // getExternalFilesDir can return null. The resulting NullPointerException lands in
                // the catch below, leaving FILES_PATH and the Build fields after it unset.
                FILES_PATH = context.getExternalFilesDir(null).getAbsolutePath();
            }

            PHONE_MODEL = Build.MODEL;
            PHONE_BRAND = Build.BRAND;
            ANDROID_VERSION = Build.VERSION.RELEASE;
            ANDROID_CODENAME = Build.VERSION.CODENAME;
        } catch (PackageManager.NameNotFoundException e) {
            new ShoplyBaseException().ShoplyBaseException(e);
        } catch (NullPointerException e) {
            new ShoplyBaseException().ShoplyBaseException(e);
        }catch( Exception e){
            new ShoplyBaseException().ShoplyBaseException(e);
        }

        Log.d(TAG, "APP_VERSION: " + APP_VERSION);
        Log.d(TAG, "APP_PACKAGE: " + APP_PACKAGE);
        Log.d(TAG, "FILES_PATH: " + FILES_PATH);

        // the directory listing is null when it cannot be read
        String[] stackTraces = searchForStackTraces();
        // A null or empty listing reports that no saved traces exist.
        if (stackTraces != null && stackTraces.length > 0) {
            hasStackTraces = true;
        }

        // The handler is installed on a separate thread, so it may not be in place yet when
        // register returns.
        new Thread() {
            @Override
            public void run() {
                Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();

                if (currentHandler != null) {
                    Log.d(TAG, "current handler class=" + currentHandler.getClass().getName());
                }


                // Skipping an existing DefaultExceptionHandler keeps repeated register calls from
                // wrapping it again; the previous handler, possibly null, is handed to the new
                // one.
                if (!(currentHandler instanceof DefaultExceptionHandler)) {
                    Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(currentHandler));
                }

            }
        }.start();

        return hasStackTraces;
    }

    public static String[] searchForStackTraces() {
        // Returns the cached listing once one exists. A null result from dir.list is not cached,
        // so later calls read the directory again.
        if (stackTraceFileList != null) {
            return stackTraceFileList;
        }

        File dir = new File(FILES_PATH + "/");
        // mkdir creates only the final directory level, and its result is ignored.
        dir.mkdir();

        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".stacktrace");
            }
        };

        stackTraceFileList = dir.list(filter);
        return stackTraceFileList;
    }

    public static void submitStackTraces() {

        try {
            String[] list = searchForStackTraces();
            // Only list[0] is read and sent per call; with three trace files, three calls are
            // needed to send them all.
            if (list != null && list.length > 0) {
                String filePath = FILES_PATH + "/" + list[0];
                File stackTraceFile = new File(filePath);

                BufferedReader bis = new BufferedReader(new FileReader(FILES_PATH + "/" + list[0]));
                String crashReportString = new String();
                String crashLine = null;

                do {
                    crashLine = bis.readLine();
                    // Each line is re-terminated with a newline, so the report keeps its line
                    // structure.
                    if (crashLine != null)
                        crashReportString += crashLine + "\n";

                } while(crashLine != null);

                bis.close();
                sendCrashReportAsEmail(crashReportString);

                // The mail goes out on a background task, so the file is deleted right after
                // sending is scheduled, without waiting for it to finish. If reading throws, the
                // catch below skips this step and the file remains.
                resetFileList();
            }
        } catch (Exception e) {
            // Errors are captured as a stack trace string and logged through
            // RegisterActivityManager, then printed.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            RegisterActivityManager.getObjInstance().addActivity("999",sw.toString());
            e.printStackTrace();

        }


    }

    /**
     * Prefixes the trace with type, date, OS version, codename, model and manufacturer lines, then
     * sends it from a background AsyncTask through CrashReportSender. The execute argument goes
     * unread, because the text is taken from tempCrashString.
     */
    private static void sendCrashReportAsEmail(String crashReportString) throws JSONException {
        String content = new String();
        content += "type : CRASH\n";
        content += "date : " + new Date().toString() + "\n";
        content += "os type : android - " + ANDROID_VERSION + "\n";
        content += "device codename : " + ANDROID_CODENAME + "\n";
        content += "device model : " + PHONE_MODEL + "\n";
        content += "device manufacturer : " + PHONE_BRAND + "\n";
        content += "crash content : " + crashReportString + "\n";
        final String tempCrashString = content;

        new AsyncTask<String, Void, Void>() {
            @Override
            protected Void doInBackground(String... param) {
                try {
                    CrashReportSender sender = new CrashReportSender("crashreports@storefront.example", "YOUR_MAIL_PASSWORD");
                    sender.sendMail("Storefront Android Crash Report", tempCrashString, "crashreports@storefront.example", "developer@storefront.example");
                } catch (Exception e) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    RegisterActivityManager.getObjInstance().addActivity("999",sw.toString());
                    Log.e("Sending Storefront Crash Report", e.getMessage(), e);

                }
                return null;
            }
        }.execute(tempCrashString);
    }

    private static void sendCrashReportAsService(String crashReportString) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", "CRASH");
        object.put("date", new Date().toString());

        JSONObject osObj = new JSONObject();
        osObj.put("type", "android");
        osObj.put("codename", ANDROID_CODENAME + "");
        object.put("os", osObj);

        JSONObject deviceObj = new JSONObject();
        deviceObj.put("model", PHONE_MODEL);
        deviceObj.put("manufacturer", PHONE_BRAND);
        object.put("device", deviceObj);

        object.put("content", crashReportString);
        final JSONObject jsonObj = object;
        String crashReportStr =  jsonObj.toString();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... param) {
                return null;
            }
        }.execute();

    }


    /**
     * Deletes the first file of the current cached listing, which is the one submitStackTraces
     * just read. It then drops the cache so the next search lists the directory again.
     */
    public static void resetFileList() {
        String[] list = searchForStackTraces();
        if (list != null && list.length > 0) {
            String filePath = FILES_PATH + "/" + list[0];
            File stackTraceFile = new File(filePath);
            stackTraceFile.delete();
        }
        stackTraceFileList = null;

    }


}
