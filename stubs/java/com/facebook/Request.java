// Stand-in for com.facebook.Request (Facebook SDK 3.x). There is no Graph API here: a request
// completes with an error unless its session is open and a test has set the result for its graph
// path through setResultForTest. Callbacks run on the main thread, after executeAsync returns.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Request {

    private static final Map<String, GraphObject> sResultsForTest =
            Collections.synchronizedMap(new HashMap<String, GraphObject>());

    private final Session mSession;
    private final String mGraphPath;
    private final Bundle mParameters;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    public interface Callback {
        void onCompleted(Response response);
    }

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
                   Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mParameters = parameters;
        mHttpMethod = httpMethod;
        mCallback = callback;
    }

    /**
     * GET "me"; the user is null when the result is not a GraphUser.
     */
    public static Request newMeRequest(Session session, final GraphUserCallback callback) {
        return new Request(session, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(Response response) {
                if (callback != null) {
                    GraphObject result = response.getGraphObject();
                    callback.onCompleted(result instanceof GraphUser ? (GraphUser) result : null, response);
                }
            }
        });
    }

    /**
     * Returns nothing, where the SDK returns the RequestAsyncTask it started.
     */
    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Response response = execute();
                if (mCallback != null) {
                    mCallback.onCompleted(response);
                }
            }
        });
    }

    /**
     * Test hook (not in the real SDK): the result every later request for graphPath gets while
     * its session is open ("me" for newMeRequest; a leading "/" is ignored). Null removes it.
     */
    public static void setResultForTest(String graphPath, GraphObject result) {
        if (result == null) {
            sResultsForTest.remove(normalize(graphPath));
        } else {
            sResultsForTest.put(normalize(graphPath), result);
        }
    }

    private Response execute() {
        if (mSession == null || !mSession.isOpened()) {
            return new Response(null, new FacebookException("Session is not open: " + mHttpMethod + " " + mGraphPath));
        }
        GraphObject result = sResultsForTest.get(normalize(mGraphPath));
        if (result == null) {
            return new Response(null, new FacebookException("Graph API is not reachable: " + mHttpMethod + " " + mGraphPath));
        }
        return new Response(result, null);
    }

    private static String normalize(String graphPath) {
        return graphPath != null && graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
    }
}
