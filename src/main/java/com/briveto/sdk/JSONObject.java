/*
 * Wraps the org.json object so that every value is converted on insertion to the package
 * JSONObject or JSONArray types, a boxed primitive, a String or JSON null. It works together with
 * the package JSONArray, sharing the deep-copy helpers that the two copy constructors use. Typed
 * getters take an optional default and never throw. Map-style helpers (entrySet, asMap,
 * containsKey) expose the contents as plain collections. fromLocation and toLocation store an
 * Android Location as JSON and rebuild it under a fixed set of keys.
 */
package com.briveto.sdk;

import android.location.Location;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

public class JSONObject extends org.json.JSONObject {

    public static final String TAG = "JSONObject";

    public JSONObject () {
        super();
    }

    /**
     * The map is copied under its own lock, and each pair is routed through the converting put, so
     * nested Maps and Lists become package objects and arrays.
     */
    public JSONObject (Map<String, Object> map) {
        super();

        if (map != null) {
            synchronized (map) {
                HashMap<String,Object> copy = new HashMap<String,Object>(map);

                for (Map.Entry<String,Object> pair : copy.entrySet()) {
                    this.put(pair.getKey(), pair.getValue());
                }
            }
        }
    }

    /**
     * Re-parses the argument's text to get a copy with no shared nested objects; if parsing fails,
     * the original is read instead. Key order follows org.json's keys() iterator.
     */
    public JSONObject (org.json.JSONObject jsonObject) {
        super();

        if (jsonObject != null) {

            try {
                jsonObject = new org.json.JSONObject(jsonObject.toString());
            } catch (JSONException ex) {
                Logger.w(TAG,"exception deep copying: " + ex);
            }

            Iterator<String> keys = jsonObject.keys();

            while( keys.hasNext() ){
                String key = keys.next();
                Object value = jsonObject.opt(key);
                value = JSONArray.convertOrDeepCopyIfJSONArray(
                            JSONObject.convertOrDeepCopyIfJSONObject(value)
                        );
                this.put(key, value);
            }
        }
    }

    /**
     * Matches the class exactly, like its array counterpart; a package JSONObject is cloned
     * through text, and on a parse failure the same instance is returned unchanged.
     */
    protected static Object convertOrDeepCopyIfJSONObject(Object object) {
        if (object.getClass() == org.json.JSONObject.class) {
            object = new JSONObject((org.json.JSONObject)object);
        } else if (object.getClass() == JSONObject.class) {
            try {
                object = JSONObject.fromString(object.toString());
            } catch (JSONException ex) {
                Logger.w(TAG,"exception deep copying object: " + ex);
            }
        }
        return object;
    }


    //
    // Setters
    //

    @Override
    public JSONObject put (String name, Object value) {

        // The JSONArray and JSONObject branches cannot both match a value, so their order does not
        // matter here. A null value is stored as the JSON null marker, so the key remains present.
        // A JSONException from the superclass, such as one for a non-finite number, is logged, and
        // the object is left as it was.
        try {
            if (value instanceof Boolean ||
                value instanceof Double  ||
                value instanceof Integer ||
                value instanceof JSONArray ||
                value instanceof JSONObject  ||
                value instanceof Long ||
                value instanceof String ||
                value == org.json.JSONObject.NULL) {
                super.put (name, value);

            } else if (value instanceof org.json.JSONArray) {
                super.put (name, new JSONArray((org.json.JSONArray) value));

            } else if (value instanceof org.json.JSONObject) {
                super.put (name, new JSONObject((org.json.JSONObject) value));

            } else if (value instanceof Map) {
                super.put (name, new JSONObject((Map) value));

            } else if (value instanceof List) {
                super.put (name, new JSONArray((List) value));

            } else if (value != null) {
                super.put (name, value.toString());

            } else {
                super.put (name, org.json.JSONObject.NULL);
            }

        } catch (JSONException ex){
            Logger.w(TAG,"exception put " + ex);
        }

        return this;
    }

    @Override
    public JSONObject put (String name, boolean value) {

        try {
            super.put (name, value);
        } catch (JSONException ex){
            Logger.w(TAG,"exception put: " + ex);
        }

        return this;
    }

    @Override
    public JSONObject put (String name, double value) {

        // NaN or an infinite value makes org.json throw; the exception is only logged, so any
        // earlier value under the name stays.
        try {
            super.put (name, value);
        } catch (JSONException ex){
            Logger.w(TAG,"exception put: " + ex);
        }

        return this;
    }

    @Override
    public JSONObject put (String name, int value) {

        try {
            super.put (name, value);
        } catch (JSONException ex){
            Logger.w(TAG,"exception put: " + ex);
        }

        return this;
    }

    @Override
    public JSONObject put (String name, long value) {

        try {
            super.put (name, value);
        } catch (JSONException ex){
            Logger.w(TAG,"exception put: " + ex);
        }

        return this;
    }

    /**
     * Iterates a snapshot from entrySet while holding the source's lock; nested package values are
     * stored by reference, not copied.
     */
    public JSONObject putAll (JSONObject jsonObject) {

        if (jsonObject != null) {
            synchronized (jsonObject) {
                for (Map.Entry<String,Object> pair : jsonObject.entrySet()) {
                    this.put(pair.getKey(), pair.getValue());
                }
            }
        }

        return this;
    }


    //
    // Getters
    //

    @Override
    public Object get (String key) {
        // Returns null for an absent key instead of throwing; containsKey and entrySet depend on
        // this.
        return super.opt (key);
    }

    @Override
    public boolean getBoolean (String key) {
        return this.getBoolean(key, false);
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return Util.getBoolean(this.get(key), defaultValue);
    }

