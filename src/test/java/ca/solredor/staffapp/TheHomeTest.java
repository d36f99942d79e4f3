/*
 * Runs the map fragment TheHome inside HomeActivity against the local StandInServer. openMap signs
 * in, grants location, feeds a GPS fix, builds HomeActivity, creates the service it asks for by
 * hand, and waits for the twelve markers. Tests then act as the server or another device would:
 * pushes through FirebaseMessagingService, broadcasts, or taps on map, buttons and dialogs.
 * Markers are found by the JSON snippet each one carries, holding a type and a data string.
 * Requests are read back from the server's log, views are flattened to text, and shutting the
 * server down or restarting it on the same port stands for the network dropping and returning.
 */
package ca.solredor.staffapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.solredor.staffapp.server.StandInServer;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The responder map (TheHome in HomeActivity) against the server stand-in; the stand-in map is the screen. */
@Config(shadows = WayPointsTest.MainThreadMap.class, instrumentedPackages = "com.google.android.gms.maps")
public class TheHomeTest extends ServerTestBase {

    /**
     * Written with single quotes so json() can turn them into JSON. Both tasks are for asset 1,
     * the aid the app posts for itself in these tests, and they differ in task and event.
     */
    private static final String TASK1 = "{'task_id':'1','asset_id':'1','event_id':'1'}";
    private static final String TASK2 = "{'task_id':'2','asset_id':'1','event_id':'2'}";

    /**
     * Set by openMap, which every test calls first, so these stay null until then.
     */
    private ActivityController<HomeActivity> controller;
    private TheHome home;
    private GoogleMap map;

    /**
     * Signs jdoe in with a fix and opens HomeActivity as Splash does; the service TheHome starts is
     * created as the system would, and the device can play the alarm sound.
     */
    private void openMap(boolean permitted, Intent launch) throws Exception {
        // The login response and token must be in prefs before HomeActivity is built. The aid=1
        // and login_id=100 that the app later posts come from this saved session.
        signIn("jdoe", "secret1");
        if (permitted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // The shadow LocationManager gets the fix before the activity exists. The first test
        // expects the camera exactly at these coordinates.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.6510);
        fix.setLongitude(-79.3890);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Robolectric's MediaPlayer needs MediaInfo for a data source before it can prepare it.
        // This provider answers every source with empty info, so the alarm sound can play.
        ShadowMediaPlayer.setMediaInfoProvider(alarm -> new ShadowMediaPlayer.MediaInfo());
        // create and start run first so the service intent is queued. Robolectric never runs
        // started services itself, so the service is created by hand before postCreate and resume.
        controller = Robolectric.buildActivity(HomeActivity.class, launch).create().start();
        Robolectric.buildService(PemsResponderService.class, shadowOf(app).getNextStartedService()).create();
        controller.postCreate(null).resume().visible();
        // Returns null, and every later step fails, if HomeActivity put another fragment in
        // frame_container.
        home = (TheHome) controller.get().getSupportFragmentManager().findFragmentById(R.id.frame_container);
        // Without permission only the map object is awaited. With permission, 2 bases, 2 staff, 2
        // centres, 1 waypoint of each kind, 1 disaster, 1 amber and 2 buildings make the 12
        // markers awaited.
        idleUntil(() -> home.mMap != null && (!permitted || home.mMap.getMarkers().size() == 12));
        map = home.mMap;
    }

    private void openMap() throws Exception {
        openMap(true, null);
    }

    /**
     * Any apostrophe inside a value would also become a double quote, so test data avoids them.
     */
    private static String json(String quoted) {
        return quoted.replace('\'', '"');
    }

    /** The first marker of the kind whose snippet data holds the text. */
    private Marker marker(String type, String data) throws Exception {
        for (Marker m : map.getMarkers()) {
            // Each marker must carry a JSON snippet with type and data, or this throws.
            JSONObject s = new JSONObject(m.getSnippet());
            // data is matched as a substring and the first match in getMarkers order wins, so "1"
            // would also match data holding 10 or 21.
            if (s.getString("type").equals(type) && s.getString("data").contains(data)) {
                return m;
            }
        }
        return null;
    }

    /**
     * getMarkers also returns hidden markers, so a count only drops when the app removes a marker.
     */
    private int count(String type) throws Exception {
        int n = 0;
        for (Marker m : map.getMarkers()) {
            n += new JSONObject(m.getSnippet()).getString("type").equals(type) ? 1 : 0;
        }
        return n;
    }

    /** Every text a view shows, joined with "|". */
    private static String shown(View v) {
        // A TextView, which includes Button and EditText, ends the descent. For example, a group
        // holding TextViews "A" and "B" gives "A|B|", while other leaf views add nothing.
        if (v instanceof TextView) {
            return ((TextView) v).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                sb.append(shown(((ViewGroup) v).getChildAt(i)));
            }
        }
        return sb.toString();
    }

