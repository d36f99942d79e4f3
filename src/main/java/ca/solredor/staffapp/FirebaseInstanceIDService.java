/*
 * Runs when Firebase issues a new token: stores it in the app's shared preferences, then
 * broadcasts it to receivers in this app.
 */
package ca.solredor.staffapp;

import android.content.Intent;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Saves each new FCM token under "token" and broadcasts it as "tokenarrived", which Login waits
 * for.
 */
public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();

        SharedPreferences.Editor editor = getSharedPreferences(AppConfig.SHARED_PREF_NAME, MODE_PRIVATE).edit();
        editor.putString(AppConfig.TOKEN, token);
        // commit writes synchronously, so the stored token is in place before any receiver of the
        // broadcast reads preferences.
        editor.commit();

        Intent tokenArrived = new Intent("tokenarrived");
        tokenArrived.putExtra("token", token);
        // Limits delivery to receivers inside this package.
        tokenArrived.setPackage(getPackageName());
        sendBroadcast(tokenArrived);
    }
}
