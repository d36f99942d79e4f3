package ca.solredor.staffapp;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import ca.solredor.staffapp.server.StandInServer;

import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the server stand-in on the port R.string.baseurl names and the app through Splash. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected Application app;
    protected StandInServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-test-01");
        // the service keeps its location client and socket in statics, which outlive a test
        PemsResponderService.mGoogleApiClient = null;
        PemsResponderService.ws = null;
        server = new StandInServer();
        server.start(Uri.parse(app.getString(R.string.baseurl)).getPort());
        Robolectric.buildActivity(Splash.class).setup();
        shadowOf(app).clearNextStartedActivities();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Saves what the access code and a login leave behind (configuration, link, RES, token). */
    protected JSONObject signIn(String username, String password) throws Exception {
        JSONObject configuration = post("mresponse/getlink", "access_code", "EAST01").getJSONObject("data");
        JSONObject res = post("mresponse/login", "username", username, "password", password, "token", "token-test",
                "device_id", "device-test-01", "device_name", "test").getJSONObject("data");
        app.getSharedPreferences(AppConfig.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(AppConfig.CONFIGURATION, configuration.toString())
                .putString(AppConfig.LINK, configuration.getString("base_url"))
                .putString(AppConfig.RES_SHARED_PREF, res.toString())
                .putString(AppConfig.TOKEN, "token-test").commit();
        return res;
    }

    protected SharedPreferences prefs() {
        return app.getSharedPreferences(AppConfig.SHARED_PREF_NAME, Context.MODE_PRIVATE);
    }

    /** The body of the first request the stand-in got on a path ending so, or null. */
    protected String requestBody(String path) {
        for (RecordedRequest r : server.requests()) {
            if (r.getPath().endsWith(path)) {
                return r.getBody().readUtf8();
            }
        }
        return null;
    }

    /** Posts a form to the stand-in as another party (the dispatcher, another device) would. */
    protected JSONObject post(String path, String... fields) throws Exception {
        FormBody.Builder form = new FormBody.Builder();
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        Request request = new Request.Builder().url(server.url() + path).post(form.build()).build();
        return new JSONObject(new OkHttpClient().newCall(request).execute().body().string());
    }

    /** Runs the main looper until the condition holds, as the app waits for the network. */
    protected static void idleUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        assertTrue("condition not reached in time", condition.call());
    }
}
