/*
 * Wraps the org.json array so that every element it holds is one of the package's own JSON types,
 * a boxed primitive, a String or JSON null. Nested arrays, objects, Maps and Lists are converted
 * on the way in by put, and other values become strings. The lookups return defaults or null
 * instead of throwing. asList turns the structure back into plain Lists and Maps for callers
 * outside the JSON types.
 */
package com.briveto.sdk;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Subclass of org.json.JSONArray that converts every stored element to the com.briveto.sdk JSON
 * types, Maps and Lists. Its getters return defaults instead of throwing when an index is missing
 * or of the wrong type.
 */
public class JSONArray extends org.json.JSONArray {

    public static final String TAG = "JSONArray";

    public JSONArray () {
        super();
    }

    /**
     * Copies the list under its own lock before iterating, so a caller that guards the list by
     * synchronizing on it cannot change it mid-walk. Each element then goes through the overridden
     * put for conversion.
     */
    public JSONArray (List<Object> list) {
        super();

        if (list != null) {
            synchronized (list) {
               ArrayList<Object> copy = new ArrayList<Object>(list);
               for (Object e : copy) put(e);
            }
        }
    }

    public JSONArray (org.json.JSONArray jsonArray) {
        super();

        if (jsonArray != null) {
            try {
                // A round trip through text gives a copy that shares no nested objects with the
                // argument; if parsing fails, the loop below reads the original array instead.
                jsonArray = new org.json.JSONArray(jsonArray.toString());
            } catch (JSONException ex){
                Logger.w(TAG,"exception deep copying: " + ex);
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                Object value = jsonArray.opt(i);
                // Nested plain org.json arrays and objects from the copy become package types
                // here, so the put below stores them unchanged.
                value = JSONArray.convertOrDeepCopyIfJSONArray(
                        JSONObject.convertOrDeepCopyIfJSONObject(value)
                );
                put(value);
            }
        }
    }

    /**
     * Uses an exact class match, so other subclasses of org.json.JSONArray pass through unchanged.
     * A package JSONArray is cloned by a text round trip; if that parse fails, the same instance
     * is returned.
     */
    protected static Object convertOrDeepCopyIfJSONArray(Object object) {
        if (object.getClass() == org.json.JSONArray.class) {
            object = new JSONArray((org.json.JSONArray)object);
        } else if (object.getClass() == JSONArray.class) {
            try {
                object = JSONArray.fromString(object.toString());
            } catch (JSONException ex) {
                Logger.w(TAG,"exception deep copying array: " + ex);
            }
        }
        return object;
    }


    //
    // Setters
    //

    @Override
    public JSONArray put (Object object) {

        // The package types are tested before their org.json superclasses, so a package JSONArray
        // or JSONObject is stored by reference and not rebuilt. Any other non-null value is stored
        // as its string form, for example a Float 1.5f becomes "1.5". A Java null becomes the JSON
        // null marker.
        if (object instanceof Boolean ||
                object instanceof Double  ||
                object instanceof Integer ||
                object instanceof JSONArray ||
                object instanceof JSONObject  ||
                object instanceof Long ||
                object instanceof String ||
                object == org.json.JSONObject.NULL) {
            super.put (object);

        } else if (object instanceof org.json.JSONObject) {
            super.put (new JSONObject ((org.json.JSONObject)object));

        } else if (object instanceof org.json.JSONArray) {
            super.put (new JSONArray((org.json.JSONArray)object));

        } else if (object instanceof Map) {
            super.put (new JSONObject((Map)object));

        } else if (object instanceof List) {
            super.put (new JSONArray((List)object));

        } else if (object != null) {
            super.put (object.toString());

        } else {
            super.put (org.json.JSONObject.NULL);
        }

        return this;
    }

    @Override
    public JSONArray put (double value) {
        // org.json rejects NaN and infinite values with a JSONException; it is logged and nothing
        // is appended.
        try {
            super.put (value);
        } catch (JSONException ex) {
            Logger.w(TAG,"exception put: " + ex);
        }

        return this;
    }

    @Override
    public JSONArray put (int value) {
        super.put (value);

        return this;
    }

    @Override
    public JSONArray put (long value) {
        super.put (value);

        return this;
    }

    @Override
    public JSONArray put (boolean value) {
        super.put (value);

        return this;
    }

    public JSONArray putAll (JSONArray jsonArray) {

        if (jsonArray != null) {
            synchronized (jsonArray) {
                for (int i = 0; i < jsonArray.length(); ++i) {
                    // get never throws here, and each element is routed through put again, so
                    // nested package values end up shared with the source array.
                    put (jsonArray.get(i));
                }
            }
        }

        return this;
    }


    //
    // Getters
    //

    @Override
    public Object get (int index) {
        // An index out of range yields null instead of an exception, and every typed getter below
        // builds on this lenient lookup.
        return opt (index);
    }

    @Override
    public boolean getBoolean (int index) {
        return Util.getBoolean(get(index),false);
    }

    @Override
    public double getDouble (int index) {
        // optDouble gives NaN when the index is missing or the value is not numeric, whereas
        // optInt and optLong give 0.
        return optDouble (index);
    }

    @Override
    public int getInt (int index) {
        return optInt (index);
    }

    @Override
    public JSONObject getJSONObject (int index) {
        // The cast relies on put having stored nested objects as package JSONObject instances; an
        // absent or non-object element yields null.
        return (JSONObject)optJSONObject (index);
    }

    @Override
    public JSONArray getJSONArray (int index) {
        return (JSONArray)optJSONArray (index);
    }

    @Override
    public long getLong (int index) {
        return optLong (index);
    }

    @Override
    public String getString (int index) {
        // optString gives an empty string for a missing index, so the status lookups below receive
        // "" and not null.
        return optString (index);
    }

    public Swirl.UserStatus getUserStatus (int index) {
        return Swirl.UserStatus.fromString(this.getString(index));
    }

    public Swirl.ConfigStatus getConfigStatus (int index) {
        return Swirl.ConfigStatus.fromString(this.getString(index));
    }


    //
    // Other
    //

    public boolean isEmpty() {
        return (this.length() == 0);
    }

    /**
     * Recurses into nested package objects and arrays; every other element, including the JSON
     * null marker, is added as stored.
     */
    public List<Object> asList() {
        List<Object> list = new ArrayList<Object>();

        for (int i = 0; i < this.length(); i++) {
            Object o = this.get(i);
            if (o instanceof JSONObject) {
                list.add(((JSONObject)o).asMap());
            } else if (o instanceof JSONArray) {
                list.add(((JSONArray)o).asList());
            } else {
                list.add(this.get(i));
            }
        }

        return list;
    }

    public org.json.JSONArray asStandardJSONArray() {
        return new org.json.JSONArray( this.asList());
    }

    @Override
    public boolean equals (Object other) {

        boolean retval = false;

        if (other == this) {
            retval = true;

        } else if (other != null && other.getClass() == this.getClass()) {

            JSONArray that = (JSONArray) other;

            if (that.length() == this.length()) {

                retval = true;

                if (this.length() > 0) {

                    for (int i = 0; i < this.length(); i++) {

                        Object thisObj = this.get(i);
                        Object thatObj = that.get(i);

                        // Element types must match exactly: Integer 1 and Double 1.0 are not
                        // equal, so two arrays that print alike can compare unequal.
                        if (thatObj == null || !thatObj.equals(thisObj)) {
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

    public static JSONArray fromString (String string) throws JSONException {
        // Throws JSONException on malformed text; the copy constructor then converts every nested
        // value to the package types.
        return new JSONArray(new org.json.JSONArray (string));
    }

}
