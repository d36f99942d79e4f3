/*
 * Runs a live camera broadcast to an RTMP address. onCreate reads the stream settings from the
 * JSON in the "serverData" extra, then builds and prepares a RESClient with them. The TextureView
 * callbacks show the camera preview through that client. A five-second countdown, started in each
 * onResume, calls startStreaming when it ends. The "stopstream" broadcast and a confirmed Back
 * press both release the client and finish the activity, and onDestroy releases it as well. Every
 * client call checks resClient for null, since a failed setup leaves it unset.
 */
package ca.solredor.staffapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import me.lake.librestreaming.client.RESClient;
import me.lake.librestreaming.model.RESConfig;
import me.lake.librestreaming.model.Size;

import org.json.JSONObject;

public class LiveStream extends AppCompatActivity implements TextureView.SurfaceTextureListener {

    private String TAG = LiveStream.class.getSimpleName();
    private TextureView textureView;
    private RESClient resClient;
    private TextView starting;
    private TextView thebitrate;
    /**
     * Counts down 5000 ms in 1000 ms steps and shows the whole seconds left in the starting view;
     * for example, a tick at 3999 ms shows "3". The cancel in releaseTheClient keeps onFinish from
     * starting a released client.
     */
    private CountDownTimer count =new CountDownTimer(5000,1000) {
        @Override
        public void onTick(long l) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    starting.setText(""+l/1000);

                }
            });

        }

        @Override
        public void onFinish() {

            // Hides the counter if it is still shown, then begins sending the stream.
            if(starting.getVisibility()==View.VISIBLE) {
                starting.setVisibility(View.GONE);
            }
            toggleStreaming();
        }
    };

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.live_stream);

        // Keeps the display on while the activity is visible, so the device does not sleep during
        // a broadcast.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        textureView=(TextureView)findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(LiveStream.this);

        starting=(TextView) findViewById(R.id.starting);

        // A "stopstream" broadcast ends the stream and closes the activity through stopTheStream.
        PemsResponderService.registerInApp(this, stopstream, new IntentFilter("stopstream"));



        // A missing extra or a missing key is only printed. In that case initRtmp never runs,
        // resClient stays null and the preview and toggleStreaming do nothing.
        try {
            String serverData=getIntent().getStringExtra("serverData");
            JSONObject server=new JSONObject(serverData);
            initRtmp(
                    server.getString("streamurl"),
                    server.getString("streamusername"),
                    server.getString("streampassword"));

        }
        catch (Exception e){
            e.printStackTrace();
        }




    }

    /**
     * Builds resClient and prepares it with a 480x360 target size, 30 frames per second, a GOP of
     * 1 and a bit rate of 1024 * 1000 = 1,024,000. The client starts on the back camera.
     */
    private void initRtmp(String Streamurl,String username,String password) {
        resClient = new RESClient();
        RESConfig resConfig = RESConfig.obtain();



        resConfig.setRtmpAddr(Streamurl);


        resConfig.setFilterMode(1);
        resConfig.setTargetVideoSize(new Size(480, 360));
        resConfig.setBitRate(1024 * 1000);
        resConfig.setVideoFPS(30);
        resConfig.setVideoGOP(1);
        resConfig.setRenderingMode(2);
        resConfig.setDefaultCamera(Camera.CameraInfo.CAMERA_FACING_BACK);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // With one camera the front query is skipped, so info keeps its initial orientation of 0
        // and frontDegree takes the non-90 branches below.
        if (Camera.getNumberOfCameras() > 1) {
            Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, info);
        }
        int frontDegree = info.orientation;
        Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, info);
        int backDegree = info.orientation;
        // The direction modes follow the screen orientation and each camera's mounting angle, and
        // the front modes also carry the bit 1. For example, in portrait with the front camera at
        // 270 and the back at 90, front gets 32 | 1 = 33 and back gets 32. In landscape the same
        // cameras give front 16 | 1 = 17 and back 16.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            resConfig.setFrontCameraDirectionMode((frontDegree == 90 ? 128 : 32) | 1);
            resConfig.setBackCameraDirectionMode(backDegree == 90 ? 32 : 128);

        } else {

            resConfig.setBackCameraDirectionMode(backDegree == 90 ? 16 : 64);
            resConfig.setFrontCameraDirectionMode((frontDegree == 90 ? 64 : 16) | 1);

        }



        // If prepare fails, the error is logged and the activity closes.
        if (!resClient.prepare(resConfig)) {
            Log.e(TAG, "prepare,failed!!");
            finish();
        }

    }

    private void toggleStreaming() {
        if (resClient != null) {
            resClient.startStreaming();
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the foreground starts the countdown again, and its end calls
        // startStreaming once more.
        count.start(); // start the countdown before call to initialize stream.
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(stopstream);
        // Destroyed without the stop path (a rotation, the system): the client still holds the
        // camera and encoder, and the countdown would start streaming on it.
        releaseTheClient();
    }


    /**
     * Releases the client and closes the activity, even if a release call throws.
     */
    private void stopTheStream(){
        releaseTheClient();
        finish();
    }

    /**
     * Stops the countdown, the stream and preview and releases the client.
     */
    private void releaseTheClient(){
        // Cancelling first keeps a pending countdown from calling startStreaming on a client that
        // is being torn down.
        count.cancel();
        try {

            if (resClient != null) {

                resClient.stopStreaming();
                resClient.stopPreview(true);

                resClient.destroy();
                // Clearing the field makes a later call, such as onDestroy after stopTheStream,
                // skip the release and only cancel the countdown.
                resClient = null;
            }

        }
        catch (Exception e){}
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (resClient != null) {
            resClient.startPreview(surface, width, height);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

        if (resClient != null) {
            // Passes the new view size on to the client's preview.
            resClient.updatePreview(width, height);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells the TextureView not to release the SurfaceTexture itself.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    private BroadcastReceiver stopstream=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            stopTheStream();

        }
    };

    @Override

    public boolean onKeyDown(int keyCode,KeyEvent event){
        // Back shows a confirmation instead of leaving: Yes stops the stream and closes, and No
        // only closes the dialog. Returning true keeps the default Back handling from running.
        // Other keys go to the superclass.
        switch(keyCode){

            case KeyEvent.KEYCODE_BACK:

                AlertDialog.Builder alertDialogBuilder =new AlertDialog.Builder(this);
                alertDialogBuilder.setMessage("Do you want to close the livestream?");

                alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        stopTheStream();


                    }
                });

                alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();

                    }
                });


                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                return true;


        }

        return super.onKeyDown(keyCode, event);
    }



}
