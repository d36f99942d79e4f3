/*
 * Shows one policy document. The screen reads a policy id from the launching intent and posts a
 * "getdata" request for it through the shared RequestManagerPost. On a successful reply it puts
 * the policy name in the title view and renders the HTML content as styled text in the body view.
 * A progress bar shows while the request is in flight. The request manager must already have been
 * initialised with a context, since only the no-argument getInstance is used here.
 */
package ca.solredor.staffapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class Policies_viewer extends AppCompatActivity{
    private SharedPreferences sharedPreferences;
    private static String TAG = wasFragment.class.getName();
    private TextView thetitle;
    private TextView theview;
    private JSONObject resdata = null;
    private ProgressBar loading;
    private String pid = null;
    public void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);
        setContentView(R.layout.policy_layout);
        sharedPreferences = getSharedPreferences(AppConfig.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        thetitle = (TextView)findViewById(R.id.thetitle);
        theview = (TextView)findViewById(R.id.theview);
        loading = (ProgressBar)findViewById(R.id.loading);
        // The spinner is hidden only by implementPolicy, so it stays on screen if the request or
        // the parsing fails.
        loading.setVisibility(View.VISIBLE);
        try{
            pid=getIntent().getStringExtra("pid");
            // The request is asynchronous, so this returns before any reply arrives and the next
            // line runs first.
            requestPolicies(pid);
            // If no record is stored, the JSON parse fails and the catch leaves resdata null.
            resdata = new JSONObject(sharedPreferences.getString(AppConfig.RES_SHARED_PREF, null));
        }catch (Exception e){resdata = null; }
    };

    private void requestPolicies(String pid){
        try{
            JSONObject param = new JSONObject();
            param.put("action", "getdata");
            param.put("pid", pid);
            // getInstance throws IllegalStateException if the manager was never initialised; the
            // catch below turns that into the same toast as a network failure.
            RequestManagerPost.getInstance().Request(param, "policies",
                    new RequestResultListener<String>(){
                        @Override
                        public void getResult(String object) {
                            try{
                                JSONObject obj =new JSONObject(object);
                                // The reply must be a JSON object with a boolean "status"; a
                                // non-JSON body or a missing "data", "pname" or "content" throws
                                // and lands in the catch below.
                                if(obj.getBoolean("status")){
                                    implementPolicy(obj.getJSONObject("data"));
                                }else{
                                    Toast.makeText(getApplicationContext(), "Something went wrong. Please try again and check your internet connection", Toast.LENGTH_SHORT).show();
                                }

                            }catch (Exception e){
                                e.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Something went wrong. Please try again and check your internet connection", Toast.LENGTH_SHORT).show();
                            }
                        }
                        @Override
                        public void onPreExecute() {}
                        @Override
                        public void onError(String object) {
                            Toast.makeText(getApplicationContext(), "Something went wrong. Please try again and check your internet connection", Toast.LENGTH_SHORT).show();
                        }
                    }
            );
        }catch (Exception e){
            Toast.makeText(getApplicationContext(), "Something went wrong. Please try again and check your internet connection", Toast.LENGTH_SHORT).show();
        }
    }

    private void implementPolicy(JSONObject data) throws Exception{
        thetitle.setText(data.getString("pname"));
        // The two-argument fromHtml with a mode flag exists from API 24; older devices use the
        // single-argument form.
        if(Build.VERSION.SDK_INT < 24){
            theview.setText(Html.fromHtml(data.getString("content")));
        }else {
            theview.setText(Html.fromHtml(data.getString("content"), Html.FROM_HTML_MODE_COMPACT));
        }
        if(loading.getVisibility() == View.VISIBLE){loading.setVisibility(View.GONE);}
    }

}
