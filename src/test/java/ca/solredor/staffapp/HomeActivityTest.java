/*
 * Robolectric tests drive the signed-in main screen against the test server: each test signs in,
 * builds HomeActivity (or the older Home screen, or DeactivateUser), acts through the drawer,
 * options menu, dialogs or broadcasts, then idles the main looper so posted work runs before
 * checking fragments, toolbar title, dialogs, started activities and services, stored preferences
 * and the requests the server recorded. The field home is set by openHome or by a test that builds
 * the activity itself, and the helpers drawer, shown, title and openEdit read it, so it must be
 * set before they are called. Robolectric only records started services, so runStarted builds and
 * starts them by hand.
 */
package ca.solredor.staffapp;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import net.gotev.uploadservice.UploadService;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Main screen, end shift, about, edit my information, instructions and forced logout. */
public class HomeActivityTest extends ServerTestBase {

    /**
     * Activity under test, read by the helpers; each test sets it before using them.
     */
    private HomeActivity home;

    /**
     * Signs in first so the screen finds a session, then setup() runs create, start and resume in
     * one call.
     */
    private HomeActivity openHome() throws Exception {
        signIn("jdoe", "secret1");
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        return home;
    }

    /**
     * Fires the drawer item as a tap would, then idles the main looper so fragment transactions
     * and dialogs posted by the selection exist before the caller checks shown() or title().
     */
    private void drawer(int id) {
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whatever fragment occupies frame_container now, or null when none does.
     */
    private Fragment shown() {
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_container);
    }

