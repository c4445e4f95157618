// Stand-in for com.facebook.model.GraphUser (Facebook SDK 3.x): a Graph API user, read from the
// Graph fields id, first_name, last_name, birthday and location.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject {

    /**
     * Stand-in only: tests build users with this constructor.
     */
    public GraphUser(JSONObject json) {
        super(json);
    }

    public String getId() {
        return getString("id");
    }

    public String getFirstName() {
        return getString("first_name");
    }

    public String getLastName() {
        return getString("last_name");
    }

    public String getBirthday() {
        return getString("birthday");
    }

    public GraphPlace getLocation() {
        Object location = getProperty("location");
        return location instanceof JSONObject ? new GraphPlace((JSONObject) location) : null;
    }
}
