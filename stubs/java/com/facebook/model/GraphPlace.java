// Stand-in for com.facebook.model.GraphPlace (Facebook SDK 3.x): a Graph API place, such as a
// user's location.
package com.facebook.model;

import org.json.JSONObject;

public class GraphPlace extends GraphObject {

    public GraphPlace(JSONObject json) {
        super(json);
    }
}
