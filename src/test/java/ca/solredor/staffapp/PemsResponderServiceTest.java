/*
 * Tests PemsResponderService, which is started before each test for a signed-in user with fine
 * location granted and destroyed after it. Its countdown and connection state are read from
 * updatetimer broadcasts and its notification, its WebSocket traffic from server.socketMessages(),
 * and its location posts from the recorded requests. Pushes arrive through PushRelayTest.deliver,
 * while onTop sets the screen in front. That screen decides whether a fix is posted or broadcast
 * to the map, and whether a mission is broadcast or opens HomeActivity. The static ws and
 * offlineLocation are checked directly.
 */
package ca.solredor.staffapp;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.widget.FrameLayout;
import android.widget.TextView;

import ca.solredor.staffapp.server.StandInServer;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import static ca.solredor.staffapp.PushRelayTest.broadcast;
import static ca.solredor.staffapp.PushRelayTest.deliver;
import static ca.solredor.staffapp.PushRelayTest.onTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The responder service TheHome starts: WebSocket, position, and what it does with pushes. */
public class PemsResponderServiceTest extends ServerTestBase {

    private ServiceController<PemsResponderService> service;

    @Before
    public void signInAndStart() throws Exception {
        signIn("jdoe", "secret1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(PemsResponderService.class).create().startCommand(0, 1);
    }

    @After
    public void stopService() {
        service.destroy();
    }

    /**
     * The text lives in the notification's RemoteViews, so the contentView is inflated into a
     * throwaway FrameLayout and its subtext view is read.
     */
    private String notificationText() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TextView text = (TextView) shadowOf(nm).getNotification(159756542).contentView.apply(app, new FrameLayout(app))
                .findViewById(R.id.notification_subtext);
        return text.getText().toString();
    }

