/*
 * Exercises the Login activity against the server that the base class exposes as server, finding
 * buttons by their visible text. Access-code tests type a code into the dialog and check that the
 * link, the configuration and a new Splash.cs are saved only for a known code. Login tests fill
 * the two fields and press START SHIFT. The request waits until FirebaseInstanceIDService has
 * produced a token; after that the recorded request body and the saved RES are checked and
 * HomeActivity is launched. Refusals are read from field errors, dialogs and toasts.
 */
package ca.solredor.staffapp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Access code, token and log in, through Login against the server stand-in. */
public class LoginTest extends ServerTestBase {

    /**
     * findViewsWithText matches any view whose text contains the string, ignoring case, across the
     * whole window; the first match is clicked, and IndexOutOfBoundsException is thrown when
     * nothing matches.
     */
    private static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /**
     * Null when no dialog has been shown, or when the newest dialog has no android.R.id.message
     * view, as with a custom layout.
     */
    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /**
     * Each call builds a fresh Login, so field errors from an earlier call do not carry over.
     */
    private Login startShift(String user, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.pword)).setText(password);
        click(login, "START SHIFT");
        return login;
    }

    @Test
    public void accessCodeSavesTheServerLink() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // Kept so the test can show that a new configuration object replaced the shared one.
        ServerConfiguration before = Splash.cs;
        click(login, "ENTER ACCESS CODE");
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        ((EditText) codeDialog.findViewById(R.id.codeName)).setText("EAST01");
        codeDialog.findViewById(R.id.configBut).performClick();

        // Waiting for the dialog to close orders the checks after the server's answer has been
        // handled and saved.
        idleUntil(() -> !codeDialog.isShowing());
        assertEquals(server.url(), prefs().getString("link", null));
        assertEquals("EAST01", new JSONObject(prefs().getString("configuration", null)).getString("access_code"));
        assertNotSame(before, Splash.cs);
        // The mresponse endpoint is the saved link followed by "mresponse/".
        assertEquals(server.url() + "mresponse/", Splash.cs.getMresponse());
    }

    @Test
    public void accessCodeEmptyOrUnknownKeepsTheDialog() throws Exception {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        click(login, "ENTER ACCESS CODE");
        Dialog codeDialog = ShadowDialog.getLatestDialog();
        // With the field empty, the click only raises a message dialog; an unknown code then gets
        // the invalid message while the code dialog stays open and no link is saved.
        codeDialog.findViewById(R.id.configBut).performClick();
        assertEquals("Please provide the code from your administrator.", latestDialogMessage());

        ((EditText) codeDialog.findViewById(R.id.codeName)).setText("WEST99");
        codeDialog.findViewById(R.id.configBut).performClick();
        idleUntil(() -> "The Code you enter appears to be invalid.".equals(latestDialogMessage()));
        assertTrue(codeDialog.isShowing());
        assertNull(prefs().getString("link", null));
    }

    @Test
    public void loginWaitsForTheTokenThenOpensHome() throws Exception {
        Login login = startShift("jdoe", "secret1");
        // A dialog is showing, and no login request has reached the server yet, because there is
        // no token.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(requestBody("mresponse/login"));

        // Starting the instance ID service supplies the token that the waiting login needs.
        Robolectric.buildService(FirebaseInstanceIDService.class).create().startCommand(0, 1);
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(HomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // Compared with the library's own token, so the saved and the posted value must both be
        // the one FirebaseInstanceId returns.
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, prefs().getString("token", null));
        // RES holds the login answer; its aid "1" is the asset the other test classes expect for
        // this account.
        assertEquals("1", new JSONObject(prefs().getString("RES", null)).getString("aid"));
        String body = requestBody("mresponse/login");
        assertTrue(body, body.contains("token=" + token));
        assertTrue(body, body.contains("device_id=device-test-01"));
        // The body is form-encoded, so MANUFACTURER and MODEL joined by a space are URL-encoded
        // the same way before matching.
        assertTrue(body, body.contains("device_name=" + URLEncoder.encode(Build.MANUFACTURER + " " + Build.MODEL, "UTF-8")));
    }

    @Test
    public void loginRefusesEmptyFieldsLockedWrongAndOccupiedAccounts() throws Exception {
        // A token is saved first, so a filled-in login goes straight to the request and each
        // refusal comes from the server's answer.
        prefs().edit().putString("token", "token-test").commit();
        Login login = startShift("", "secret1");
        assertEquals("Field must not be empty", ((EditText) login.findViewById(R.id.username)).getError());
        login = startShift("jdoe", "");
        assertEquals("Field must not be empty", ((EditText) login.findViewById(R.id.pword)).getError());
        // Neither empty-field case sends a request.
        assertNull(requestBody("mresponse/login"));

        // A locked account gets an "Account Disabled" dialog, a wrong password and an occupied
        // account get toasts, and none of the three saves RES or starts a screen.
        startShift("mlocked", "secret2");
        idleUntil(() -> latestDialogMessage() != null && latestDialogMessage().contains("your account has been locked"));
        assertEquals("Account Disabled", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        startShift("jdoe", "wrong");
        idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("INVALID USERNAME OR PASSWORD."));
        startShift("bbusy", "secret3");
        // The toast text is non-null here because the wrong-password toast came first, so the
        // condition waits for the newest toast to be the occupied one.
        idleUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("THIS ACCOUNT IS OCCUPIED!"));
        assertNull(prefs().getString("RES", null));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
