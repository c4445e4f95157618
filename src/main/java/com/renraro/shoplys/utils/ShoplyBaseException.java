/*
 * Turns a caught exception's stack trace into text, logs it at info level and queues it on
 * RegisterActivityManager as an ERROR ("999") event, so it goes out with the next registerActivity
 * record. Every method does the same steps; they differ only in name and parameter type. Callers
 * create an instance and call the method, as in new ShoplyBaseException().ShoplyBaseException(e).
 * The static type of the argument and the exact name used pick the overload.
 */
package com.renraro.shoplys.utils;

import android.util.Log;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;

import org.json.JSONException;

/**
 * This is not an exception type, and the members named like the class declare void, so they are
 * ordinary methods, not constructors.
 */
public class ShoplyBaseException{

    /**
     * The log text drops each newline-plus-tab, so the "at" frames run together on one line. The
     * queued text also drops the remaining newlines, which keeps the trace on one line inside the
     * single-line activity record.
     */
    public void ShoplyBaseException(IOException e){
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        Log.i("ShoplyBaseException :", sw.toString().replace("\n\t", ""));
        RegisterActivityManager.getObjInstance()
                .addActivity(RegisterActivityManager.ERROR, sw.toString().replace("\n\t","").replace("\n",""));
    }
    public void ShoplyBaseException(IllegalStateException e){
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        Log.i("ShoplyBaseException :", sw.toString().replace("\n\t",""));
        RegisterActivityManager.getObjInstance()
                .addActivity(RegisterActivityManager.ERROR, sw.toString().replace("\n\t","").replace("\n",""));
    }
    public void ShoplyBaseException(JSONException e){
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        Log.i("ShoplyBaseException :", sw.toString().replace("\n\t",""));
        RegisterActivityManager.getObjInstance()
                .addActivity(RegisterActivityManager.ERROR, sw.toString().replace("\n\t","").replace("\n",""));
    }

    /**
     * Catches any exception that none of the capitalised overloads match. A ParseException passed
     * to the capitalised name lands here, since its specific overload uses the lowercase name.
     */
    public void ShoplyBaseException(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        Log.i("ShoplyBaseException :", sw.toString().replace("\n\t",""));
        RegisterActivityManager.getObjInstance()
                .addActivity(RegisterActivityManager.ERROR, sw.toString().replace("\n\t","").replace("\n",""));
    }

    /**
     * The lowercase name makes this and the next two methods separate from the capitalised ones,
     * and they are reached only when called by this exact name.
     */
    public void shoplyBaseException(ParseException e) {


        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        Log.i("ShoplyBaseException :", sw.toString().replace("\n\t",""));
        RegisterActivityManager.getObjInstance()
                .addActivity(RegisterActivityManager.ERROR, sw.toString().replace("\n\t","").replace("\n",""));
    }

    public void shoplyBaseException(NullPointerException e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        Log.i("ShoplyBaseException :", sw.toString().replace("\n\t",""));
        RegisterActivityManager.getObjInstance()
                .addActivity(RegisterActivityManager.ERROR, sw.toString().replace("\n\t","").replace("\n",""));

    }

    public void shoplyBaseException(InterruptedException e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        Log.i("ShoplyBaseException :", sw.toString().replace("\n\t",""));
        RegisterActivityManager.getObjInstance()
                .addActivity(RegisterActivityManager.ERROR, sw.toString().replace("\n\t","").replace("\n",""));


    }
}
