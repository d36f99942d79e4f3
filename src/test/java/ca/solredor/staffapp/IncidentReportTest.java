package ca.solredor.staffapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import net.gotev.uploadservice.UploadService;

import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class IncidentReportTest extends ServerTestBase {

    private IncidentReportActivity activity;

    /** Starts the location service as the home screen does, with location allowed, and plays a GPS fix. */
    private void startLocationService(boolean fix) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PemsResponderService.mGoogleApiClient = null; // left connected by an earlier test's service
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

    private void submit(String subject, String description) {
        field(R.id.subject).setText(subject);
        field(R.id.short_desc).setText(description);
        activity.findViewById(R.id.submit_report_but).performClick();
    }

    private String reportBody() {
        for (RecordedRequest r : server.requests()) {
            if (r.getPath().endsWith("/uploadreport")) {
                return r.getBody().clone().readUtf8();
            }
        }
        return null;
    }

    private static String message(Dialog dialog) {
        return shadowOf((ProgressDialog) dialog).getMessage().toString();
    }

    /** Answers the picker the add button starts with files from the device's shared storage. */
    private void pick(String... names) throws Exception {
        activity.findViewById(R.id.add_file).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals("ACTION_MULTIPLE_PICK_BOTH", picker.getAction());
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        String[] paths = new String[names.length];
        for (int i = 0; i < names.length; i++) {
            File f = new File(dir, names[i]);
            FileOutputStream out = new FileOutputStream(f);
            out.write(("picture " + names[i]).getBytes("UTF-8"));
            out.close();
            paths[i] = f.getAbsolutePath();
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("all_path", paths));
    }

    private int files() {
        return ((GridView) activity.findViewById(R.id.gridGallery)).getAdapter().getCount();
    }

    @Test
    public void sendsReportWithoutFilesFromTheDrawer() throws Exception {
        signIn("jdoe", "secret1");
        startLocationService(true);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onNavigationItemSelected(((NavigationView) home.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_report));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(IncidentReportActivity.class.getName(), next.getComponent().getClassName());
        activity = Robolectric.buildActivity(IncidentReportActivity.class, next).setup().get();

        submit("", "");
        assertEquals("This is a required field!", field(R.id.subject).getError().toString());
        submit("Downed power line", "");
        assertEquals("This is a required field!", field(R.id.short_desc).getError().toString());
        assertNull(reportBody());

        submit("Downed power line", "Line across Queen St E at Carlaw.");
        final Dialog pdb = ShadowDialog.getLatestDialog();
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return message(pdb).equals("Your report has been successfully sent.");
            }
        });
        String body = reportBody();
        assertTrue(body, body.contains("lat=43.651") && body.contains("lng=-79.347"));
        assertTrue(body, body.contains("phone=416-555-0111") && body.contains("rc_id=1") && body.contains("aid=1"));
        assertTrue(body, body.contains("subject=Downed+power+line") && body.contains("requestType=r"));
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
        assertEquals("Request failed! No Location specify, Please enable your  gps to continue!", message(pdb));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(reportBody());
    }

    /** Picks two files, submits, runs the upload and returns the upload dialog's title and text. */
    private String reportWithFiles() throws Exception {
        activity.findViewById(R.id.add_file).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertEquals(0, files());
        pick("flood1.jpg", "flood2.mp4");
        assertEquals(2, files());
        submit("Flooded underpass", "Two cars stuck under the rail bridge.");
        final Dialog upload = ShadowDialog.getLatestDialog();
        assertTrue(upload.isShowing());
        Robolectric.buildService(UploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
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
        assertTrue(body, body.contains("name=\"uploaded[]\"; filename=\"flood1.jpg\""));
        assertTrue(body, body.contains("name=\"uploaded[]\"; filename=\"flood2.mp4\""));
        assertTrue(body, body.contains("Flooded underpass"));

        // an account the server no longer knows: it answers status false
        SharedPreferences prefs = app.getSharedPreferences("pemsresponseapp", Context.MODE_PRIVATE);
        prefs.edit().putString("RES", new JSONObject(prefs.getString("RES", null)).put("aid", "99").toString()).commit();
        activity = Robolectric.buildActivity(IncidentReportActivity.class).setup().get();
        assertEquals("Report Process failed: The file you submit is too large, Please upload only atleast 64MB.", reportWithFiles());
    }

    @Test
    public void backAsksMoreWhenFilesAreAttached() throws Exception {
        open();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to exit?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());

        pick("smoke.jpg");
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure you want to exit? your report data will be lost, but you can browse it in your gallery.",
                shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
