/*
 * Callback pair that NetworkAsyncTask calls on the main thread after each request.
 */
package com.renraro.shoplys.network;

import org.json.JSONObject;

public interface NetworkResponseHandler {
    public void onSuccess(JSONObject response);
    public void onFail();
}
