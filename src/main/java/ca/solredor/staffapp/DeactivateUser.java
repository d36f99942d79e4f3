/*
 * Shows an "Account Error" dialog that finishes itself after a successful logout. Touching outside
 * does not close it, and both the OK button and the Back key call logmeout. logmeout posts the
 * stored record's "aid" to Splash.cs.getMresponse() plus "logoutres" through PostRequest. A true
 * status erases the stored record and finishes the activity; a network error shows a toast and
 * keeps the dialog open so the user can retry.
 */
package ca.solredor.staffapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import ca.solredor.staffapp.RequestManager.PostRequest;
import ca.solredor.staffapp.RequestManager.PostRequestListener;

import org.json.JSONObject;

public class DeactivateUser extends AppCompatActivity implements View.OnClickListener {

    private String TAG = DeactivateUser.class.getName();
    private Button butok;
    private SharedPreferences sharedPreferences;
    private JSONObject asset = null;

    @Override
    public void onCreate(Bundle onSavedInstance) {
        super.onCreate(onSavedInstance);
        setContentView(R.layout.inform_user);
        setTitle("Account Error");
        sharedPreferences = getSharedPreferences(AppConfig.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        setFinishOnTouchOutside(false);
        butok = (Button) findViewById(R.id.butok);
        butok.setOnClickListener(this);
        try {
            // If the record is absent or unreadable, asset stays null and logmeout's
            // asset.getString throws inside its catch, so no request is sent.
            asset = new JSONObject(sharedPreferences.getString(AppConfig.RES_SHARED_PREF, null));
        } catch (Exception ex) {
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.butok:
                logmeout();
                break;
        }
    }

    private void logmeout() {
        try {
            String url = Splash.cs.getMresponse() + "logoutres";
            JSONObject param = new JSONObject();
            param.put("aid", asset.getString("aid"));
            PostRequest.getInstance().Post(param, url, new PostRequestListener<String>() {
                @Override
                public void onPreRequest() {

                }

                @Override
                public void onResult(String object) {
                    try {
                        JSONObject obj = new JSONObject(object);
                        // A false status, whether in the reply or through onStatusFalse, does
                        // nothing and leaves the dialog open.
                        if (obj.getBoolean("status")) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Storing null under a key in a SharedPreferences editor removes it.
                            // commit writes synchronously before finish, so later readers such as
                            // AnnouncementFragment find no record.
                            editor.putString(AppConfig.RES_SHARED_PREF, null);
                            editor.commit();
                            finish();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onError(String object) {
                    Toast.makeText(getApplicationContext(), "Logging out failed. Please check your internet connection and try again.", Toast.LENGTH_LONG).show();
                }

                @Override
                public void onStatusFalse() {

                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Back is consumed by returning true, so it never closes the activity directly; each
            // press sends another logout request.
            case KeyEvent.KEYCODE_BACK:
                logmeout();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

}