    @Override
    public double getDouble (String key){
        return this.getDouble(key, 0.0);
    }

    public double getDouble (String key, double defaultValue){
        // Falls back to the default when the key is missing or the value cannot be read as a
        // number, so getDouble(key) yields 0.0 where the array's getDouble yields NaN.
        return optDouble (key, defaultValue);
    }

    @Override
    public int getInt (String key) {
        return this.getInt(key, 0);
    }

    public int getInt (String key, int defaultValue) {
        return optInt (key, defaultValue);
    }

    @Override
    public JSONArray getJSONArray (String key) {
        return (JSONArray)optJSONArray (key);
    }

    @Override
    public JSONObject getJSONObject (String key) {
        return (JSONObject)optJSONObject (key);
    }

    @Override
    public long getLong (String key) {
        return this.getLong(key, 0L);
    }

    public long getLong (String key, long defaultValue) {
        return optLong (key, defaultValue);
    }

    @Override
    public String getString (String key) {
        // A missing key yields null here, unlike the array's getString, which returns an empty
        // string.
        return this.getString(key, null);
    }

    public String getString (String key, String defaultValue) {
        return optString (key, defaultValue);
    }

    public Swirl.UserStatus getUserStatus (String key) {
        return Swirl.UserStatus.fromString(this.getString(key));
    }

    public Swirl.ConfigStatus getConfigStatus (String key) {
        return Swirl.ConfigStatus.fromString(this.getString(key));
    }


    //
    // Other
    //

    public boolean isEmpty() {
        return (this.length() == 0);
    }

    /**
     * A key mapped to the JSON null marker counts as present, because the marker is a non-null
     * object.
     */
    public boolean containsKey(String key) {
        return (this.get(key) != null);
    }

    /**
     * Builds a new HashSet of SimpleEntry pairs on each call, so the order is not preserved, and
     * changing an entry does not write back to this object.
     */
    public Set<Map.Entry<String, Object>> entrySet() {
        Set<Map.Entry<String, Object>> entrySet = new HashSet<Map.Entry<String, Object>> ();

        Iterator<String> keys = super.keys();

        while( keys.hasNext() ){
            String key = keys.next();
            entrySet.add(new AbstractMap.SimpleEntry<String, Object>(
                    key, this.get(key)));
        }

        return entrySet;
    }

    /**
     * Recurses into nested package objects and arrays, so the result holds only plain Maps, Lists
     * and leaf values.
     */
    public Map<String, Object> asMap() {
        Map<String,Object> map = new HashMap<String,Object>();

        for (Map.Entry<String,Object> pair : entrySet()) {
            if (pair.getValue() instanceof JSONObject) {
                map.put(pair.getKey(), ((JSONObject)(pair.getValue())).asMap());

            } else if (pair.getValue() instanceof JSONArray) {
                map.put(pair.getKey(), ((JSONArray) (pair.getValue())).asList());

            } else {
                map.put(pair.getKey(), pair.getValue());
            }
        }

        return map;
    }

    public org.json.JSONObject asStandardJSONObject() {
        return new org.json.JSONObject( this.asMap());
    }

    @Override
    public boolean equals (Object other) {

        boolean retval = false;

        if (other == this) {
            retval = true;

        } else if (other != null && other.getClass() == this.getClass()) {

            JSONObject that = (JSONObject)other;

            if (that.length() == this.length()) {

                retval = true;

                if (this.length() > 0) {

                    for (Map.Entry<String,Object> node : entrySet()) {

                        String thisKey = node.getKey();
                        Object thisVal = node.getValue();
                        Object thatVal = that.get(thisKey);

                        // Compares with the other object's value as receiver; equal sizes plus
                        // every key matching is enough, so key order is irrelevant.
                        if (thatVal == null || !thatVal.equals(thisVal)) {
                            retval = false;
                            break;
                        }
                    }
                }
            }
        }

        return retval;
    }


    //
    // Utility
    //

    public static JSONObject fromString (String string) throws JSONException {
        return new JSONObject(new org.json.JSONObject (string));
    }

    /**
     * The accuracy is put only when the Location reports one, so toLocation can tell a missing
     * accuracy from a zero accuracy. getTime is a long and goes through put(String, long).
     */
    public static JSONObject fromLocation (Location location) {
        JSONObject jsonLocation;

        if (location == null) {
            jsonLocation = null;

        } else {
            jsonLocation = new JSONObject()
                    .put ("provider",  location.getProvider())
                    .put ("latitude",  location.getLatitude())
                    .put ("longitude", location.getLongitude())
                    .put ("time", location.getTime());
            if (location.hasAccuracy()) {
                // The float accuracy widens to double and so uses put(String, double); for example
                // 12.5f is stored as 12.5.
                jsonLocation = jsonLocation.put("accuracy", location.getAccuracy());
            }
        }

        return jsonLocation;
    }

    /**
     * A null object, or one with no "provider" key, yields null. Latitude, longitude and time
     * default to 0 when missing, and accuracy is set only if the key exists.
     */
    public static Location toLocation (JSONObject jsonLocation) {
        Location location;

        if (jsonLocation == null || !jsonLocation.has("provider")) {
            location = null;

        } else {
            // "Swirl" is used only when optString produces no value for the provider.
            location = new Location (jsonLocation.getString("provider", "Swirl"));
            location.setLatitude (jsonLocation.optDouble("latitude", 0.0));
            location.setLongitude(jsonLocation.optDouble("longitude", 0.0));
            location.setTime(jsonLocation.optLong("time", 0L));
            if (jsonLocation.has("accuracy")) {
                location.setAccuracy ((float)jsonLocation.optDouble("accuracy", 0.0));
            }
        }

        return location;
    }
}