    /** Runs the next started service of the class, as the system would. */
    private void runStarted(Class<? extends android.app.Service> cls) {
        // Skips queued services of other classes; if the wanted class was never started,
        // getNextStartedService returns null and the loop fails with a NullPointerException, so
        // the call also asserts the start happened. The service is then created from that intent
        // and given start id 1.
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!started.getComponent().getClassName().equals(cls.getName()));
        Robolectric.buildService(cls, started).create().startCommand(0, 1);
    }

    private String title() {
        return ((Toolbar) home.findViewById(R.id.toolbar)).getTitle().toString();
    }

    private String nextActivity() {
        // Pops the queue, so two calls read two different starts; null when nothing was started.
        Intent next = shadowOf(app).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void drawerOpensEachScreenUnderItsTitle() throws Exception {
        openHome();
        // Runs the responder service the home screen started, which also fails the test if it did
        // not start it.
        runStarted(PemsResponderService.class);
        assertTrue(shown() instanceof TheHome);
        assertEquals("Home", title());
        // Each row is menu id, expected fragment class and expected toolbar title; the report item
        // is last, so the first activity started during the loop must be the report screen, as
        // checked after it.
        Object[][] items = {{R.id.nav_company_policies, PoliciesFragment.class, "Policies"},
                {R.id.nav_message, AnnouncementFragment.class, "Announcements"},
                {R.id.nav_notes, WayPoints.class, "Notes"},
                {R.id.nav_work_alone_system, wasFragment.class, "Work alone"},
                {R.id.nav_home, TheHome.class, "Home"},
                {R.id.nav_report, IncidentFragment.class, "Report"}};
        for (Object[] item : items) {
            drawer((Integer) item[0]);
            assertEquals(item[1], shown().getClass());
            assertEquals(item[2], title());
        }
        assertEquals(IncidentReportActivity.class.getName(), nextActivity());

        // A second route to the report: the home fragment's button must show the report fragment
        // and start the report screen again.
        drawer(R.id.nav_home);
        ArrayList<View> report = new ArrayList<>();
        shown().getView().findViewsWithText(report, "REPORT AN INCIDENT", View.FIND_VIEWS_WITH_TEXT);
        // Throws if no view with that text was found, failing the test.
        report.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof IncidentFragment);
        assertEquals(IncidentReportActivity.class.getName(), nextActivity());
    }

    @Test
    public void drawerListOfTheOlderMainScreenStillWorksAfterItIsRecreated() throws Exception {
        signIn("jdoe", "secret1");
        // recreate() tears the activity down and builds it again, so the list click listener is
        // checked on the rebuilt instance; position 1 is expected to open the policies fragment.
        Home old = Robolectric.buildActivity(Home.class).setup().recreate().get();
        ((ListView) old.findViewById(R.id.list_slidermenu)).performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(old.getSupportFragmentManager().findFragmentById(R.id.frame_container) instanceof PoliciesFragment);
    }

    @Test
    public void withoutSessionOrTokenHomeHandsOverToLogin() throws Exception {
        signIn("jdoe", "secret1");
        // The session stays but the token is gone, so on setup the screen must hand over to Login
        // and finish itself.
        prefs().edit().remove("token").commit();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(Login.class.getName(), nextActivity());
        assertTrue(home.isFinishing());
    }

    @Test
    public void endShiftLogsOutAndStopsTheService() throws Exception {
        openHome();
        drawer(R.id.nav_end_shift);
        // Ending a shift asks first; only the positive button goes on to log out.
        android.support.v7.app.AlertDialog confirm = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to end your shift?", text(confirm, android.R.id.message));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // A cleared RES entry marks the logout as done; the logout request must carry aid=1, the
        // asset id of the signed-in user.
        idleUntil(() -> prefs().getString("RES", null) == null);
        assertTrue(requestBody("logoutres").contains("aid=1"));
        assertEquals(Login.class.getName(), nextActivity());
        // The responder service must be stopped as part of the logout.
        assertEquals(PemsResponderService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(home.isFinishing());
    }

    @Test
    public void endShiftWithPendingMissionShowsTheMissionAgain() throws Exception {
        signIn("jdoe", "secret1");
        // A pending mission stored before the screen is built blocks ending the shift.
        String mission = "{\"asset_id\":1,\"task_id\":\"1\",\"event_id\":\"1\"}";
        prefs().edit().putString("taskpending", mission).commit();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Robolectric.buildService(PemsResponderService.class).create();
        // Makes the activity manager report HomeActivity as the top activity of the only running
        // task.
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, HomeActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        drawer(R.id.nav_end_shift);
        android.app.AlertDialog refuse = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(refuse).getMessage().toString().startsWith("You cannot end your shift"));
        // Dismissing the refusal brings the Mission dialog back, keeps RES and sends no logout
        // request.
        refuse.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Mission", shadowOf(ShadowDialog.getLatestDialog()).getTitle());
        assertNotNull(prefs().getString("RES", null));
        assertNull(requestBody("logoutres"));
    }

    @Test
    public void aboutShowsVersionAndPushTestConfirmsOnlyThisAssetsPush() throws Exception {
        openHome();
        // The settings item opens the about dialog, which shows version 1.0.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        Dialog about = ShadowDialog.getLatestDialog();
        assertEquals("CURRENT VERSION: 1.0", text(about, R.id.version));
        about.findViewById(R.id.pushTest).performClick();
        // Waits until the push test request has been sent and the dialog says so.
        idleUntil(() -> text(about, R.id.fmc_result).equals("REQUEST HAS BEEN SENT. PLEASE WAIT FOR CONFIRMATION."));

        // Messages are handed straight to the messaging service: asset 4 is another asset and
        // leaves the text as it was, while asset 1, the signed-in one, switches it to success.
        FirebaseMessagingService fcm = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(new RemoteMessage(Collections.singletonMap("fmctest", "{\"asset_id\":\"4\"}")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("REQUEST HAS BEEN SENT. PLEASE WAIT FOR CONFIRMATION.", text(about, R.id.fmc_result));
        fcm.onMessageReceived(new RemoteMessage(Collections.singletonMap("fmctest", "{\"asset_id\":\"1\"}")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SUCCESS.. Your device supports PUSH NOTIFICATION", text(about, R.id.fmc_result));
    }

    /**
     * The form appears only after its data is loaded, so this waits for a dialog that holds the
     * name field, not just any dialog.
     */
    private Dialog openEdit() throws Exception {
        shadowOf(home).clickMenuItem(R.id.action_edit_contact);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.asset_name) != null);
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Scans every broadcast sent so far and parses the data extra of the first updateassetdata
     * one; null while none has been sent.
     */
    private JSONObject broadcastAsset() throws Exception {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if ("updateassetdata".equals(i.getAction())) {
                return new JSONObject(i.getStringExtra("data"));
            }
        }
        return null;
    }

    @Test
    public void editMyInformationSavesTheForm() throws Exception {
        openHome();
        Dialog edit = openEdit();
        // The form is filled from the server's asset record, and its picture arrives later as an
        // 8-pixel-wide bitmap.
        assertEquals("Jane Doe", text(edit, R.id.asset_name));
        assertEquals("jane.doe@example.org", text(edit, R.id.asset_email));
        ImageView picture = (ImageView) edit.findViewById(R.id.attachment);
        idleUntil(() -> picture.getDrawable() != null);
        assertEquals(8, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        ((EditText) edit.findViewById(R.id.asset_name)).setText("Jane Q. Doe");
        edit.findViewById(R.id.saveBut).performClick();

        // A saved form is confirmed by an updateassetdata broadcast with the new name, and the
        // dialog closes.
        idleUntil(() -> broadcastAsset() != null);
        assertEquals("Jane Q. Doe", broadcastAsset().getString("asset_name"));
        assertFalse(edit.isShowing());
    }

    @Test
    public void editMyInformationOpensWhileASlowPictureIsStillLoading() throws Exception {
        signIn("jdoe", "secret1");
        // Fetches the asset's attachment name, then its bytes from the test server, to serve them
        // again from a slow host.
        String att = post("mresponse/getasset", "aid", "1").getJSONObject("data").getString("asset_att");
        byte[] picture = new OkHttpClient().newCall(new Request.Builder()
                .url(server.url() + "assets/asset_attachment/" + att).build()).execute().body().bytes();
        // the same picture, from a host that takes two seconds to answer
        MockWebServer slow = new MockWebServer();
        // One delayed response per screen in the loop below; each answer waits two seconds before
        // its headers.
        for (int i = 0; i < 2; i++) {
            slow.enqueue(new MockResponse().setBody(new Buffer().write(picture)).setHeadersDelay(2, TimeUnit.SECONDS));
        }
        for (Class<? extends AppCompatActivity> screen : Arrays.asList(HomeActivity.class, Home.class)) {
            // Each screen gets its own path on the slow host, so its request is told apart in that
            // host's log.
            final String pictures = slow.url("/" + screen.getSimpleName() + "/").toString();
            // The configuration's base URL points at the slow host, which the test expects the
            // picture to be fetched through, while other requests still get the test server's URL.
            Splash.cs = new ServerConfiguration(app, server.url()) {
                @Override
                public String getBaseUrl() {
                    return pictures;
                }
            };
            AppCompatActivity main = Robolectric.buildActivity(screen).setup().get();
            shadowOf(main).clickMenuItem(R.id.action_edit_contact);
            idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.asset_name) != null);
            ImageView shown = (ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.attachment);
            // Checked right after the form appears: the picture must still be missing, so the
            // dialog opened without waiting for it; the message names the failing screen.
            assertNull(screen.getSimpleName(), shown.getDrawable());
            idleUntil(() -> shown.getDrawable() != null);
            assertEquals(8, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
            // Closes this screen's dialog before the next screen opens its own.
            ShadowDialog.getLatestDialog().dismiss();
        }
        slow.shutdown();
    }

    @Test
    public void editMyInformationChecksNameEmailAndNumber() throws Exception {
        openHome();
        Dialog edit = openEdit();
        EditText name = (EditText) edit.findViewById(R.id.asset_name);
        EditText email = (EditText) edit.findViewById(R.id.asset_email);
        EditText number = (EditText) edit.findViewById(R.id.asset_contact_num1);
        // Three errors at once; each save reports only the first remaining one, so the loop checks
        // name, then email, then number, fixing each field after its message.
        name.setText("");
        email.setText("jane.doe@");
        number.setText("");
        String[] expected = {"Asset Name should not be empty!", "Email should be in a valid format.",
                "You should provide a valid contact number."};
        EditText[] fix = {name, email, number};
        String[] good = {"Jane", "jane@example.org", "416-555-0111"};
        for (int i = 0; i < expected.length; i++) {
            edit.findViewById(R.id.saveBut).performClick();
            assertEquals(expected[i], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            fix[i].setText(good[i]);
        }
        // The last fix is never saved, and no earlier save got past the checks, so no edit request
        // may exist.
        assertNull(requestBody("editasset"));
    }

    @Test
    public void editMyInformationUploadsThePickedPicture() throws Exception {
        openHome();
        Dialog edit = openEdit();
        // Tapping the picture must start a pick intent.
        edit.findViewById(R.id.attachment).performClick();
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals("ACTION_PICK", pick.getAction());
        File picture = new File(app.getFilesDir(), "me.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A 4x4 PNG in app storage stands in for the chosen picture; its path is returned
            // under the thepath extra.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(home).receiveResult(pick, HomeActivity.RESULT_OK, new Intent().putExtra("thepath", picture.getPath()));
        edit.findViewById(R.id.saveBut).performClick();

        // The save starts the upload service, which is run here; the stored attachment name is
        // expected as the asset id 1, an underscore and the file name, "1_me.png".
        runStarted(UploadService.class);
        idleUntil(() -> broadcastAsset() != null);
        assertEquals("1_me.png", broadcastAsset().getString("asset_att"));
        assertFalse(edit.isShowing());
    }

    @Test
    public void instructionsLoadTheServersPage() throws Exception {
        openHome();
        // The instructions item starts the Instructions screen, built here from that intent, whose
        // web view must load server URL plus "instructions".
        shadowOf(home).clickMenuItem(R.id.instruction);
        Intent next = shadowOf(app).getNextStartedActivity();
        Instructions instructions = Robolectric.buildActivity(Instructions.class, next).setup().get();
        WebView page = (WebView) instructions.findViewById(R.id.htmlview);
        assertEquals(server.url() + "instructions", shadowOf(page).getLastLoadedUrl());

        // a link on the page is loaded once, in the page
        String link = server.url() + "instructions/night-shift";
        // WebResourceRequest is an interface, so a proxy answers every method call with the parsed
        // link, which is what getUrl must return.
        WebResourceRequest tap = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(link));
        // True means the client handled the link itself, and the last loaded URL shows it was
        // opened once in the same view.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, tap));
        assertEquals(link, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void deactivatedAccountIsLoggedOutOnOk() throws Exception {
        signIn("jdoe", "secret1");
        PemsResponderService service = Robolectric.buildService(PemsResponderService.class).create().get();
        // An update for asset 4 and an active status for asset 1 must both be ignored; only asset
        // 1 with status d starts the deactivation screen and stops the service.
        String[] ignored = {"{\"aid\":\"4\",\"asset_stat\":\"d\"}", "{\"aid\":\"1\",\"asset_stat\":\"a\"}"};
        for (String data : ignored) {
            app.sendBroadcast(new Intent("updateassetdata").putExtra("data", data));
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(shadowOf(app).getNextStartedActivity());
        }
        app.sendBroadcast(new Intent("updateassetdata").putExtra("data", "{\"aid\":\"1\",\"asset_stat\":\"d\"}"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DeactivateUser.class.getName(), next.getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // OK on the deactivation screen logs out with aid=1, clears RES and finishes.
        DeactivateUser screen = Robolectric.buildActivity(DeactivateUser.class, next).setup().get();
        screen.findViewById(R.id.butok).performClick();
        idleUntil(() -> prefs().getString("RES", null) == null);
        assertTrue(requestBody("logoutres").contains("aid=1"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void deactivatedAccountIsLoggedOutOnBack() throws Exception {
        signIn("jdoe", "secret1");
        DeactivateUser screen = Robolectric.buildActivity(DeactivateUser.class).setup().get();
        // Back on the deactivation screen logs out too, waiting for RES to clear before checking
        // that the screen finishes.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleUntil(() -> prefs().getString("RES", null) == null);
        assertTrue(screen.isFinishing());
    }
}
