/*
 * Process-wide singleton that wraps one Volley request queue and sends form-encoded POST requests
 * to the server's mresponse endpoint. The first getInstance(Context) call builds the queue and
 * captures the base URL from Splash.cs, after which callers may use the no-argument getInstance.
 * Request turns a JSONObject into POST parameters and appends a path suffix to the base URL. It
 * hands the body, or a JSON-shaped error, to a RequestResultListener.
 */
package ca.solredor.staffapp;

import android.content.Context;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class RequestManagerPost{
    private String TAG = "REQUESTMANAGER";
    private static RequestManagerPost instance = null;
    public RequestQueue requestQueue;
    private String prefixURL = "";

    public RequestManagerPost(Context context) {
        this.requestQueue = Volley.newRequestQueue(context);
        // The base URL is read once here, so a later change to Splash.cs is not seen by an
        // existing instance.
        prefixURL = Splash.cs.getMresponse();
    }

    public static synchronized RequestManagerPost getInstance(Context context) {
        try {
            if (RequestManagerPost.instance == null) {
                RequestManagerPost.instance = new RequestManagerPost(context);
            }
            return RequestManagerPost.instance;
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;

    }

    public static synchronized RequestManagerPost getInstance() {
        if (RequestManagerPost.instance == null) {
            throw new IllegalStateException(RequestManagerPost.class.getSimpleName()+ " is not initialized, call getInstance(...) first");
        }
        return RequestManagerPost.instance;
    }

    public void Request(final JSONObject param, String sufurl, final RequestResultListener<String> listener) {
        String url = prefixURL+sufurl;
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                url,
                new Response.Listener <String> () {
                    @Override
                    public void onResponse (String response){
                        listener.getResult(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Wraps the Volley message in an object with "status" false, the same
                        // field callers check on success replies.
                        String Theerror = "{ \"status\":false,\"error\": "+JSONObject.quote(error.getMessage()) +" }";
                        listener.onError(Theerror);
                    }
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Each value is converted with getString; a key whose lookup fails is logged and
                // left out rather than aborting the request.
                Iterator<String> iter = param.keys();
                while (iter.hasNext()) {
                    try {
                        String key = iter.next();
                        params.put(key, param.getString(key));
                    } catch (Exception e) {
                        Log.e(TAG, "ERROR:" + e.getMessage());
                    }
                }
                return params;
            }
        };
        // Timeout is 20 seconds with one retry; the backoff multiplier of 1 gives the retry the
        // same 20 second timeout.
        requestQueue.add(stringRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20), 1, 1f)));
        // onPreExecute runs after the request is queued, not before it is built.
        listener.onPreExecute();
    }
}