    /** The decoded form of the last request to the path, or null. */
    private String posted(String path) throws Exception {
        // Each match overwrites the last, so the last request to the exact path wins; the leading
        // slash is added here. The body is cloned so later calls can read it again, and it is
        // URL-decoded so tests match plain text such as spaces in a reason.
        String body = null;
        for (RecordedRequest r : server.requests()) {
            if (r.getPath().equals("/" + path)) {
                body = URLDecoder.decode(r.getBody().clone().readUtf8(), "UTF-8");
            }
        }
        return body;
    }

    /**
     * Used where the number of calls matters, such as a single cancel post.
     */
    private int requested(String path) {
        int n = 0;
        for (RecordedRequest r : server.requests()) {
            n += r.getPath().equals("/" + path) ? 1 : 0;
        }
        return n;
    }

    /** A push as Firebase delivers it; marker moves take a second to play. */
    private void push(String key, String quoted) {
        // Each push gets a new service instance whose message holds one data entry; its key picks
        // the handler. The 1100 ms of looper time covers the one-second marker animation, so
        // positions are final when asserted.
        Robolectric.buildService(FirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage(Collections.singletonMap(key, json(quoted))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Drains only what is due on the main looper, without moving the clock, so delayed work still
     * waits.
     */
    private void broadcast(String action, String extra, String quoted) {
        app.sendBroadcast(new Intent(action).putExtra(extra, json(quoted)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches TheHome's view only; views in dialogs are not found.
     */
    private View find(int id) {
        return home.getView().findViewById(id);
    }

    /**
     * Returns null when the key is absent, which tests use to see a mission cleared.
     */
    private String pref(String key) {
        return app.getSharedPreferences("pemsresponseapp", Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Each call consumes one started intent, so calls must follow the order in which the taps
     * started activities.
     */
    private Intent nextStarted() {
        return shadowOf(controller.get()).getNextStartedActivity();
    }

    /**
     * Uses the same port from R.string.baseurl, so the link the app saved works again. The new
     * instance's request log starts empty, so posted() afterwards only sees new requests.
     */
    private void restartServer() throws Exception {
        server = new StandInServer();
        server.start(Uri.parse(app.getString(R.string.baseurl)).getPort());
    }

    @Test
    public void mapLoadsMyPositionAndTheMarkersOfMyCentreWithTheirInfoWindows() throws Exception {
        openMap();

        assertEquals(new LatLng(43.651, -79.389), map.getCameraTarget());
        assertEquals(15f, map.getCameraZoom(), 0);
        // The location post carries the fix plus aid and login_id from the saved login response.
        String located = posted("mresponse/updatemylocation");
        assertTrue(located, located.contains("lat=43.651") && located.contains("aid=1") && located.contains("login_id=100"));
        // The first dialog shown is the map-preparing progress dialog, and it must be closed once
        // loading finishes.
        ProgressDialog wait = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
        assertEquals("Please wait while we are preparing your map.", shadowOf(wait).getMessage());
        assertFalse(wait.isShowing());
        // kwest (centre 2), mlocked (not connected), a note not broadcast and centre 2's disaster are left out
        assertEquals(2, count("w"));
        assertEquals(2, count("assets"));
        assertNull(marker("assets", "2"));
        assertEquals(2, count("rc"));
        assertEquals(1, count("owp"));
        assertEquals(1, count("mwp"));
        assertEquals(1, count("d"));
        assertEquals(1, count("amber"));
        assertEquals(2, count("building"));
        // A waypoint's colour picks a drawable resource, while building icons are bitmaps rather
        // than resources.
        assertEquals(R.drawable.blue_waymarker, marker("owp", "2").getIcon().getResourceId());
        assertNotNull(marker("building", "Harbour").getIcon().getBitmap());

        // performMarkerClick returns the info window view, and each marker kind labels its fields
        // differently.
        assertTrue(shown(map.performMarkerClick(marker("w", "1"))).contains("BASE NAME:Fire Station 1|CONTACT #:416-555-0300|CATEGORY:Fire"));
        assertTrue(shown(map.performMarkerClick(marker("assets", "3"))).contains("ASSET NAME:Ben Busy|Address:40 Yonge St"));
        assertTrue(shown(map.performMarkerClick(marker("rc", "2"))).contains("Name:West Response Centre"));
        assertTrue(shown(map.performMarkerClick(marker("d", "1"))).contains("Don River flood|Lower Don Trail"));
        assertTrue(shown(map.performMarkerClick(marker("amber", "1"))).contains("Tom Smith, 8"));
        assertTrue(shown(map.performMarkerClick(marker("building", "Harbour"))).contains("Harbour Chemicals Ltd|Address: 200 Cherry St, Toronto|Type: Industrial"));
        assertTrue(shown(map.performMarkerClick(marker("owp", "2"))).contains("Staff Name:Ben Busy|Subject: Road closure"));
        assertTrue(shown(map.performMarkerClick(marker("mwp", "1"))).contains("Staff Name:Jane Doe|Subject: Blocked hydrant"));
    }

    @Test
    public void withoutLocationPermissionTheMapStaysEmpty() throws Exception {
        openMap(false, null);
        // Two seconds of looper time let any delayed loading run. Nothing may have fetched map
        // data or posted a location.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(map.getMarkers().isEmpty());
        // The double slash is part of the exact path the map data request uses.
        assertEquals(0, requested("mapi//getmap"));
        assertNull(posted("mresponse/updatemylocation"));
    }

    @Test
    public void aFixThatCannotBePostedIsQueuedAndSentAfterTheNextGoodOne() throws Exception {
        openMap();
        // The file existing means a fix is waiting to be sent, and its removal means the queue was
        // flushed.
        File queue = new File(app.getExternalFilesDir(null), "offlinelocations/locations.offline");

        server.shutdown();
        // a fix queued later than the queue was made carries its own time
        Thread.sleep(1100);
        // Uses the same format as date_added, so comparing the strings orders the times. The
        // queued fix's date_added must be at or after this moment.
        String queuedFrom = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // The server is down, so this fix fails to post and goes to the queue file.
        broadcast("updatemylocation", "locationdata", "{'lat':43.652,'lng':-79.388}");
        idleUntil(queue::exists);
        restartServer();
        // A fix that posts successfully also flushes the queue to updateofflinelocation, after
        // which the file is deleted.
        broadcast("updatemylocation", "locationdata", "{'lat':43.653,'lng':-79.387}");
        idleUntil(() -> !queue.exists() && posted("mresponse/updateofflinelocation") != null);

        assertTrue(posted("mresponse/updatemylocation").contains("lat=43.653"));
        String sent = posted("mresponse/updateofflinelocation");
        assertTrue(sent, sent.contains("lat=43.652") && sent.contains("lng=-79.388") && sent.contains("aid=1"));
        // Takes date_added up to the next & from the decoded form.
        Matcher added = Pattern.compile("date_added=([^&]*)").matcher(sent);
        assertTrue(sent, added.find() && added.group(1).compareTo(queuedFrom) >= 0);
    }

    @Test
    public void pushesMoveShowHideAndSwapTheMarkers() throws Exception {
        openMap();
        // The same Marker objects are kept, so later checks see them moved, hidden or re-iconed
        // rather than replaced. The bitmap is kept to compare identity.
        Marker ben = marker("assets", "3");
        Marker me = marker("assets", "1");
        Bitmap icon = ben.getIcon().getBitmap();

        // Moving another staff member leaves the camera alone. Moving asset 1 also recentres the
        // camera, because set-centre is on by default.
        push("asset", "{'aid':3,'lat':43.648,'lng':-79.37}");
        assertEquals(new LatLng(43.648, -79.37), ben.getPosition());
        assertEquals(new LatLng(43.651, -79.389), map.getCameraTarget());
        push("asset", "{'aid':1,'lat':43.655,'lng':-79.385}");
        assertEquals(new LatLng(43.655, -79.385), me.getPosition());
        assertEquals(new LatLng(43.655, -79.385), map.getCameraTarget());

        // reqass gives a new bitmap, and canreqass must bring back the very same Bitmap object,
        // not an equal copy.
        push("reqass", "{'aid':3}");
        assertNotSame(icon, ben.getIcon().getBitmap());
        push("canreqass", "{'aid':3}");
        assertSame(icon, ben.getIcon().getBitmap());

        // Logout hides staff 3. Login for aid 2, which had no marker, adds one at the position the
        // server holds for it.
        push("asset_logged", "{'action':'logout','logs':{'aid':3}}");
        assertFalse(ben.isVisible());
        push("asset_logged", "{'action':'login','logs':{'aid':2}}");
        assertEquals(new LatLng(43.648, -79.378), marker("assets", "2").getPosition());
        // thestatus '0' hides the signed-in staff's own marker.
        push("isconnected", "{'aid':1,'thestatus':'0'}");
        assertFalse(me.isVisible());

        // Amber and disaster pushes add or remove by id. The disaster for rc_id 2 is not shown, so
        // 1 initial + 1 added − 1 removed leaves one disaster marker.
        push("amber", "{'amberdata':{'update':'add','id':2,'lat':43.7,'lng':-79.4,'amber_name':'Ann','amber_address':'x','amber_desc':'y'}}");
        push("amber", "{'amberdata':{'update':'remove','id':1}}");
        assertEquals(new LatLng(43.7, -79.4), marker("amber", "Ann").getPosition());
        assertNull(marker("amber", "Tom"));
        push("dnotification", "{'d':{'update':'add','id':3,'rc_id':'1','lat':43.61,'lng':-79.35,'disaster_name':'Gas leak'}}");
        push("dnotification", "{'d':{'update':'add','id':4,'rc_id':'2','lat':43.62,'lng':-79.5,'disaster_name':'West'}}");
        push("dnotification", "{'d':{'update':'remove','id':1}}");
        assertNotNull(marker("d", "Gas leak"));
        assertEquals(1, count("d"));

        // Fields shared by the added note; adding broadcast yes and Yellow makes it another staff
        // member's waypoint.
        String note = "'wid':'4','aid':'3','login_id':'17','asset_rcId':'1','lat':43.66,'lng':-79.36,'subject':'Ice','asset_name':'Ben Busy','date_created':'2024-05-02 10:00'";
        push("waypoint", "{'action':'add','waypointdata':{" + note + ",'broadcast':'yes','wcolor':'Yellow'}}");
        assertEquals(R.drawable.yello_waymarker, marker("owp", "4").getIcon().getResourceId());
        push("waypoint", "{'action':'edit','waypointdata':{'wid':'2','aid':'3','login_id':'17','lat':43.6,'lng':-79.3,'broadcast':'yes','wcolor':'Black'}}");
        assertEquals(new LatLng(43.6, -79.3), marker("owp", "2").getPosition());
        assertEquals(R.drawable.black_waymarker, marker("owp", "2").getIcon().getResourceId());
        // Editing waypoint 2 with broadcast 'no' removes it, and the remove drops waypoint 4, so 1
        // initial + 1 added − 2 gives 0.
        push("waypoint", "{'action':'edit','waypointdata':{'wid':'2','aid':'3','login_id':'17','lat':43.6,'lng':-79.3,'broadcast':'no','wcolor':'Black'}}");
        push("waypoint", "{'action':'remove','waypointdata':{'wid':'4','aid':'3'}}");
        assertEquals(0, count("owp"));

        // The existing marker's info window picks up the new name and address; no new marker is
        // made.
        push("asset_changed", "{'assetData':{'aid':'1','asset_name':'Jane Doe-Roy','asset_address':'1 Bay St'}}");
        assertTrue(shown(map.getInfoWindowView(me)).contains("ASSET NAME:Jane Doe-Roy|Address:1 Bay St"));
    }

    @Test
    public void requestAssistanceThenCancelItOnceTheNetworkIsBack() throws Exception {
        openMap();
        Button reqAss = (Button) find(R.id.reqAss);
        Marker me = marker("assets", "1");
        Bitmap icon = me.getIcon().getBitmap();

        // rsent in prefs becomes "1" once the server accepts the request, and the button turns
        // into a cancel.
        reqAss.performClick();
        idleUntil(() -> "1".equals(pref("rsent")));
        // ic_check marks a success message and ic_cross a failure, so the icon tells the outcome
        // apart.
        assertEquals("Please wait while we process your request.", progressMessage(R.drawable.ic_check));
        assertEquals("CANCEL REQUEST", reqAss.getText().toString());
        assertTrue(posted("mresponse/requestassistance").contains("aid=1"));
        assertNotSame(icon, me.getIcon().getBitmap());

        // With the server down the cancel fails, so the label and the changed icon stay.
        server.shutdown();
        reqAss.performClick();
        idleUntil(() -> "Cancel failed. Please try again!".equals(progressMessage(R.drawable.ic_cross)));
        assertEquals("CANCEL REQUEST", reqAss.getText().toString());
        restartServer();
        reqAss.performClick();
        idleUntil(() -> "0".equals(pref("rsent")));
        assertEquals("Your emergency request has been cancelled", progressMessage(R.drawable.ic_check));
        assertEquals("REQUEST ASSISTANCE", reqAss.getText().toString());
        assertTrue(posted("mresponse/cancelrequestassistance").contains("aid=1"));
        // The cancel restores the original Bitmap object on the signed-in staff's marker.
        assertSame(icon, me.getIcon().getBitmap());
    }

    /** The message of the latest progress dialog when it shows the icon, else null. */
    private String progressMessage(int icon) {
        // Assumes the latest dialog is a ProgressDialog. Returning null while the icon differs
        // lets idleUntil poll until the expected outcome shows.
        ProgressDialog p = (ProgressDialog) ShadowDialog.getLatestDialog();
        Drawable shownIcon = ((ProgressBar) p.findViewById(android.R.id.progress)).getIndeterminateDrawable();
        return shadowOf(shownIcon).getCreatedFromResId() == icon ? shadowOf(p).getMessage().toString() : null;
    }

    @Test
    public void hideOrShowMeCentreOnMeAndChangeTheMapType() throws Exception {
        openMap();
        Button hide = (Button) find(R.id.hideasset);
        // command=TRUE hides and command=FALSE shows. A failed call keeps the label and only
        // toasts.
        hide.performClick();
        idleUntil(() -> hide.getText().toString().equals("HIDDEN"));
        assertTrue(posted("mresponse/assetcommand").contains("command=TRUE"));
        hide.performClick();
        idleUntil(() -> hide.getText().toString().equals("VISIBLE"));
        assertTrue(posted("mresponse/assetcommand").contains("command=FALSE"));
        server.shutdown();
        hide.performClick();
        idleUntil(() -> "Request failed! please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("VISIBLE", hide.getText().toString());

        Button centre = (Button) find(R.id.bu1);
        map.performMarkerClick(marker("w", "1"));
        // The first tap turns set-centre off (grey), after which the app's own moves no longer pan
        // the camera. The second tap turns it back on (blue).
        centre.performClick();
        assertEquals("Set center disabled", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.GRAY, centre.getCurrentTextColor());
        assertEquals(new LatLng(43.651, -79.389), map.getCameraTarget());
        push("asset", "{'aid':1,'lat':43.655,'lng':-79.385}");
        assertEquals(new LatLng(43.651, -79.389), map.getCameraTarget());
        centre.performClick();
        assertEquals("Set center Enabled, you will always appear in the center of the map.", ShadowToast.getTextOfLatestToast());
        assertEquals(Color.BLUE, centre.getCurrentTextColor());

        // Each map type button sets the map type directly, with no server call.
        find(R.id.sat).performClick();
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, map.getMapType());
        find(R.id.ter).performClick();
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, map.getMapType());
        find(R.id.normal).performClick();
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, map.getMapType());
    }

    /** The device's geocoder, knowing one city. */
    @Implements(Geocoder.class)
    public static class OneCityGeocoder {
        /**
         * Only the exact name Hamilton gives one address. Any other name gives an empty list,
         * which the app answers with an ERROR toast and no camera move.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> found = new ArrayList<>();
            if (name.equals("Hamilton")) {
                Address a = new Address(Locale.CANADA);
                a.setLocality("Hamilton");
                a.setLatitude(43.2557);
                a.setLongitude(-79.8711);
                found.add(a);
            }
            return found;
        }
    }

    @Test
    @Config(shadows = OneCityGeocoder.class)
    public void aPlacePickedInTheSearchMovesTheCamera() throws Exception {
        openMap();
        // The autocomplete fragment's view is the EditText itself, so a search is driven by
        // setting text and sending the IME search action.
        EditText search = (EditText) home.getChildFragmentManager().findFragmentById(R.id.place_autocomplete_fragment).getView();
        search.setText("Hamilton");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(new LatLng(43.2557, -79.8711), map.getCameraTarget());
        assertEquals(15f, map.getCameraZoom(), 0);

        search.setText("Atlantis");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("ERROR", ShadowToast.getTextOfLatestToast());
        assertEquals(new LatLng(43.2557, -79.8711), map.getCameraTarget());
    }

    /** The mission alarm dialog on screen. */
    private Dialog missionDialog() {
        // Keeps the last shown dialog that has a viewInMap button, so a newer alarm wins over an
        // older one.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            found = d.findViewById(R.id.viewInMap) != null ? d : found;
        }
        return found;
    }

    @Test
    public void aMissionIsViewedAcceptedAndUpdatedThenTheNextOneIsTakenAndRejected() throws Exception {
        openMap();
        // A requestask broadcast raises the alarm dialog and stores the task as taskpending.
        broadcast("requestask", "requestask", TASK1);
        Dialog alarm = missionDialog();
        assertTrue(alarm.isShowing());
        assertEquals(json(TASK1), pref("taskpending"));
        // viewInMap loads the person needing help as a help marker, centres on it and closes the
        // alarm.
        alarm.findViewById(R.id.viewInMap).performClick();
        idleUntil(() -> marker("help", "Maria") != null);
        Marker maria = marker("help", "Maria");
        assertEquals(new LatLng(43.662, -79.34), maria.getPosition());
        assertEquals(maria.getPosition(), map.getCameraTarget());
        assertFalse(alarm.isShowing());
        // while a mission is on the map another one is not taken
        broadcast("requestask", "requestask", TASK2);
        assertEquals(json(TASK1), pref("taskpending"));

        // Accept posts accepttask and hides the accept/reject pane once the server answers.
        find(R.id.paneAccept).performClick();
        idleUntil(() -> find(R.id.acceptRejectPane).getVisibility() == View.GONE);
        assertTrue(posted("mresponse/accepttask").contains("task_id=1"));
        map.performInfoWindowClick(maria);
        Dialog person = ShadowDialog.getLatestDialog();
        assertTrue(shown(person.getWindow().getDecorView()).contains("Name: Maria T Lopez|"));
        // updateBut in the person's dialog ends the mission with updatetask, clearing taskpending
        // and removing the help marker.
        person.findViewById(R.id.updateBut).performClick();
        idleUntil(() -> pref("taskpending") == null);
        String update = posted("mresponse/updatetask");
        // user_id comes from the task details. time_accepted=20 only checks that the value begins
        // with those digits.
        assertTrue(update, update.contains("task_id=1") && update.contains("user_id=7") && update.contains("time_accepted=20"));
        assertNull(marker("help", "Maria"));

        broadcast("requestask", "requestask", TASK2);
        assertEquals(json(TASK2), pref("taskpending"));
        missionDialog().findViewById(R.id.viewInMap).performClick();
        idleUntil(() -> marker("help", "Omar") != null);
        // Reject asks for a reason. Confirming with the field empty gives a toast, and the reason
        // typed on the second try is posted to rejecttask.
        find(R.id.paneReject).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("You should indicate your reason why you were unable to do the Mission.", ShadowToast.getTextOfLatestToast());
        find(R.id.paneReject).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("Flat tyre");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> pref("taskpending") == null);
        assertTrue(posted("mresponse/rejecttask").contains("reason=Flat tyre"));
        assertNull(marker("help", "Omar"));
    }

    @Test
    public void aMissionFromTheLaunchIsCancelledByTheDispatcher() throws Exception {
        // The task comes in HomeActivity's launch intent instead of a broadcast, and it still
        // raises the alarm and sets taskpending.
        openMap(true, new Intent(app, HomeActivity.class).putExtra("requestask", json(TASK1)));
        Dialog alarm = missionDialog();
        assertTrue(alarm.isShowing());
        assertEquals(json(TASK1), pref("taskpending"));

        // a cancel for another staff member's mission is not ours
        push("cancel_mission", "{'task_id':'9','asset_id':'3'}");
        assertTrue(alarm.isShowing());
        // Only a cancel naming both task 1 and asset 1 applies. It closes the alarm, clears
        // taskpending and posts cancelthemission exactly once.
        push("cancel_mission", "{'task_id':'1','asset_id':'1'}");
        idleUntil(() -> pref("taskpending") == null);
        assertFalse(alarm.isShowing());
        assertEquals(1, requested("mresponse/cancelthemission"));
        assertTrue(posted("mresponse/cancelthemission").contains("task_id=1"));
        // the ended mission of the launch does not come back when the screen resumes
        controller.pause().resume();
        assertFalse(missionDialog().isShowing());
        assertNull(pref("taskpending"));
    }

    @Test
    public void anAcceptedMissionCancelledByTheDispatcherEndsLikeTheOtherEndings() throws Exception {
        // a mission still pending when the map opens
        app.getSharedPreferences("pemsresponseapp", Context.MODE_PRIVATE).edit().putString("taskpending", json(TASK1)).commit();
        openMap();
        // pendingTask is visible because taskpending was already saved before the map opened.
        assertEquals(View.VISIBLE, find(R.id.pendingTask).getVisibility());
        broadcast("requestask", "requestask", TASK1);
        missionDialog().findViewById(R.id.viewInMap).performClick();
        idleUntil(() -> marker("help", "Maria") != null);
        find(R.id.paneAccept).performClick();
        idleUntil(() -> find(R.id.acceptRejectPane).getVisibility() == View.GONE);

        // A dispatcher cancel after accepting clears taskpending and hides pendingTask, as the
        // other endings do.
        push("cancel_mission", "{'task_id':'1','asset_id':'1'}");
        idleUntil(() -> pref("taskpending") == null);
        assertEquals(View.GONE, find(R.id.pendingTask).getVisibility());
        // the next mission is not accepted yet: no MISSION ACCOMPLISHED
        broadcast("requestask", "requestask", TASK2);
        missionDialog().findViewById(R.id.viewInMap).performClick();
        idleUntil(() -> marker("help", "Omar") != null);
        // updateBut stays hidden for a mission shown but not yet accepted.
        map.performInfoWindowClick(marker("help", "Omar"));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.updateBut).getVisibility());
    }

    @Test
    public void baseDetailsCallMailOpenTheSiteAndGiveTheRoute() throws Exception {
        openMap();
        map.performInfoWindowClick(marker("w", "1"));
        Dialog base = ShadowDialog.getLatestDialog();
        assertTrue(shown(base.getWindow().getDecorView()).contains("BASE NAME:Fire Station 1|Address: 1 College St, Toronto|"));
        // Each contact tap starts one intent, read back in order: a call with a tel: number, then
        // mailto, then the website.
        base.findViewById(R.id.base_pnum).performClick();
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_CALL + " tel:416-555-0300", call.getAction() + " " + call.getData());
        base.findViewById(R.id.the_email).performClick();
        assertEquals("mailto:station1@example.org", nextStarted().getData().toString());
        base.findViewById(R.id.website).performClick();
        assertEquals("http://www.example.org/station1", nextStarted().getData().toString());
        // Drawing the attachment view starts loading its image, seen as one request for the file.
        base.findViewById(R.id.base_attachment).draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
        idleUntil(() -> requested("assets/base_attachment/station1.png") == 1);

        // getDirection closes the base dialog, draws a blue route ending at the base and fills the
        // directions panel with the server's distance and time.
        base.findViewById(R.id.getDirection).performClick();
        idleUntil(() -> !map.getPolylines().isEmpty());
        Polyline route = map.getPolylines().get(0);
        assertEquals(Color.BLUE, route.getColor());
        assertEquals(new LatLng(43.661, -79.395), route.getPoints().get(route.getPoints().size() - 1));
        assertEquals(View.VISIBLE, find(R.id.resultLayoutDirection).getVisibility());
        assertEquals("FROM: Your current location |TO:Fire Station 1|1.2 km|1 min|CLOSE DIRECTIONS|", shown(find(R.id.resultLayoutDirection)));
        assertFalse(base.isShowing());
        // Closing the directions removes the polyline and hides the panel.
        find(R.id.dismissDirection).performClick();
        assertTrue(map.getPolylines().isEmpty());
        assertEquals(View.GONE, find(R.id.resultLayoutDirection).getVisibility());

        // With the server down, base 2's website tap gives a toast instead of an intent. Its route
        // request fails with an alert and leaves no polyline.
        server.shutdown();
        map.performInfoWindowClick(marker("w", "2"));
        Dialog post = ShadowDialog.getLatestDialog();
        post.findViewById(R.id.website).performClick();
        assertEquals("No url to parse!", ShadowToast.getTextOfLatestToast());
        post.findViewById(R.id.getDirection).performClick();
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Direction failed".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        assertTrue(map.getPolylines().isEmpty());
    }

    @Test
    public void detailsOfStaffCentreDisasterAmberBuildingAndAnotherStaffNote() throws Exception {
        openMap();
        // Blanks staff 3's attachment, number and email first, so the call and mail taps fall back
        // to toasts.
        push("asset_changed", "{'assetData':{'aid':'3','asset_name':'Ben Busy','asset_att':'','asset_contact_num1':'','asset_email':''}}");
        map.performInfoWindowClick(marker("assets", "3"));
        Dialog staff = ShadowDialog.getLatestDialog();
        assertTrue(shown(staff.getWindow().getDecorView()).contains("STAFF NAME:Ben Busy|"));
        staff.findViewById(R.id.asset_pnum).performClick();
        assertEquals("No number call", ShadowToast.getTextOfLatestToast());
        staff.findViewById(R.id.the_email).performClick();
        assertEquals("No email recipient", ShadowToast.getTextOfLatestToast());

        map.performInfoWindowClick(marker("rc", "1"));
        Dialog centre = ShadowDialog.getLatestDialog();
        assertTrue(shown(centre.getWindow().getDecorView()).contains("CENTER NAME:East Response Centre|"));
        centre.findViewById(R.id.rc_email).performClick();
        assertEquals("mailto:east@rc.example.org", nextStarted().getData().toString());

        map.performInfoWindowClick(marker("d", "1"));
        Dialog disaster = ShadowDialog.getLatestDialog();
        ListView disasterFiles = disaster.findViewById(R.id.attachmentList);
        idleUntil(() -> disasterFiles.getAdapter().getCount() == 2);
        disasterFiles.getAdapter().getView(1, null, disasterFiles).findViewById(R.id.dImage).performClick();
        Intent video = nextStarted();
        assertEquals("video/*", video.getType());
        assertTrue(video.getDataString().endsWith("drone_pass.mp4"));
        disaster.findViewById(R.id.gotoChat).performClick();
        Intent chat = nextStarted();
        // gotoChat opens DisasterActivity with the disaster id as a string extra.
        assertEquals(DisasterActivity.class.getName() + " 1", chat.getComponent().getClassName() + " " + chat.getStringExtra("disasterID"));

        map.performInfoWindowClick(marker("amber", "Tom"));
        ListView amberFiles = ShadowDialog.getLatestDialog().findViewById(R.id.attachmentList);
        idleUntil(() -> amberFiles.getAdapter().getCount() == 1);

        // The building dialog shows its holders section only after its details load, so visibility
        // is polled before the text is read.
        map.performInfoWindowClick(marker("building", "Harbour"));
        idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.holders) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.holders).getVisibility() == View.VISIBLE);
        Dialog building = ShadowDialog.getLatestDialog();
        String details = shown(building.getWindow().getDecorView());
        assertTrue(details, details.contains("B-0001|") && details.contains("Left of the main door|") && details.contains("Guard dog|")
                && details.contains("2|Tanker|Chlorine|Parked in the east lot|"));
        assertEquals(1, ((ListView) building.findViewById(R.id.dbAttachment)).getAdapter().getCount());
        // The goods list's adapter is MaterialperGoods. Each item pairs a goods text with a
        // materials JSON object read by mName.
        MaterialperGoods goods = (MaterialperGoods) ((ListView) building.findViewById(R.id.dbgoodslist)).getAdapter();
        assertEquals("Class 8 Corrosive Hydrochloric acid", goods.getItem(0).getGoods() + " " + goods.getItem(0).getMaterials().getString("mName"));
        assertEquals(2, goods.getCount());

        // After json(), the attachment value is the string ["4/ice.png"], a JSON array written
        // inside a string.
        push("waypoint", "{'action':'add','waypointdata':{'wid':'4','aid':'3','login_id':'17','asset_rcId':'1','lat':43.66,'lng':-79.36,"
                + "'subject':'Ice','desc':'Black ice','proxadd':'Bay St','asset_name':'Ben Busy','date_created':'2024-05-02 10:00',"
                + "'broadcast':'yes','wcolor':'Red','attachment':'[\\'4/ice.png\\']'}}");
        map.performInfoWindowClick(marker("owp", "4"));
        Dialog note = ShadowDialog.getLatestDialog();
        assertTrue(shown(note.getWindow().getDecorView()).contains("Name:Ben Busy|"));
        shadowOf((ListView) note.findViewById(R.id.attlist)).performItemClick(0);
        // An attachment tap opens its path under the server's waypoint folder.
        assertEquals(server.url() + "waypoint/4/ice.png", nextStarted().getData().toString());
    }
}
