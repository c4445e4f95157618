// Stand-in for com.facebook.Response (Facebook SDK 3.x): the result of a Graph API request, either
// a graph object or an error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

    private final GraphObject mGraphObject;
    private final FacebookException mError;

    Response(GraphObject graphObject, FacebookException error) {
        mGraphObject = graphObject;
        mError = error;
    }

    /**
     * Null when the request failed.
     */
    public final GraphObject getGraphObject() {
        return mGraphObject;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + mGraphObject
                + ", error: " + (mError != null ? mError.getMessage() : null) + "}";
    }
}
