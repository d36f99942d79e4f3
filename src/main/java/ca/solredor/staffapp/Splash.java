package ca.solredor.staffapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Launcher. Points cs at the saved server link, or at baseurl when none was saved, then opens
 * HomeActivity when a session ("RES") and a token are saved, or Login otherwise.
 */
public class Splash extends Activity {

    public static ServerConfiguration cs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sharedPreferences = getSharedPreferences(AppConfig.SHARED_PREF_NAME, MODE_PRIVATE);
        cs = new ServerConfiguration(getApplicationContext(),
                sharedPreferences.getString(AppConfig.LINK, getString(R.string.baseurl)));

        if (sharedPreferences.getString(AppConfig.RES_SHARED_PREF, null) != null
                && sharedPreferences.getString(AppConfig.TOKEN, null) != null) {
            startActivity(new Intent(this, HomeActivity.class));
        } else {
            startActivity(new Intent(this, Login.class));
        }
        finish();
    }
}
