/*
 * Drives the LiveStream activity under Robolectric and checks the RESClient held in its private
 * resClient field. A helper signs in, registers a back-facing camera with ShadowCamera and
 * launches the screen with an optional serverData extra. It then fires the TextureView's surface
 * callback by hand so the preview starts. The tests advance the shared main looper clock to step
 * through the countdown shown in the starting view. They end the stream with a stopstream push
 * sent through PushRelayTest.deliver, or by tearing the activity down, and check that a back press
 * answered "No" keeps the stream running.
 */
package ca.solredor.staffapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import me.lake.librestreaming.client.RESClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import static ca.solredor.staffapp.PushRelayTest.deliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live stream a dispatcher asks for: preview, countdown, streaming, and its two ways to close. */
public class LiveStreamTest extends ServerTestBase {

    /** Opens the stream screen with the server extra given (none when null) and shows its preview surface. */
    private ActivityController<LiveStream> open(String serverData) throws Exception {
        // The camera info is filled in and registered under the back-facing id before the activity
        // is built, so a camera info lookup during setup returns a back camera with orientation
        // 90.
        signIn("jdoe", "secret1");
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, back);
        Intent request = new Intent(app, LiveStream.class);
        // Null leaves the extra out entirely; the last case of the second test uses this to run
        // the screen with no stream settings.
        if (serverData != null) {
            request.putExtra("serverData", serverData);
        }
        // setup() runs create, start, resume and visible, so the layout exists before the texture
        // view is looked up.
        ActivityController<LiveStream> screen = Robolectric.buildActivity(LiveStream.class, request).setup();
        TextureView preview = (TextureView) screen.get().findViewById(R.id.textureView);
        // Robolectric never makes a real surface for a TextureView, so the listener the screen
        // registered is called directly with a 480x360 SurfaceTexture; this call is what starts
        // the preview asserted in the first test.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 480, 360);
        return screen;
    }

    /**
     * Stream settings in the shape a requeststream push carries them; the first test checks that
     * the address reaches the RESClient unchanged.
     */
    private static final String SERVER =
            "{\"streamurl\":\"rtmp://localhost/live/jdoe\",\"streamusername\":\"u\",\"streampassword\":\"p\"}";

    @Test
    public void previewCountsDownStreamsAndStopsOnPushOrConfirmedBack() throws Exception {
        ActivityController<LiveStream> screen = open(SERVER);
        LiveStream stream = screen.get();
        // Read by reflection so the test can ask the client itself whether it previews or streams.
        RESClient client = ReflectionHelpers.getField(stream, "resClient");
        assertEquals("rtmp://localhost/live/jdoe", client.getRtmpAddr());
        assertTrue(client.isPreviewing());

        // After 2 seconds the countdown is still visible with a number below 4 and the client only
        // previews; 3 more seconds (5 in all) hide the number and start streaming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, stream.findViewById(R.id.starting).getVisibility());
        assertTrue(Integer.parseInt(((TextView) stream.findViewById(R.id.starting)).getText().toString()) < 4);
        assertFalse(client.isStreaming());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, stream.findViewById(R.id.starting).getVisibility());
        assertTrue(client.isStreaming());

        // Back asks first; "No" keeps the stream going
        stream.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The newest dialog is the close confirmation raised by the back key; after its negative
        // button is clicked, the idle lets any handler it posted run before the checks.
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to close the livestream?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(client.isStreaming());
        assertFalse(stream.isFinishing());

        // A stopstream push ends streaming and preview and finishes the activity, with no dialog
        // in between.
        deliver("stopstream", "1");
        assertFalse(client.isStreaming());
        assertFalse(client.isPreviewing());
        assertTrue(stream.isFinishing());
    }

    @Test
    public void stopDuringTheCountdownOrADestroyWithoutStopLeavesNothingRunning() throws Exception {
        // a stop push during the countdown ends it there
        LiveStream stream = open(SERVER).get();
        // Two seconds in, the countdown is midway; the number shown right after the push is kept,
        // and four more seconds, past where the countdown would end, must leave it unchanged and
        // visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        deliver("stopstream", "1");
        String left = ((TextView) stream.findViewById(R.id.starting)).getText().toString();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(left, ((TextView) stream.findViewById(R.id.starting)).getText().toString());
        assertEquals(View.VISIBLE, stream.findViewById(R.id.starting).getVisibility());

        // a rotation destroys the screen without the stop path: the camera is let go
        ActivityController<LiveStream> screen = open(SERVER);
        // A second screen in the same test; its own client is read so that teardown can be checked
        // against it.
        RESClient client = ReflectionHelpers.getField(screen.get(), "resClient");
        assertTrue(client.isPreviewing());
        // Pause, stop and destroy without any stopstream push, so only the destroy path can
        // release the preview.
        screen.pause().stop().destroy();
        assertFalse(client.isPreviewing());

        // no server extra: the preview surface comes and the countdown ends without a client
        stream = open(null).get();
        // Six seconds is more than the five-second countdown, so the starting view must be gone
        // even though no client was built.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(View.GONE, stream.findViewById(R.id.starting).getVisibility());
    }
}
