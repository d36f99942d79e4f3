/*
 * Robolectric tests for the work-alone reminder. Before each test, the user signs in, Home is set
 * up, the responder service is started from Home's intent, and the work-alone item is chosen from
 * the drawer. Tests advance the main looper's clock so the service connects. They then set
 * reminders through the time field and button and check the screen against the messages the test
 * server records on its WebSocket. The server's time unit is set before connecting, and the
 * overdue test shortens it so a one-unit reminder runs out within the test.
 */
package ca.solredor.staffapp;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.Vibrator;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static ca.solredor.staffapp.PushRelayTest.broadcast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Work alone: the reminder set from the menu, its countdown over the WebSocket, the overdue alarm. */
public class WorkAloneTest extends ServerTestBase {

    private ActivityController<HomeActivity> home;
    /**
     * Built in openWorkAlone and destroyed in close after each test.
     */
    private ServiceController<PemsResponderService> service;

    @Before
    public void openWorkAlone() throws Exception {
        signIn("jdoe", "secret1");
        home = Robolectric.buildActivity(HomeActivity.class).setup();
        service = Robolectric.buildService(PemsResponderService.class, shadowOf(app).getNextStartedService())
                .create().startCommand(0, 1);
        NavigationView menu = (NavigationView) home.get().findViewById(R.id.nav_view);
        // The listener is called directly with the menu item, and the idle that follows runs the
        // resulting fragment work.
        home.get().onNavigationItemSelected(menu.getMenu().findItem(R.id.nav_work_alone_system));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void close() {
        service.destroy();
    }

    private TextView view(int id) {
        return (TextView) home.get().findViewById(id);
    }

    private void connect() throws Exception {
        // The screen counts down ten seconds before connecting: after 2 s the button reads
        // "Reconnecting in: 8". Advancing 10 s reaches the connect, and the last idle lets the UI
        // show the connected state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        waitFor("\"type\":\"connect\"");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void setReminder(String time) {
        ((EditText) view(R.id.timeinput)).setText(time);
        view(R.id.settimebut).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(final String socketMessage) throws Exception {
        // Matches against the text of every message recorded so far, so an earlier message
        // containing the substring also satisfies the wait.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.socketMessages().toString().contains(socketMessage);
            }
        });
    }

    @Test
    public void aReminderCountsDownAndIsCancelled() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Reconnecting in: 8", view(R.id.settimebut).getText().toString());
        assertFalse(view(R.id.settimebut).isEnabled());

        server.setSecondsPerUnit(5);
        connect();
        assertEquals("SET REMINDER", view(R.id.settimebut).getText().toString());
        assertTrue(view(R.id.settimebut).isEnabled());
        // Both an empty value and "0" are rejected with the same alert, and no activation is sent.
        for (String wrong : new String[] {"", "0"}) {
            setReminder(wrong);
            Dialog error = ShadowDialog.getLatestDialog();
            assertEquals("Time value must be greater then 1.",
                    ((TextView) error.findViewById(android.R.id.message)).getText().toString());
            error.dismiss();
        }
        assertFalse(server.socketMessages().toString().contains("activated"));

        ((EditText) view(R.id.workingon)).setText("Checking the pump room");
        ((Spinner) home.get().findViewById(R.id.minhour)).setSelection(1);
        setReminder("2");
        waitFor("\"timeunit\":\"Hours\"");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "02:00:00".equals(view(R.id.displayLCD).getText().toString());
            }
        });
        // While a reminder runs, the same button cancels it and the time input is hidden.
        assertEquals("CANCEL WAS", view(R.id.settimebut).getText().toString());
        assertEquals(View.GONE, home.get().findViewById(R.id.inputimeholder).getVisibility());
        assertTrue(server.socketMessages().toString().contains("\"description\":\"Checking the pump room\""));

        // Cancelling sends a cancel message and restores the button, an empty display and the
        // input.
        view(R.id.settimebut).performClick();
        waitFor("\"type\":\"cancel\"");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SET REMINDER", view(R.id.settimebut).getText().toString());
        assertEquals("", view(R.id.displayLCD).getText().toString());
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.inputimeholder).getVisibility());
    }

    @Test
    public void anOverdueReminderRingsCallsOnceAndIsReset() throws Exception {
        // Without CALL_PHONE the overdue alarm could not place its call.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Gives the alert sound a 4000 ms duration so the shadow media player can prepare and play
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/"
                + R.raw.alertsound), new ShadowMediaPlayer.MediaInfo(4000, 0));
        server.setSecondsPerUnit(0.12);
        connect();
        setReminder("1");
        // Only peeks, so the intent stays queued; AlarmActivity is then built from that very
        // intent.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                Intent next = shadowOf(app).peekNextStartedActivity();
                return next != null && AlarmActivity.class.getName().equals(next.getComponent().getClassName());
            }
        });
        final ActivityController<AlarmActivity> alarm = Robolectric.buildActivity(AlarmActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        // Cleared so the next started activity checked below is the phone call.
        shadowOf(app).clearNextStartedActivities();
        Vibrator vibrator = (Vibrator) app.getSystemService(Vibrator.class);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(alarm.get().findViewById(R.id.pendulum).getAnimation() != null);

        // The alarm first asks for a response, and only later places the call and changes its
        // label.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((TextView) alarm.get().findViewById(R.id.reminder_sec_lab)).getText().toString().startsWith("Please respond within");
            }
        });
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        Intent call = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:416-555-0199", call.getDataString());
        assertEquals("Your time has already due. Please respond immediately",
                ((TextView) alarm.get().findViewById(R.id.reminder_sec_lab)).getText().toString());
        // A second overdue push arrives; after a short wait no further activity has started, so
        // the call is placed only once.
        assertTrue(server.push("1", "{\"type\":\"overtimed\",\"data\":\"Your task is overdue please update.\"}"));
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        // Reset sends a reset message, finishes the alarm, broadcasts "buttonreset" and brings
        // Home's button back to SET REMINDER.
        alarm.get().findViewById(R.id.resetbut).performClick();
        waitFor("\"type\":\"reset\"");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alarm.get().isFinishing());
        assertTrue(broadcast("buttonreset") != null);
        assertEquals("SET REMINDER", view(R.id.settimebut).getText().toString());

        // the first tap after the reset starts a new reminder
        setReminder("1");
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                String sent = server.socketMessages().toString();
                // The first and last positions differ only when "activated" was sent at least
                // twice.
                return sent.indexOf("\"activated\"") != sent.lastIndexOf("\"activated\"");
            }
        });
        assertFalse(server.socketMessages().toString().contains("\"type\":\"cancel\""));
    }

    @Test
    public void anAlarmWhoseResetCannotBeSentSaysSoAndCloses() throws Exception {
        // the service has not connected yet
        AlarmActivity alarm = Robolectric.buildActivity(AlarmActivity.class).setup().get();
        // With no connection the reset cannot be sent: a toast says so, the alarm finishes anyway,
        // and no broadcast goes out.
        alarm.findViewById(R.id.resetbut).performClick();
        assertEquals("The reset could not be sent.", ShadowToast.getTextOfLatestToast());
        assertTrue(alarm.isFinishing());
        assertNull(broadcast("buttonreset"));
    }
}
