/*
 * Robolectric tests that drive the notes map screen against the test server. openNotes signs in,
 * optionally feeds a GPS fix, lets Home start the responder service, opens the Notes drawer item
 * and waits for the map's five markers. Each test then works through map clicks, drags and
 * info-window clicks, and through the dialogs those open. It checks both the drawn markers and the
 * server's copy, read back through serverNote. Two shadows act as the device: a geocoder that
 * answers from a static field set by setAddress, and a map whose addMarker throws off the main
 * thread.
 */
package ca.solredor.staffapp;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import net.gotev.uploadservice.UploadService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Instrumenting the maps package lets Robolectric apply the GoogleMap shadow to a class outside
 * the Android framework.
 */
@Config(shadows = {WayPointsTest.DeviceGeocoder.class, WayPointsTest.MainThreadMap.class},
        instrumentedPackages = "com.google.android.gms.maps")
public class WayPointsTest extends ServerTestBase {

    // Set by openNotes and read by the helpers. Every test calls openNotes first, so these are
    // null until then.
    private HomeActivity home;
    private WayPoints notes;
    private GoogleMap map;

    /** jdoe signed in (with a fix or none yet); Home runs the service it starts; the drawer's Notes item opens WayPoints. */
    private Marker openNotes(boolean withFix) throws Exception {
        // The shadow's answer is static and outlives a test, so it is cleared here; otherwise an
        // address set by an earlier test would leak into this one.
        DeviceGeocoder.found = null;
        signIn("jdoe", "secret1");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(43.65);
        fix.setLongitude(-79.38);
        // Without a simulated fix the location manager has no last location, so the camera stays
        // at its default (0,0), as loadsTheNotesWithoutMovingTheCameraBeforeTheFirstFix checks.
        if (withFix) {
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        }
        // Only create and start run here so that Home has already started its service; the service
        // is then built from that exact intent and given one start command before Home finishes
        // its lifecycle.
        ActivityController<HomeActivity> screen = Robolectric.buildActivity(HomeActivity.class).create().start();
        Robolectric.buildService(PemsResponderService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        home = screen.postCreate(null).resume().visible().get();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_notes, 0);
        // The map fills asynchronously, so this polls until the fragment is attached, its map
        // exists, five markers are drawn and the first marker's info window can be built.
        idleUntil(() -> {
            notes = (WayPoints) home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
            return notes != null && notes.mMap != null && notes.mMap.getMarkers().size() == 5
                    && notes.mMap.getInfoWindowView(notes.mMap.getMarkers().get(0)) != null;
        });
        map = notes.mMap;
        // Markers come in load order: bases at 0 and 1, the user's own note at 2, centres at 3 and
        // 4. The first test reads the base at 0, the note at 2 and the centre at 4.
        return map.getMarkers().get(2);
    }

