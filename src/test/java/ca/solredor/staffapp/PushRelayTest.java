/*
 * Tests FirebaseMessagingService, which turns each data key of a push into a broadcast to this
 * package, and provides three static helpers the other test classes use. deliver builds a fresh
 * service and hands it a RemoteMessage, onTop sets the task list ActivityManager reports, and
 * broadcast finds the newest sent broadcast with a given action. One test maps every key to its
 * action and extra. The other shows that nothing passes before a token exists, and that a value
 * that cannot be read drops only its own key.
 */
package ca.solredor.staffapp;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The push relay: each data key of a push becomes its broadcast, once the login state is saved. */
public class PushRelayTest extends ServerTestBase {

    /** Plays FCM's part: a new relay service (it reads the login state when created) gets the push. */
    static void deliver(String... keysAndValues) {
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last key, and a repeated key keeps its last value.
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // The idle afterwards runs whatever the service posted to the main looper.
        Robolectric.buildService(FirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays the system's part of telling which screen is on top. */
    static void onTop(Class<?> screen) {
        Context app = RuntimeEnvironment.getApplication();
        // Only topActivity is set, and the single-task list replaces any list set earlier.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, screen);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /** The latest broadcast of this action sent since the test began, or null. */
    static Intent broadcast(String action) {
        // The list is copied before being reversed, so the shadow's own list keeps its order;
        // after the reverse, the first match is the newest.
        List<Intent> sent = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
        Collections.reverse(sent);
        for (Intent intent : sent) {
            if (action.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void everyKeyReachesItsBroadcastAndAWarningPostsANotification() throws Exception {
        signIn("jdoe", "secret1");
        onTop(Splash.class);
        deliver("asset", "{\"aid\":\"4\"}", "requeststream", "{\"streamurl\":\"rtmp://s/1\"}", "stopstream", "1",
                "reqass", "{\"aid\":\"4\"}", "canreqass", "{\"aid\":\"4\"}", "asset_logged", "{\"aid\":\"3\"}",
                "requestask", "{\"asset_id\":\"1\"}", "cancel_mission", "{\"asset_id\":\"1\"}", "amber", "{\"id\":\"1\"}",
                "dnotification", "{\"d\":{\"update\":\"add\"}}", "chatdisaster", "{\"disaster_id\":\"1\"}",
                "asset_changed", "{\"assetData\":{\"aid\":\"4\",\"asset_stat\":\"a\"}}", "fmctest", "ok",
                "waypoint", "{\"wid\":\"1\"}", "isconnected", "{\"aid\":\"4\"}");

        // Each row is {action, extra key, expected value}; stopstream has no extra key, so only
        // its delivery to this package is checked, and asset_changed's broadcast carries just the
        // inner assetData object.
        String[][] expected = {{"assetupdate", "assetData", "{\"aid\":\"4\"}"},
                {"streamupdate", "serverData", "{\"streamurl\":\"rtmp://s/1\"}"}, {"stopstream", null, null},
                {"reqassistance", "assetneed", "{\"aid\":\"4\"}"}, {"canassistance", "canassetneed", "{\"aid\":\"4\"}"},
                {"asset_logged", "asset_logged", "{\"aid\":\"3\"}"}, {"servicerequestask", "servicerequestask", "{\"asset_id\":\"1\"}"},
                {"cancel_mission", "cancel_mission", "{\"asset_id\":\"1\"}"}, {"amber", "amber", "{\"id\":\"1\"}"},
                {"dnotification", "dnotification", "{\"d\":{\"update\":\"add\"}}"}, {"chat", "chat", "{\"disaster_id\":\"1\"}"},
                {"updateassetdata", "data", "{\"aid\":\"4\",\"asset_stat\":\"a\"}"}, {"fmctest", "data", "ok"},
                {"waypoint", "waypoint", "{\"wid\":\"1\"}"}, {"isconnected", "asset", "{\"aid\":\"4\"}"}};
        for (String[] e : expected) {
            Intent sent = broadcast(e[0]);
            assertTrue(e[0], sent != null && app.getPackageName().equals(sent.getPackage()));
            if (e[1] != null) {
                assertEquals(e[0], e[2], sent.getStringExtra(e[1]));
            }
        }
        // The dnotification add, with Splash on top, posts a warning that has a tap intent.
        Notification warning = notifications().get(0);
        assertEquals("Warning has been created. Tap to view.", shadowOf(warning).getContentText().toString());
        assertTrue(warning.contentIntent != null);
    }

    @Test
    public void nothingPassesBeforeLoginAndABadValueDropsOnlyItsKey() throws Exception {
        // RES is saved but no token exists yet, so the fmctest push below must produce no
        // broadcast.
        app.getSharedPreferences(AppConfig.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit()
                .putString(AppConfig.RES_SHARED_PREF, "{\"aid\":\"1\"}").commit();
        deliver("fmctest", "early");
        assertNull(broadcast("fmctest"));

        // Starting the instance ID service supplies the token, after which pushes pass.
        Robolectric.buildService(FirebaseInstanceIDService.class).create().startCommand(0, 1);
        onTop(HomeActivity.class);
        // asset_changed has no assetData, so no updateassetdata is sent, while fmctest in the same
        // push still gets through.
        deliver("asset_changed", "{\"aid\":\"1\"}", "fmctest", "late", "dnotification", "{\"d\":{\"update\":\"add\"}}");
        assertNull(broadcast("updateassetdata"));
        assertEquals("late", broadcast("fmctest").getStringExtra("data"));
        // With HomeActivity on top, the warning has no tap hint and no contentIntent.
        Notification warning = notifications().get(0);
        assertEquals("Warning has been created. ", shadowOf(warning).getContentText().toString());
        assertNull(warning.contentIntent);

        // A delete update posts no new notification, so the count stays at 1.
        deliver("dnotification", "{\"d\":{\"update\":\"delete\"}}");
        assertEquals(1, notifications().size());
    }
}
