/*
 * Sends form-encoded POST requests through Volley and reports the outcome to a
 * PostRequestListener. A singleton is created by the first getInstance(Context); getInstance()
 * throws until that call has run. Post turns a JSONObject into form fields in getParams and queues
 * the request with a 20-second timeout and one retry, then calls onPreRequest. A reply whose
 * boolean status is true goes to onResult as the raw body, and false goes to onStatusFalse. Parse
 * or network failures go to onError as a JSON string of the form {"status":false,"error":...}.
 */
package ca.solredor.staffapp.RequestManager;

import android.content.Context;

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

public class PostRequest {

    public  RequestQueue requestQueue;
    /**
     * Process-wide singleton; the public constructor still allows separate instances, each with
     * its own queue.
     */
    private static PostRequest instance = null;
    private String TAG = "POSTREQUEST";

    public PostRequest(Context context) {
        requestQueue = Volley.newRequestQueue(context);
    }

    /**
     * The first call creates the instance and its queue; later calls return that instance and
     * ignore their context argument.
     */
    public static synchronized PostRequest getInstance(Context context) {
        if (instance == null) {
            instance = new PostRequest(context);
        }
        return instance;
    }

    /**
     * Throws IllegalStateException until getInstance(Context) has run once.
     */
    public static synchronized PostRequest getInstance() {
        if (instance == null) {
            throw new IllegalStateException(PostRequest.class.getSimpleName() +
                    " is not initialized, call getInstance(...) first");
        }
        return instance;
    }


    /************
     *
     *
     *  Send POST REQUEST to the server with the given parameters
     * *************
     */

    public void Post(final JSONObject param, String url, final PostRequestListener<String> listener) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            JSONObject json = new JSONObject(response);
                            // A body that is not JSON, or that lacks a boolean status, throws here
                            // and ends up in onError.
                            if (json.getBoolean("status")) {
                                // onResult receives the raw body, not the parsed object; an
                                // exception thrown inside onResult or onStatusFalse is also caught
                                // below and reported through onError.
                                listener.onResult(response);
                            } else {
                                listener.onStatusFalse();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            // quote escapes the message so the result stays valid JSON; for
                            // example, a message a"b is written as "a\"b".
                            String Theerror = "{ \"status\":false,\"error\": " + JSONObject.quote(e.getMessage()) + " }";
                            listener.onError(Theerror);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        error.printStackTrace();
                        // Timeouts, connection failures and HTTP error codes arrive here once
                        // retries are used up, wrapped in the same JSON shape as parse errors.
                        String Theerror = "{ \"status\":false,\"error\": " + JSONObject.quote(String.valueOf(error)) + " }";
                        listener.onError(Theerror);
                    }
                }) {
            // Volley calls this when it builds the form body; each JSON key becomes a form field
            // whose value is read as a string.
            protected Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                Iterator<String> iter = param.keys();
                while (iter.hasNext()) {
                    try {
                        String key = iter.next();
                        params.put(key, param.getString(key));
                    } catch (Exception e) {
                        e.printStackTrace();
                        String Theerror = "{ \"status\":false,\"error\": " + JSONObject.quote(e.getMessage()) + " }";
                        listener.onError(Theerror);
                    }
                }
                return params;
            }
        };

        // Timeout 20000 ms, one retry, multiplier 1: DefaultRetryPolicy adds timeout times
        // multiplier before retrying, so the retry waits 20000 + 20000 = 40000 ms.
        requestQueue.add(stringRequest.setRetryPolicy(new DefaultRetryPolicy((int) TimeUnit.SECONDS.toMillis(20), 1, 1f)));
        // Runs after queueing; Volley posts results to the main thread, so when Post is called
        // there, onPreRequest still runs before any result callback.
        listener.onPreRequest();
    }


}
