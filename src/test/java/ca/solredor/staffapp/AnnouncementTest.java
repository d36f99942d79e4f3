/*
 * Robolectric tests of the announcement screens against the test server of ServerTestBase: the
 * saved list reached from the home drawer, viewing an announcement with image and video
 * attachments, saving and discarding, a picture that never loads, and announcement pushes through
 * FirebaseMessagingService. Helpers open a screen and then poll with idleUntil until its views
 * reach a loaded state, so the asserts do not see a half-filled screen. Tests that count
 * notifications read the shadow NotificationManager, whose list keeps growing across pushes within
 * one test.
 */
package ca.solredor.staffapp;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AnnouncementTest extends ServerTestBase {

    /**
     * Kept so tests can pause and resume the home screen, after which they expect the saved list
     * to be fetched again.
     */
    private ActivityController<HomeActivity> home;

    /** Signs in and opens the home screen, as the running app is when a push or a tap comes. */
    private HomeActivity home(String user, String pass) throws Exception {
        // The session must exist before HomeActivity starts; setup takes the activity through
        // create, start and resume.
        signIn(user, pass);
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        return home.get();
    }

    /** Opens Announcements from the drawer and returns the saved list's rows once loaded. */
    private ListView savedList(HomeActivity h) throws Exception {
        ((NavigationView) h.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_message, 0);
        // The list view can exist before its rows arrive, so the wait also needs the loading view
        // gone.
        idleUntil(() -> h.findViewById(R.id.report_listView) != null && h.findViewById(R.id.loading).getVisibility() == View.GONE);
        return (ListView) h.findViewById(R.id.report_listView);
    }

    private TextView row(ListView list, int i) {
        // Builds a fresh row with no recycled view, so the text read is the adapter's current data
        // at i.
        return (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.ann_subject);
    }

    /** Opens the announcement and waits until it is shown with its attachments, or said to be gone. */
    private Announcement open(Intent intent) throws Exception {
        final Announcement a = Robolectric.buildActivity(Announcement.class, intent).setup().get();
        // Two end states count as loaded: title filled with the attachment loading view gone, or
        // the content holder hidden, as for an announcement that is no longer available.
        idleUntil(() -> text(a, R.id.tit).length() > 0 && (a.findViewById(R.id.loading).getVisibility() == View.GONE
                || a.findViewById(R.id.layout_holder).getVisibility() != View.VISIBLE));
        return a;
    }

    private static String text(Announcement a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private Intent announcement(String id) {
        // The id goes under data; tests add a saved extra to open it as an entry of the saved
        // list.
        return new Intent(app, Announcement.class).putExtra("data", id);
    }

    @Test
    public void savedListOpensTheAnnouncementWithoutSave() throws Exception {
        ListView list = savedList(home("jdoe", "secret1"));
        assertEquals(1, list.getAdapter().getCount());
        TextView first = row(list, 0);
        assertEquals("Subject: Radio check", first.getText().toString());

        first.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        // The saved list passes saved=1; in that mode the screen is expected to hide save and show
        // discard.
        assertEquals("1", started.getStringExtra("saved"));
        Announcement a = open(started);
        assertEquals("Radio check", text(a, R.id.subject));
        assertEquals("Radio check every hour on channel 4.", text(a, R.id.content));
        assertEquals("No Attachment Included", text(a, R.id.attNot));
        assertEquals(View.GONE, a.findViewById(R.id.savebut).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.disbut).getVisibility());
    }

    @Test
    public void viewShowsImageAndVideoAttachmentsOrSaysTheAnnouncementIsGone() throws Exception {
        home("jdoe", "secret1");
        final Announcement a = open(announcement("1"));
        assertEquals("Shift change", text(a, R.id.subject));
        assertEquals("DATE: May 01,2024 07:00 AM", text(a, R.id.daterelease));
        final ListView att = (ListView) a.findViewById(R.id.att);
        idleUntil(() -> a.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(2, att.getAdapter().getCount());
        ImageView image = (ImageView) att.getAdapter().getView(0, null, att).findViewById(R.id.dImage);
        // A loaded image attachment is drawn as a bitmap, while a video attachment shows the
        // ic_vid icon and, when tapped, opens the file's server URL with ACTION_VIEW.
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        ImageView video = (ImageView) att.getAdapter().getView(1, null, att).findViewById(R.id.dImage);
        assertEquals(R.drawable.ic_vid, shadowOf(video.getDrawable()).getCreatedFromResId());
        video.performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals(server.url() + "assets/announcement/1/briefing.mp4", play.getDataString());

        Announcement gone = open(announcement("2"));
        assertEquals("THIS ANNOUNCEMENT IS NO LONGER AVAILABLE", text(gone, R.id.tit));
        assertEquals(View.GONE, gone.findViewById(R.id.layout_holder).getVisibility());
    }

    @Test
    public void theScreenAnswersWhileAPictureIsStillLoading() throws Exception {
        home("jdoe", "secret1");
        ServerSocket held = new ServerSocket(0); // takes the picture's request and never answers
        // Repointing the shared Splash.cs sends this screen's later requests to the held port.
        Splash.cs = new ServerConfiguration(app, "http://localhost:" + held.getLocalPort() + "/");
        final Announcement a = Robolectric.buildActivity(Announcement.class, announcement("1")).setup().get();
        idleUntil(() -> text(a, R.id.subject).equals("Shift change"));
        // The subject is already shown while the loading view is still visible, so the text does
        // not wait for the attachment.
        assertEquals(View.VISIBLE, a.findViewById(R.id.loading).getVisibility());
        // Closing the socket ends the stalled request; the screen must then hide the loading view,
        // with one attachment listed.
        held.close();
        idleUntil(() -> a.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(1, ((ListView) a.findViewById(R.id.att)).getAdapter().getCount());
    }

    @Test
    public void saveAndDiscardChangeTheSavedList() throws Exception {
        final HomeActivity h = home("jdoe", "secret1");
        final ListView list = savedList(h);
        Announcement a = open(announcement("1"));
        a.findViewById(R.id.savebut).performClick();
        idleUntil(a::isFinishing);
        // After the pause and resume the saved list is expected to hold the just-saved
        // announcement as its second row.
        home.pause().resume();
        idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals("Subject: Shift change", row(list, 1).getText().toString());

        // Each announcement is reopened in saved mode and discarded; after both, the list is empty
        // and the empty-list text shows.
        for (String id : new String[]{"3", "1"}) {
            a = open(announcement(id).putExtra("saved", "1"));
            a.findViewById(R.id.disbut).performClick();
            idleUntil(a::isFinishing);
        }
        home.pause().resume();
        idleUntil(() -> h.findViewById(R.id.ti).getVisibility() == View.VISIBLE);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("No saved Messages", ((TextView) h.findViewById(R.id.ti)).getText().toString());
    }

    /** Delivers an announcement push as FCM would; returns how many notifications are showing. */
    private int push(String filter) throws Exception {
        // The announcement travels as a JSON string under the announcement key; filter is either
        // all or a JSON object of employer name, bases and staff categories.
        String ann = new JSONObject().put("announcement_id", "1").put("target", "responders").put("filter", filter).toString();
        Robolectric.buildService(FirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap("announcement", ann)));
        // The count covers every notification shown so far in the test, not only this push's.
        return notifications().size();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void pushForAllWaitsForTheTokenAndOpensTheAnnouncement() throws Exception {
        home("jdoe", "secret1");
        // With the token removed the first push must show nothing; after the token service runs,
        // the same push notifies.
        app.getSharedPreferences(AppConfig.SHARED_PREF_NAME, Context.MODE_PRIVATE).edit().remove(AppConfig.TOKEN).commit();
        assertEquals(0, push("all"));
        Robolectric.buildService(FirebaseInstanceIDService.class).create().startCommand(0, 1);
        assertEquals(1, push("all"));
        Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        assertEquals(Announcement.class.getName(), tap.getComponent().getClassName());
        Announcement a = open(tap);
        assertEquals("Shift change", text(a, R.id.subject));
        // Back from an announcement opened through the notification's intent finishes it and
        // starts no other screen.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(a.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // a tap in the system tray brings the push's own data; Back then leads to log in
        a = open(new Intent(app, Announcement.class).putExtra("announcement", new JSONObject().put("announcement_id", "1").toString()));
        assertEquals("Shift change", text(a, R.id.subject));
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Opened with only the push's data, Back starts Login instead.
        assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void filteredPushNotifiesOnlyWhenEmployerBaseOrStaffCategoryMatch() throws Exception {
        // Only signed in; no home screen is open for these pushes.
        signIn("jdoe", "secret1");
        // Counts are cumulative: the user's employer adds one, another employer adds none, base 1
        // with staff category 2 adds one, and base 1 with category 3 adds none.
        assertEquals(1, push("{\"empname\":\"SOLREDOR\"}"));
        assertEquals(1, push("{\"empname\":\"Westside Care\"}"));
        assertEquals(2, push("{\"empname\":\"\",\"bases\":[1],\"staff_filter\":[2]}"));
        assertEquals(2, push("{\"bases\":[1],\"staff_filter\":[3]}"));
    }
}
