/*
 * Robolectric tests of DisasterActivity, the disaster screen with a map and a chat, run against
 * the test server: the marker and chat history on opening, sending text and file messages, chat
 * arriving by push or by the chat broadcast, and the confirm dialog on Back. Each test opens
 * disaster 1 and waits for its three seeded chat rows. What the app sent is checked on the server
 * through newChat, which asks for disaster 1's messages after id 3 and so holds only messages
 * added during the test.
 */
package ca.solredor.staffapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import ca.solredor.staffapp.LiveFeeds.ChatMessage;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import net.gotev.uploadservice.UploadService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DisasterActivityTest extends ServerTestBase {

    private DisasterActivity activity;

    private void open() throws Exception {
        signIn("jdoe", "secret1");
        activity = Robolectric.buildActivity(DisasterActivity.class,
                new Intent(app, DisasterActivity.class).putExtra("disasterID", "1")).setup().get();
        waitForRows(3);
    }

    /**
     * Waits for exactly count rows; a list that has already grown past count never satisfies the
     * wait.
     */
    private void waitForRows(final int count) throws Exception {
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ((ListView) activity.findViewById(R.id.msgview)).getAdapter().getCount() == count;
            }
        });
    }

    private ChatMessage row(int i) {
        return (ChatMessage) ((ListView) activity.findViewById(R.id.msgview)).getAdapter().getItem(i);
    }

    /** Messages of disaster 1 after the seeded three, as the server keeps them. */
    private JSONObject newChat() throws Exception {
        // lastID 3 skips the seeded messages; the reply's chatData holds the arrays messages,
        // asset_info and file that the tests read.
        return post("mresponse/getdisasterdata", "disaster_id", "1", "lastID", "3")
                .getJSONObject("disasterChat").getJSONObject("chatData");
    }

    @Test
    public void opensWithMarkerAndChatHistory() throws Exception {
        open();
        // A one-element array lets the anonymous callback hand the map out, since captured locals
        // must be final.
        final GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.disasterMap))
                .getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        map[0] = googleMap;
                    }
                });
        // Waits until both the map is ready and at least one marker is on it.
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return map[0] != null && !map[0].getMarkers().isEmpty();
            }
        });
        Marker marker = map[0].getMarkers().get(0);
        assertEquals("Don River flood", marker.getTitle());
        assertEquals(43.64, map[0].getCameraTarget().latitude, 1e-9);
        // Opening the disaster is expected to subscribe the app to an FCM topic for it.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("EAST01-1"));
        assertEquals("Dispatch Desk", row(0).theName);
        assertEquals("Omar Haddad", row(1).theName);
        assertEquals("Ben Busy", row(2).theName);
        // The third seeded message is an attachment whose link points into the server's chatTemp
        // folder for disaster 1.
        assertTrue(row(2).isAttachment);
        assertTrue(row(2).theDataLink.endsWith("chatTemp/1/3/1_bridge.png"));
    }

    @Test
    public void sendsATypedMessageButNotAnEmptyOne() throws Exception {
        open();
        activity.findViewById(R.id.sendChat).performClick();
        // An empty box shows a toast and sends nothing.
        assertEquals("You can't send an empty message!", ShadowToast.getTextOfLatestToast());

        final EditText box = (EditText) activity.findViewById(R.id.messageBox);
        box.setText("Team 3 at the Bayview ramp");
        activity.findViewById(R.id.sendChat).performClick();
        // A progress dialog covers the send; the box clearing marks the end of the send, and by
        // then the dialog must be closed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                return box.getText().length() == 0;
            }
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        JSONObject sent = newChat().getJSONArray("messages").getJSONObject(0);
        assertEquals("Team 3 at the Bayview ramp", sent.getString("message"));
        // The server records the sender as the signed-in user's asset.
        assertEquals("Jane Doe", newChat().getJSONArray("asset_info").getJSONObject(0).getString("asset_name"));
    }

    @Test
    public void sendsAPickedFileAsAnAttachment() throws Exception {
        open();
        activity.findViewById(R.id.sendFile).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // The file button starts the gallery picker in single image-or-video mode; a cancelled
        // result must start no upload service.
        assertEquals("ACTION_PICK_BOTH", picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(app).getNextStartedService());

        // The picked path must point at a real file for the upload, so one is written into the
        // public Pictures directory, created if absent.
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File photo = new File(dir, "levee.png");
        FileOutputStream out = new FileOutputStream(photo);
        out.write("levee photo".getBytes("UTF-8"));
        out.close();
        activity.findViewById(R.id.sendFile).performClick();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("thepath", photo.getAbsolutePath()));
        final Dialog upload = ShadowDialog.getLatestDialog();
        assertTrue(upload.isShowing());
        // The app only starts UploadService with an intent; the test builds and runs that service
        // from the same intent so the upload reaches the server.
        Robolectric.buildService(UploadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        idleUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return newChat().getJSONArray("messages").length() == 1;
            }
        });
        assertFalse(upload.isShowing());
        JSONObject chat = newChat();
        // The stored message carries att "t" and the file has a temp name on the server.
        assertEquals("t", chat.getJSONArray("messages").getJSONObject(0).getString("att"));
        assertEquals("2_levee.png", chat.getJSONArray("file").getJSONObject(0).getString("temp_file_name"));
    }

    @Test
    public void appendsMessagesPushedLive() throws Exception {
        open();
        // A message from asset 4 is stored on the server first, so the push below can carry real
        // chat data.
        post("mresponse/sendchat", "type", "chat", "disaster_id", "1", "msgtype", "ai", "aid", "4",
                "message", "West unit on its way");
        FirebaseMessagingService fcm = Robolectric.buildService(FirebaseMessagingService.class).create().get();
        // A payload that is not JSON comes first; it must not stop the valid push that follows
        // from adding the fourth row.
        fcm.onMessageReceived(new RemoteMessage(Collections.singletonMap("chatdisaster", "not json")));
        fcm.onMessageReceived(new RemoteMessage(Collections.singletonMap("chatdisaster", newChat().toString())));
        waitForRows(4);
        assertEquals("Kim West", row(3).theName);
        assertEquals("West unit on its way", row(3).message);
    }

    @Test
    public void pushedChatLoadsOffTheMainThreadPastAMessageLackingAField() throws Exception {
        open();
        post("mresponse/sendchat", "type", "chat", "disaster_id", "1", "msgtype", "ai", "aid", "4", "message", "Sandbags at Mill Rd");
        post("mresponse/sendchat", "type", "chat", "disaster_id", "1", "msgtype", "ai", "aid", "4", "message", "Levee holding");
        JSONObject chat = newChat();
        // The first new message loses date_send, and the asset gets an avatar name no earlier run
        // used, so its image cannot already be present.
        chat.getJSONArray("messages").getJSONObject(0).remove("date_send");
        chat.getJSONArray("asset_info").getJSONObject(0).put("asset_att", "kim-" + System.nanoTime() + ".png");
        // Calls the activity's registered chat receiver directly with the edited payload.
        shadowOf(app).getReceiversForIntent(new Intent("chat")).get(0).onReceive(app, new Intent("chat").putExtra("chat", chat.toString()));
        // a tap queued behind what the chat first gives the main thread runs before the avatar has downloaded
        for (int i = 0; i < 300 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            // Polls up to 300 times at 10 ms, about 3 seconds, until the chat's work has reached
            // the main looper's queue.
            Thread.sleep(10);
        }
        final int[] rowsAtTap = {0};
        // This runnable queues behind that work and is expected to see 3 rows, so the main thread
        // reaches it before the new rows are added.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                rowsAtTap[0] = ((ListView) activity.findViewById(R.id.msgview)).getAdapter().getCount();
            }
        });
        waitForRows(4);
        assertEquals(3, rowsAtTap[0]);
        // Only four rows result: the message without date_send is left out while the one after it
        // is still shown.
        assertEquals("Levee holding", row(3).message);
        // and the chat's threads end
        idleUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Done only when no live thread has a class nested in DisasterActivity.
                for (Thread t : Thread.getAllStackTraces().keySet()) {
                    if (t.getClass().getEnclosingClass() == DisasterActivity.class) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    private AlertDialog pressBack() {
        // Sends a Back key press and returns the latest dialog it raised.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void backAsksBeforeLeaving() throws Exception {
        open();
        AlertDialog ask = pressBack();
        assertEquals("Do you want to go back?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs the work the button click queued on the main looper before the state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ask.isShowing() || activity.isFinishing());
        // A second Back opens the dialog again; its positive button finishes the activity.
        pressBack().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
