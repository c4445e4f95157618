/*
 * Runs one HTTP request off the main thread and hands the parsed JSON result to a
 * NetworkResponseHandler. The URL comes either from the execute argument or from the constructor.
 * A JSON body is written only when params were given. doInBackground returns null on any non-200
 * status or caught error, and onPostExecute turns that into onFail; a non-null object goes to
 * onSuccess. When a shared task list is supplied, the task removes itself from it on success, or
 * once its failure budget is used up.
 */
package com.renraro.shoplys.network;

import android.os.AsyncTask;

import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ShoplyBaseException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class NetworkAsyncTask extends AsyncTask<URL, Void, JSONObject> {
    /**
     * Shared list the task removes itself from when done; it is null for tasks built without a
     * URL, so no removal happens for them.
     */
    private List<NetworkAsyncTask> parentList;

    private NetworkResponseHandler responseHandler;
    private String requestMethod;
    private URL urlToPerform;
    private JSONObject params;
    /**
     * Failure budget: each failed onPostExecute on this instance subtracts one (3 → 2 → 1 → 0),
     * and at 0 the task leaves parentList.
     */
    private int repeatCount = 3;
    public NetworkAsyncTask(String reqHttpMethod, NetworkResponseHandler rh) {
        responseHandler = rh;
        requestMethod = reqHttpMethod;
        params = null;
    }

    public NetworkAsyncTask(String reqHttpMethod, NetworkResponseHandler rh, JSONObject jobj) {
        responseHandler = rh;
        requestMethod = reqHttpMethod;
        params = jobj;
    }

    public NetworkAsyncTask(String reqHttpMethod, URL url, NetworkResponseHandler rh, List<NetworkAsyncTask> withParentList) {
        responseHandler = rh;
        requestMethod = reqHttpMethod;
        params = null;
        urlToPerform = url;
        parentList = withParentList;
    }

    public NetworkAsyncTask(String reqHttpMethod, URL url, NetworkResponseHandler rh, JSONObject jobj, List<NetworkAsyncTask> withParentList) {
        responseHandler = rh;
        requestMethod = reqHttpMethod;
        params = jobj;
        urlToPerform = url;
        parentList = withParentList;
    }

    @Override
    protected JSONObject doInBackground(URL ... urls) {
        try {
            URL  url = null;
            // A URL passed to execute wins; a null or empty argument array falls back to the URL
            // given to the constructor.
            if(urls != null && urls.length > 0) {
                url = urls[0];
            } else {
                url = urlToPerform;
            }
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(NetworkManager.NETWORK_READ_TIME_OUT);
            conn.setConnectTimeout(NetworkManager.NETWORK_CONNECT_TIME_OUT);
            conn.setRequestMethod(requestMethod);
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setDoInput(true);

            // The body is sent only by the constructors taking a JSONObject. getOutputStream opens
            // the connection itself, so the later connect call has no further effect in that case.
            if(params != null) {
                conn.setRequestProperty("Content-Type", "application/json; charset=utf8");
                conn.setDoOutput(true);
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
                writer.write(params.toString());
                writer.flush();
                writer.close();
            }

            conn.connect();
            if(conn.getResponseCode() == NetworkManager.RESPONSE_OK ) {
                // A matching URL skips reading the body and yields a fixed object with an empty
                // "response" string, so a 200 reply counts as success regardless of its content.
                if(url.toString().contains("spotzot"))
                    return  new JSONObject("{\"response\": \"\"}");
                InputStream responseStream = conn.getInputStream();
                JSONObject resposeJson = new JSONObject(readInputStream(responseStream));
                return  resposeJson;
            }
        } catch (MalformedURLException e) {
            // The stack trace is captured as text and logged through RegisterActivityManager
            // before it is printed.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            RegisterActivityManager.getObjInstance().addActivity("999",sw.toString());
            e.printStackTrace();
        } catch (IOException e) {
            new ShoplyBaseException().ShoplyBaseException(e);
        } catch (JSONException e) {
            new ShoplyBaseException().ShoplyBaseException(e);
        }
        // Reached for non-200 status codes and after every caught exception; null signals failure
        // to onPostExecute.
        return null;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        super.onPostExecute(jsonObject);
        if(jsonObject != null) {
            if(parentList != null) {
                parentList.remove(this);
            }
            responseHandler.onSuccess(jsonObject);
        } else {
            // A success removes the task at once, but a failure removes it only once repeatCount
            // reaches zero; onFail is called on every failure either way.
            repeatCount--;
            if(repeatCount <= 0 && parentList != null)
                parentList.remove(this);
            responseHandler.onFail();
        }
    }

    private String readInputStream(InputStream inputStream) throws IOException {
        // Uses the platform default charset. Every line gets a trailing newline, which the JSON
        // parser skips as whitespace.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuffer response = new StringBuffer();
        String inputLine;

        while ((inputLine = reader.readLine()) != null) {
            response.append(inputLine + "\n");
        }

        return response.toString();
    }
}
