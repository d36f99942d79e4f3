/*
 * Robolectric tests of the incident report screen: required-field checks, sending a report with
 * the GPS position received by the responder service, attaching files through the custom gallery
 * and the upload service, and the exit questions on back. startLocationService grants location,
 * runs the service and may play a fix; pick writes files to public DCIM storage and lists them in
 * a fake media provider so the gallery can show them; reportBody reads the request the server
 * recorded. The field activity is set by open or by a test, and field, submit, pick and files read
 * it, so it must be set first.
 */
package ca.solredor.staffapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import ca.solredor.staffapp.CustomGallery.CustomGalleryActivity;

import net.gotev.uploadservice.UploadService;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IncidentReportTest extends ServerTestBase {

    /**
     * Report screen under test, read by the helpers below.
     */
    private IncidentReportActivity activity;

    /** Starts the location service as the home screen does, with location allowed, and plays a GPS fix. */
    private void startLocationService(boolean fix) {
        // Permission is granted before the service runs its command, and the fix is played after,
        // so it reaches any listener the service registered; 43.651 and -79.347 are expected back
        // as lat and lng in the report.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(PemsResponderService.class).create().startCommand(0, 1);
        if (fix) {
            Location gps = new Location(LocationManager.GPS_PROVIDER);
            gps.setLatitude(43.651);
            gps.setLongitude(-79.347);
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(gps);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void open() throws Exception {
        signIn("jdoe", "secret1");
        activity = Robolectric.buildActivity(IncidentReportActivity.class).setup().get();
    }

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    /**
     * Overwrites both fields on every call, so an empty string clears a field before the submit
     * tap.
     */
    private void submit(String subject, String description) {
        field(R.id.subject).setText(subject);
        field(R.id.short_desc).setText(description);
        activity.findViewById(R.id.submit_report_but).performClick();
    }

    private String reportBody() {
        // First recorded request whose path ends in /uploadreport; the body is cloned so reading
        // it leaves the recorded buffer intact for later calls. Null when no report was sent.
        for (RecordedRequest r : server.requests()) {
            if (r.getPath().endsWith("/uploadreport")) {
                return r.getBody().clone().readUtf8();
            }
        }
        return null;
    }

    private static String message(Dialog dialog) {
        // Only for progress dialogs: any other dialog fails the cast.
        return shadowOf((ProgressDialog) dialog).getMessage().toString();
    }

    /** The device's media index: it lists the pictures written to shared storage. */
    public static class MediaIndex extends ContentProvider {
        /**
         * Static, so it outlives a test; pick clears it before adding its files.
         */
        static final List<String> pictures = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            for (String path : uri.getPath().contains("images") ? pictures : new ArrayList<String>()) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /** Picks files in the picker the add button starts, as the user ticks them there and presses OK. */
    private void pick(String... names) throws Exception {
        // The add button must start an intent that resolves to the custom gallery.
        activity.findViewById(R.id.add_file).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(CustomGalleryActivity.class.getName(), app.getPackageManager().resolveActivity(picker, 0).activityInfo.name);
        // Each file holds "picture " plus its name, so every file has distinct content.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        MediaIndex.pictures.clear();
        for (String name : names) {
            File f = new File(dir, name);
            FileOutputStream out = new FileOutputStream(f);
            out.write(("picture " + name).getBytes("UTF-8"));
            out.close();
            MediaIndex.pictures.add(f.getAbsolutePath());
        }
        // "media" is the MediaStore authority, so the gallery's media queries reach MediaIndex.
        Robolectric.setupContentProvider(MediaIndex.class, "media");
        CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, new Intent(picker)).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.gridGallery);
        // Ticks the first names.length items, one for each file written above, before OK returns
        // the gallery's result to the report screen as the answer to the picker intent.
        for (int i = 0; i < names.length; i++) {
            grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        }
        gallery.findViewById(R.id.btnGalleryOk).performClick();
        shadowOf(activity).receiveResult(picker, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
    }

    private int files() {
        // Counts the attachments shown in the report screen's own grid.
        return ((GridView) activity.findViewById(R.id.gridGallery)).getAdapter().getCount();
    }

    @Test
    public void sendsReportWithoutFilesFromTheDrawer() throws Exception {
        signIn("jdoe", "secret1");
        // The fix is played before the home screen is built, and the report item is then selected
        // directly on it.
        startLocationService(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_report));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(IncidentReportActivity.class.getName(), next.getComponent().getClassName());
        activity = Robolectric.buildActivity(IncidentReportActivity.class, next).setup().get();

        // An empty subject is flagged first; with the subject filled, the description is flagged,
        // and nothing is sent yet.
        submit("", "");
        assertEquals("This is a required field!", field(R.id.subject).getError().toString());
        submit("Downed power line", "");
        assertEquals("This is a required field!", field(R.id.short_desc).getError().toString());
        assertNull(reportBody());

        submit("Downed power line", "Line across Queen St E at Carlaw.");
        final Dialog pdb = ShadowDialog.getLatestDialog();
        // Polls the progress dialog until it reports success.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return message(pdb).equals("Your report has been successfully sent.");
            }
        });
        String body = reportBody();
        // Position from the played fix, phone, rc_id and aid from the account, and the subject
        // form-encoded with + for spaces.
        assertTrue(body, body.contains("lat=43.651") && body.contains("lng=-79.347"));
        assertTrue(body, body.contains("phone=416-555-0111") && body.contains("rc_id=1") && body.contains("aid=1"));
        assertTrue(body, body.contains("subject=Downed+power+line") && body.contains("requestType=r"));
        // Dismissing the success dialog clears the form and finishes the screen.
        pdb.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", field(R.id.subject).getText().toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutALocationFixSaysSoInsteadOfSending() throws Exception {
        open();
        startLocationService(false);
        submit("Downed power line", "Line across Queen St E.");
        Dialog pdb = ShadowDialog.getLatestDialog();
        assertTrue(pdb.isShowing());
        // Without a fix the dialog shows the GPS message at once, and after idling still no report
        // has been sent.
        assertEquals("Request failed! No Location specify, Please enable your  gps to continue!", message(pdb));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reportBody());
    }

    /** Picks two files, submits, runs the upload and returns the upload dialog's title and text. */
    private String reportWithFiles() throws Exception {
        activity.findViewById(R.id.add_file).performClick();
        // Cancelling the picker first must add nothing; two picked files then fill two grid cells.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(0, files());
        pick("flood1.jpg", "flood2.mp4");
        assertEquals(2, files());
        submit("Flooded underpass", "Two cars stuck under the rail bridge.");
        final Dialog upload = ShadowDialog.getLatestDialog();
        assertTrue(upload.isShowing());
        // Runs the upload service the submit started, taking the next started service as that one.
        Robolectric.buildService(UploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The upload is over once the progress bar is no longer visible; the title and
                // text then tell the outcome.
                return upload.findViewById(R.id.upload_progress).getVisibility() != View.VISIBLE;
            }
        });
        return shadowOf(upload).getTitle() + ": " + ((TextView) upload.findViewById(R.id.upload_text)).getText();
    }

    @Test
    public void sendsReportWithFilesAndTellsARejection() throws Exception {
        open();
        startLocationService(true);
        assertEquals("Report Submitted.: Your report has been successfully submitted. Tap to exit!", reportWithFiles());
        String body = reportBody();
        // Each file travels as its own multipart part named uploaded[], next to the report text.
        assertTrue(body, body.contains("name=\"uploaded[]\"; filename=\"flood1.jpg\""));
        assertTrue(body, body.contains("name=\"uploaded[]\"; filename=\"flood2.mp4\""));
        assertTrue(body, body.contains("Flooded underpass"));

        // an account the server no longer knows: it answers status false
        SharedPreferences prefs = app.getSharedPreferences("pemsresponseapp", Context.MODE_PRIVATE);
        // Setting the stored aid to 99 makes the server answer status false; a fresh screen then
        // has to show its failure title and text.
        prefs.edit().putString("RES", new JSONObject(prefs.getString("RES", null)).put("aid", "99").toString()).commit();
        activity = Robolectric.buildActivity(IncidentReportActivity.class).setup().get();
        assertEquals("Report Process failed: The file you submit is too large, Please upload only atleast 64MB.", reportWithFiles());
    }

    @Test
    public void backAsksMoreWhenFilesAreAttached() throws Exception {
        open();
        // With no files, back asks a short question, and the negative button keeps the screen
        // open.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        pick("smoke.jpg");
        // With a file attached, back warns that the report data will be lost, and the positive
        // button finishes the screen.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit? your report data will be lost, but you can browse it in your gallery.",
                shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