    /**
     * Ten seconds lets the countdown run out; the test then waits until exactly one connect
     * message has been sent and the newest updatetimer reports left="false", which is what the
     * connected state looks like here.
     */
    private void connect() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return count("\"type\":\"connect\"") == 1 && "false".equals(broadcast("updatetimer").getStringExtra("left"));
            }
        });
    }

    /**
     * Counts messages containing the fragment, not the number of times it occurs within one
     * message.
     */
    private int count(String part) {
        int n = 0;
        for (String m : server.socketMessages()) {
            n += m.contains(part) ? 1 : 0;
        }
        return n;
    }

    /** A fix of the GPS, which the service asks for every 10 seconds. */
    private void fix(LocationManager lm, double lat) {
        // Advances ten seconds so the service's next request for a fix is due; the idle after the
        // simulated location runs what the service posted on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(-79.38);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts recorded requests whose path ends in updatemylocation, whatever their body.
     */
    private int locationPosts() {
        int n = 0;
        for (RecordedRequest r : server.requests()) {
            n += r.getPath().endsWith("updatemylocation") ? 1 : 0;
        }
        return n;
    }

    @Test
    public void startSubscribesCountsDownConnectsAnswersHeartbeatAndReconnects() throws Exception {
        for (String topic : new String[] {"assets", "assetsneed", "assetlog", "amber", "disaster", "announcement",
                "responder", "waypoint", "isconnected"}) {
            // Each topic must be subscribed with the EAST01- prefix.
            assertTrue(topic, FirebaseMessaging.getInstance().getTopics().contains("EAST01-" + topic));
        }
        // its receivers take no broadcasts from other apps
        for (ShadowApplication.Wrapper r : shadowOf(app).getRegisteredReceivers()) {
            // Every dynamically registered receiver must carry RECEIVER_NOT_EXPORTED; the
            // receiver's first action is the assertion message, so a failure names it.
            assertEquals(r.intentFilter.getAction(0), Context.RECEIVER_NOT_EXPORTED, r.flags & Context.RECEIVER_NOT_EXPORTED);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Three seconds after start the countdown reads 7, in the broadcast and in the
        // notification alike.
        assertEquals("7", broadcast("updatetimer").getStringExtra("left"));
        assertEquals("Disconnected: 7", notificationText());

        server.setSecondsPerUnit(0.01);
        connect();
        // The first socket message is the connect, which carries both the aid and the center_id of
        // the signed-in asset.
        assertTrue(server.socketMessages().get(0).contains("\"aid\":\"1\"")
                && server.socketMessages().get(0).contains("\"center_id\":\"1\""));
        assertEquals("Shepherd Staff is working.", notificationText());
        // The service must answer the server's heartbeat with data "1".
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return count("{\"type\":\"heartbeat\",\"data\":\"1\"}") > 0;
            }
        });

        // the server goes away and comes back: the countdown runs again and the service reconnects
        int port = Uri.parse(server.url()).getPort();
        server.shutdown();
        // Shutting the server down makes the service drop its socket, which shows as a null ws.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return PemsResponderService.ws == null;
            }
        });
        server = new StandInServer();
        server.start(port);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // One second after the new server starts, the restarted countdown reads 9.
        assertEquals("9", broadcast("updatetimer").getStringExtra("left"));
        // The new server has an empty message log, so the count of exactly one connect in
        // connect() holds again.
        connect();

        // the service is stopped and at once started again: it lets go of its socket, the new one connects anew
        service.destroy();
        // destroy clears the static ws at once, before any looper idling.
        assertNull(PemsResponderService.ws);
        service = Robolectric.buildService(PemsResponderService.class).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The current server already logged one connect, so the restarted service's
                // connect makes two.
                return count("\"type\":\"connect\"") == 2;
            }
        });
    }

    @Test
    public void aFixIsPostedOrHandedToTheMapAndKeptOfflineWhenThePostFails() throws Exception {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The idle lets the service register for location before the first fix arrives.
        shadowOf(Looper.getMainLooper()).idle();
        // Only one post is expected, for the 43.61 fix made with Splash on top, so this first fix,
        // made before any screen was set on top, must not be posted.
        fix(lm, 43.60);
        onTop(Splash.class);
        fix(lm, 43.61);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return locationPosts() == 1;
            }
        });
        String body = requestBody("mresponse/updatemylocation");
        assertTrue(body, body.contains("lat=43.61") && body.contains("aid=1"));
        // After a successful post the offline queue sender is not running.
        assertFalse(PemsResponderService.offlineLocation.SendServerIsRunning());

        // With HomeActivity on top, the fix goes to the map as a broadcast of lat/lng JSON scoped
        // to this package, and the post count stays at 1.
        onTop(HomeActivity.class);
        fix(lm, 43.62);
        assertEquals("{\"lat\":43.62,\"lng\":-79.38}", broadcast("updatemylocation").getStringExtra("locationdata"));
        assertEquals(app.getPackageName(), broadcast("updatemylocation").getPackage());
        assertEquals(1, locationPosts());

        // With the server down, the post fails and the fix is stored under the app's external
        // files dir, with lat written as a string.
        server.shutdown();
        onTop(Splash.class);
        fix(lm, 43.63);
        final File offline = new File(app.getExternalFilesDir(null), "offlinelocations/locations.offline");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return offline.exists();
            }
        });
        assertTrue(new String(Files.readAllBytes(offline.toPath()), "UTF-8").contains("\"lat\":\"43.63\""));

        // a send of the queue that does not reach the server keeps it
        PemsResponderService.offlineLocation.sendTheOffLineLocation();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !PemsResponderService.offlineLocation.SendServerIsRunning();
            }
        });
        // A failed resend leaves the queue file in place.
        assertTrue(offline.exists());
    }

    @Test
    public void aSecondShiftInTheSameProcessPostsItsOwnPositions() throws Exception {
        // jdoe ends the shift (the map, left without a fix, loads nothing) and the system stops the service
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildActivity(HomeActivity.class).setup().get().logout();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return prefs().getString("RES", null) == null;
            }
        });
        // Destroyed as the system would do it; static state stays in the process for the next
        // shift.
        service.destroy();

        // kwest logs in on the same phone while the process lives on
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // A second account on the same phone: of its fixes 43.64 and 43.65, one post is expected,
        // and it must carry this account's aid 4 rather than aid 1 from the first shift.
        signIn("kwest", "secret4");
        service = Robolectric.buildService(PemsResponderService.class).create().startCommand(0, 1);
        onTop(Splash.class);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        fix(lm, 43.64);
        fix(lm, 43.65);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return locationPosts() == 1;
            }
        });
        String body = requestBody("mresponse/updatemylocation");
        assertTrue(body, body.contains("lat=43.65") && body.contains("aid=4"));
    }

    @Test
    public void missionsAndCancelsForThisAssetAreRoutedOthersIgnored() throws Exception {
        // asset_id 1 matches the signed-in asset, so this mission is for this device.
        String mission = "{\"asset_id\":1,\"task_id\":\"1\",\"event_id\":\"1\"}";
        onTop(HomeActivity.class);
        // With HomeActivity on top the mission is broadcast; with Splash on top it instead starts
        // HomeActivity with the mission as the requestask extra.
        deliver("requestask", mission);
        assertEquals(mission, broadcast("requestask").getStringExtra("requestask"));

        onTop(Splash.class);
        deliver("requestask", mission);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(mission, opened.getStringExtra("requestask"));

        // A cancel for this asset is re-broadcast under the action tangtanga.
        deliver("cancel_mission", "{\"asset_id\":\"1\",\"event_id\":\"1\"}");
        assertEquals("{\"asset_id\":\"1\",\"event_id\":\"1\"}", broadcast("tangtanga").getStringExtra("cancel_mission"));

        // For asset 4's pushes, the test expects only the two broadcasts the relay makes for each
        // key; the service adds none and opens no screen.
        int sent = shadowOf(app).getBroadcastIntents().size();
        deliver("requestask", "{\"asset_id\":4,\"task_id\":\"2\",\"event_id\":\"2\"}", "cancel_mission", "{\"asset_id\":\"4\"}");
        assertEquals(sent + 2, shadowOf(app).getBroadcastIntents().size());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void deactivationOfThisAssetOpensDeactivateUserAndStops() throws Exception {
        // Deactivating another asset, or a status of "a" for this one, starts nothing and keeps
        // the service running; only aid 1 with asset_stat "d" opens DeactivateUser and stops the
        // service.
        deliver("asset_changed", "{\"assetData\":{\"aid\":\"4\",\"asset_stat\":\"d\"}}");
        deliver("asset_changed", "{\"assetData\":{\"aid\":\"1\",\"asset_stat\":\"a\"}}");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        deliver("asset_changed", "{\"assetData\":{\"aid\":\"1\",\"asset_stat\":\"d\"}}");
        assertEquals(DeactivateUser.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aStreamRequestOpensTheLiveStream() throws Exception {
        String stream = "{\"streamurl\":\"rtmp://localhost/live/1\",\"streamusername\":\"u\",\"streampassword\":\"p\"}";
        // The stream JSON reaches LiveStream unchanged as the serverData extra it reads.
        deliver("requeststream", stream);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(LiveStream.class.getName(), opened.getComponent().getClassName());
        assertEquals(stream, opened.getStringExtra("serverData"));
    }
}
