// Stand-in for com.facebook.model.GraphObject (Facebook SDK 3.x): a Graph API object, here a class
// over the JSON the Graph API returns (the real SDK has an interface made through a factory).
package com.facebook.model;

import org.json.JSONObject;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class GraphObject {

    private final JSONObject mJson;

    /**
     * Stand-in only: tests build results with this constructor.
     */
    public GraphObject(JSONObject json) {
        mJson = json != null ? json : new JSONObject();
    }

    /**
     * Null when absent or JSON null; a nested object comes back as a JSONObject.
     */
    public Object getProperty(String propertyName) {
        Object value = mJson.opt(propertyName);
        return value == JSONObject.NULL ? null : value;
    }

    public Map<String, Object> asMap() {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        Iterator<String> keys = mJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, getProperty(key));
        }
        return map;
    }

    String getString(String propertyName) {
        Object value = getProperty(propertyName);
        return value != null ? value.toString() : null;
    }

    @Override
    public String toString() {
        return "GraphObject{" + mJson + "}";
    }
}