    /** The device's geocoder: answers every reverse look-up with the address a test gives, else with none. */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        /**
         * Static because each Geocoder gets its own shadow instance; a null value makes every
         * look-up return an empty list.
         */
        static Address found;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // The max argument is ignored, so the result holds zero or one address.
            return found == null ? Collections.<Address>emptyList() : Collections.singletonList(found);
        }
    }

    /** The map as a device has it: it takes markers only on the main thread. */
    @Implements(GoogleMap.class)
    public static class MainThreadMap {
        /**
         * The GoogleMap being shadowed; the reflector's Direct method calls its real addMarker and
         * bypasses this shadow, which avoids calling back into itself.
         */
        @RealObject
        GoogleMap real;

        @Implementation
        protected Marker addMarker(MarkerOptions options) {
            // Looper.myLooper() is null on a thread without a looper, which also differs from the
            // main looper, so such threads throw too.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException("Not on the main thread");
            }
            return reflector(MapReflector.class, real).addMarker(options);
        }

        @ForType(GoogleMap.class)
        interface MapReflector {
            @Direct
            Marker addMarker(MarkerOptions options);
        }
    }

    // The app joins these four parts with single spaces, so the tests expect the address line
    // followed by " Toronto ON Canada".
    private static void setAddress(String line) {
        Address a = new Address(Locale.CANADA);
        a.setAddressLine(0, line);
        a.setLocality("Toronto");
        a.setAdminArea("ON");
        a.setCountryName("Canada");
        DeviceGeocoder.found = a;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static void type(Dialog d, int id, String value) {
        ((EditText) d.findViewById(id)).setText(value);
    }

    /** Waits until the latest dialog is closed (the app closes it when the server has answered). */
    private static void awaitClosed(final Dialog d) throws Exception {
        idleUntil(() -> !d.isShowing());
    }

    /** The note as the server now has it (as jdoe's map would load it), or null. */
    private JSONObject serverNote(String wid) throws Exception {
        // Fetches the same getmap response the app loads and scans its wp array for the wid; a
        // deleted note yields null.
        JSONArray wp = post("mapi/getmap", "aid", "1").getJSONArray("wp");
        for (int i = 0; i < wp.length(); i++) {
            if (wp.getJSONObject(i).getString("wid").equals(wid)) {
                return wp.getJSONObject(i);
            }
        }
        return null;
    }

    private Dialog openNoteDialog(Marker note) {
        // An info-window click opens the note's edit dialog, which is then the latest dialog.
        map.performInfoWindowClick(note);
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the button and returns the message of the alert shown once the server has answered. */
    private static String alertAfter(Dialog d, int button) throws Exception {
        d.findViewById(button).performClick();
        // The tap first shows a progress dialog; the alert counts as arrived once a different
        // dialog becomes the latest.
        final Dialog progress = ShadowDialog.getLatestDialog();
        idleUntil(() -> ShadowDialog.getLatestDialog() != progress);
        return text(ShadowDialog.getLatestDialog(), android.R.id.message);
    }

    @Test
    public void loadsBasesOwnNotesAndCentresAroundTheLastFix() throws Exception {
        Marker note = openNotes(true);
        // With a fix, the camera centres on it at zoom 14.
        assertEquals(new LatLng(43.65, -79.38), map.getCameraTarget());
        assertEquals(14f, map.getCameraZoom(), 0);
        // of the three notes only jdoe's own (Red) is drawn, between the two bases and the two centres
        assertEquals(R.drawable.red_waymarker, note.getIcon().getResourceId());
        // performMarkerClick returns the info-window view, whose labels carry a field prefix such
        // as "Subject:".
        assertEquals("Subject:Blocked hydrant", ((TextView) map.performMarkerClick(note).findViewById(R.id.wp_subject)).getText().toString());
        assertEquals("BASE NAME:Fire Station 1", ((TextView) map.performMarkerClick(map.getMarkers().get(0)).findViewById(R.id.b_name)).getText().toString());
        assertEquals("Name:West Response Centre", ((TextView) map.performMarkerClick(map.getMarkers().get(4)).findViewById(R.id.r_name)).getText().toString());
    }

    @Test
    public void loadsTheNotesWithoutMovingTheCameraBeforeTheFirstFix() throws Exception {
        openNotes(false);
        assertEquals(new LatLng(0, 0), map.getCameraTarget());
    }

    @Test
    public void addsANoteWithoutFilesOnceSubjectAndDescriptionAreGiven() throws Exception {
        openNotes(true);
        setAddress("30 Adelaide St E");
        map.performMapClick(new LatLng(43.6505, -79.3760));
        Dialog add = ShadowDialog.getLatestDialog();
        assertEquals("30 Adelaide St E Toronto ON Canada", text(add, R.id.address));

        // Subject is checked before description; each failure shows a toast and leaves the dialog
        // open.
        add.findViewById(R.id.setbut).performClick();
        assertEquals("Please enter a subject for your waypoint.", ShadowToast.getTextOfLatestToast());
        type(add, R.id.subjectadd, "Broken light");
        add.findViewById(R.id.setbut).performClick();
        assertEquals("Please enter a description for your waypoint.", ShadowToast.getTextOfLatestToast());

        type(add, R.id.descadd, "Street light out at the corner.");
        ((Spinner) add.findViewById(R.id.waypoint_color)).setSelection(4);
        ((Spinner) add.findViewById(R.id.broadcast)).setSelection(1);
        add.findViewById(R.id.setbut).performClick();
        awaitClosed(add);

        // The new pin comes after the five loaded markers, so it is at index 5.
        Marker pin = map.getMarkers().get(5);
        assertEquals(R.drawable.yello_waymarker, pin.getIcon().getResourceId());
        assertEquals(new LatLng(43.6505, -79.3760), pin.getPosition());
        // The server starts with three notes, so the new one gets wid "4".
        JSONObject saved = serverNote("4");
        assertEquals("Broken light", saved.getString("subject"));
        assertEquals("30 Adelaide St E Toronto ON Canada", saved.getString("proxadd"));
        assertEquals("no", saved.getString("broadcast"));
        assertEquals("Yellow", saved.getString("wcolor"));
        assertEquals("Subject:Broken light", ((TextView) map.performMarkerClick(pin).findViewById(R.id.wp_subject)).getText().toString());
    }

    @Test
    public void addsANoteWithPickedFilesThroughAMultipartUpload() throws Exception {
        openNotes(true);
        map.performMapClick(new LatLng(43.66, -79.39));
        Dialog add = ShadowDialog.getLatestDialog();
        // The geocoder shadow has no address here, so the dialog shows its fallback text.
        assertEquals("Can not determine the address.", text(add, R.id.address));

        add.findViewById(R.id.addtt).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        // The picker result returns its file paths in the "all_path" extra.
        assertEquals("ACTION_MULTIPLE_PICK_BOTH", pick.intent.getAction());
        // The files are written under the app's files directory so the returned paths exist when
        // the upload reads them.
        String[] paths = {write("scene.jpg", "jpeg bytes"), write("scene.mp4", "video bytes")};
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("all_path", paths));
        GridView grid = (GridView) add.findViewById(R.id.gridGallery);
        assertEquals(2, grid.getAdapter().getCount());

        type(add, R.id.subjectadd, "Scene photos");
        type(add, R.id.descadd, "Photos of the scene.");
        add.findViewById(R.id.setbut).performClick();
        final Dialog upload = ShadowDialog.getLatestDialog();
        // Picked files send the save through UploadService, which Robolectric does not run by
        // itself; it is built from the intent the app started and given one start command.
        Robolectric.buildService(UploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idleUntil(() -> text(upload, R.id.upload_text).equals("Note added!"));
        // Once the upload reports success, the add dialog is closed and a sixth marker is drawn.
        assertFalse(add.isShowing());
        assertEquals(6, map.getMarkers().size());

        assertTrue(((ProgressBar) upload.findViewById(R.id.upload_progress)).getProgress() > 0);
        // The body is cloned before reading so the recorded buffer is not consumed. The multipart
        // body must carry each picked file as an "uploaded[]" part.
        RecordedRequest sent = server.requests().stream().filter(r -> r.getPath().endsWith("cwaypoint")).findFirst().get();
        assertTrue(sent.getBody().clone().readUtf8().contains("name=\"uploaded[]\"; filename=\"scene.mp4\""));
        assertEquals("[\"4/scene.jpg\",\"4/scene.mp4\"]", serverNote("4").getString("attachment"));

        // closing the finished upload empties the picked files for the next note
        upload.findViewById(R.id.butCancel).performClick();
        idleUntil(() -> !upload.isShowing());
        assertEquals(0, grid.getAdapter().getCount());
    }

    @Test
    public void editsMovesHidesAndDeletesANote() throws Exception {
        Marker note = openNotes(true);
        Dialog d = openNoteDialog(note);
        // A note loaded from the server starts as broadcast, shown as VISIBLE.
        assertEquals("VISIBLE", text(d, R.id.showwp));
        // An empty subject blocks the edit just as it blocks an add.
        type(d, R.id.subjectadd, "");
        d.findViewById(R.id.editbut).performClick();
        assertEquals("Please enter a subject for your waypoint.", ShadowToast.getTextOfLatestToast());
        type(d, R.id.subjectadd, "Hydrant cleared");
        ((Spinner) d.findViewById(R.id.waypoint_color)).setSelection(1);
        d.findViewById(R.id.editbut).performClick();
        awaitClosed(d);
        assertEquals("Hydrant cleared", serverNote("1").getString("subject"));
        assertEquals(R.drawable.blue_waymarker, note.getIcon().getResourceId());

        setAddress("1 Yonge St");
        // A drag reverse-geocodes the new spot and saves it without opening a dialog, so the
        // server is polled until the new proxadd appears.
        map.performMarkerDrag(note, new LatLng(43.6425, -79.3745));
        idleUntil(() -> serverNote("1").getString("proxadd").equals("1 Yonge St Toronto ON Canada"));
        assertEquals(43.6425, serverNote("1").getDouble("lat"), 1e-9);

        d = openNoteDialog(note);
        // The button toggles the note: after the server answers, the label reads HIDDEN and
        // broadcast is "no".
        d.findViewById(R.id.showwp).performClick();
        awaitClosed(d);
        assertEquals("HIDDEN", text(d, R.id.showwp));
        assertEquals("no", serverNote("1").getString("broadcast"));

        d = openNoteDialog(note);
        d.findViewById(R.id.removebut).performClick();
        awaitClosed(d);
        assertNull(serverNote("1"));
        // Removing the note drops its marker, leaving the two bases and two centres.
        assertEquals(4, map.getMarkers().size());
    }

    @Test
    public void tellsTheUserWhenTheServerRefusesAChange() throws Exception {
        Marker note = openNotes(true);
        Dialog d = openNoteDialog(note);
        // the note is deleted elsewhere meanwhile, so the server no longer knows it
        post("mresponse/cwaypoint", "aid", "1", "wid", "1", "remove", "yes");

        // Each action has its own refusal message; after a failed remove the marker stays, so the
        // count is still 5.
        assertEquals("Something is wrong while we add the waypoint. Please try again.", alertAfter(d, R.id.editbut));
        assertEquals("Something is wrong while we remove the waypoint. Please try again.", alertAfter(d, R.id.removebut));
        assertEquals(5, map.getMarkers().size());
        assertEquals("Opps!! Something went wrong while we proccess your request.", alertAfter(d, R.id.showwp));
    }

    @Test
    public void opensAnAttachmentOfTheNote() throws Exception {
        Dialog d = openNoteDialog(openNotes(true));
        ListView list = (ListView) d.findViewById(R.id.attlist);
        // Tapping the first attachment starts ACTION_VIEW on the server URL under waypoint/<wid>/.
        list.performItemClick(null, 0, 0);
        Intent view = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.url() + "waypoint/1/hydrant.jpg", view.getDataString());
        // A real HTTP request confirms that the server serves the URL handed to the viewer.
        assertEquals(200, new OkHttpClient().newCall(new Request.Builder().url(view.getDataString()).build()).execute().code());
    }

    // Writes the content as UTF-8 under the app's files directory and returns the absolute path,
    // the form the picker result uses.
    private String write(String name, String content) throws Exception {
        File f = new File(app.getFilesDir(), name);
        FileOutputStream out = new FileOutputStream(f);
        out.write(content.getBytes("UTF-8"));
        out.close();
        return f.getAbsolutePath();
    }
}
