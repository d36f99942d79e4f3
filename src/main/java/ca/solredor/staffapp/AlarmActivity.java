/*
 * Shows a full-screen alarm that rings, vibrates and swings a pendulum while it is in the
 * foreground, until the user answers with one of its two buttons. onResume raises the ringer and
 * starts a looping sound and vibration, and onPause restores the old ringer mode and stops both,
 * so the alarm lasts only while the screen is visible. Text broadcast under "receivingupdate" is
 * shown in the reminder label, and the overdue text can place a single phone call to the stored
 * emergency number. Either button sends a reset message through PemsResponderService.ws,
 * broadcasts "buttonreset" and closes the screen. A running flag in shared preferences is set on
 * each resume and cleared on destroy.
 */
package ca.solredor.staffapp;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import org.json.JSONObject;

public class AlarmActivity extends AppCompatActivity implements View.OnClickListener{

    private Button resetbut, cancelbut;
    private MediaPlayer mPlayer;
    private Vibrator vibrator;
    private TextView reminder_sec_lab;
    private String TAG = AlarmActivity.class.getName();
    private SharedPreferences sharedPreferences;
    /**
     * Stored responder data, read once in onCreate. It is null when nothing is stored or the text
     * fails to parse, and then the button handlers and the call fall into their catch blocks.
     */
    private JSONObject resdata = null;
    /**
     * Set once a call is attempted so later overdue updates don't dial again; it is cleared only
     * when the call permission is missing.
     */
    private boolean iscalling = false;
    private Intent resetIntent;
    private View mPendulum;
    private Animation mAnimation;
    private AudioManager mobilemode;
    /**
     * Ringer mode seen when the alarm started, restored by onPause.
     */
    private int oldMode;

    @Override
    public void onCreate(Bundle saveInstanceState){
        super.onCreate(saveInstanceState);

        setContentView(R.layout.alarm_layout);


        sharedPreferences = getSharedPreferences(AppConfig.SHARED_PREF_NAME, Context.MODE_PRIVATE);

        // Registered here and unregistered in onDestroy, so updates reach the label for the whole
        // life of the screen, including while it is paused.
        PemsResponderService.registerInApp(this, receivingupdate, new IntentFilter("receivingupdate"));


        try {
            // getString returns null when nothing is stored, and building a JSONObject from null
            // or from bad text throws, which leaves resdata null.
            resdata = new JSONObject(sharedPreferences.getString(AppConfig.RES_SHARED_PREF, null));
        } catch (Exception e){
            resdata = null;
        }

        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);


        reminder_sec_lab = (TextView) findViewById(R.id.reminder_sec_lab);


        resetbut = (Button) findViewById(R.id.resetbut);
        cancelbut = (Button) findViewById(R.id.cancelbut);


        // Called only for its effect on the shared request manager; the returned instance isn't
        // kept.
        RequestManagerPost.getInstance(this);


        cancelbut.setOnClickListener(this);

        resetbut.setOnClickListener(this);


        // Swinging the ball animation
        mPendulum = (View)findViewById(R.id.pendulum);
        // A touch outside the window can't close the alarm, so only the buttons end it.
        setFinishOnTouchOutside(false);
        mAnimation = AnimationUtils.loadAnimation(this, R.anim.swinging);
        mPendulum.startAnimation(mAnimation);


        // Built once and broadcast by either button after the reset message is sent.
        resetIntent = new Intent("buttonreset");
        resetIntent.putExtra("pressed", "pressed");
    }



    private void StartTheAlarm(){
        // force the ringer to normal at full ring volume, remembering the old mode

        mobilemode = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        // In normal mode the switch below changes nothing, so the user's ring volume stays as it
        // was.
        oldMode = mobilemode.getRingerMode();

        switch (mobilemode.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                mobilemode.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                mobilemode.setStreamVolume(AudioManager.STREAM_RING, mobilemode.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                mobilemode.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                mobilemode.setStreamVolume(AudioManager.STREAM_RING, mobilemode.getStreamMaxVolume(AudioManager.STREAM_RING), 0);
                break;
        }

        try {
            // A new player is created on every start, because onPause releases the previous one.
            mPlayer = MediaPlayer.create(this, R.raw.alertsound);
            mPlayer.setLooping(true); // Set looping
            mPlayer.start();

            // Wait 200 ms, vibrate 200 ms, and so on; a repeat index of 0 loops the whole pattern
            // until vibrator.cancel() in onPause.
            long[] vpattern = {200, 200, 200, 200, 200, 200};
            if (vibrator.hasVibrator()){
                vibrator.vibrate(vpattern, 0);
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }



    @Override
    protected void onPause() {
        super.onPause();


        // Relies on StartTheAlarm having run in onResume, which sets both mobilemode and oldMode.
        mobilemode.setRingerMode(oldMode);


        if (mPlayer != null){
            mPlayer.release();
        }

        if (vibrator!= null){
            if (vibrator.hasVibrator()){
                vibrator.cancel();
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        // alarm

        StartTheAlarm();

        // Sets the flag each time the alarm becomes visible; only onDestroy clears it, so it stays
        // "1" while the screen is paused.
        markRunning();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receivingupdate);
        markNotRunning();
    }





    private BroadcastReceiver receivingupdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // With no "data" extra, text is null: the label is cleared, then the comparison
                // below throws and the empty catch ends the handler.
                String text = intent.getStringExtra("data");

                // update display

                updateDisplay(text);

                // Only this exact text, ignoring case, triggers the call; any other update only
                // changes the label.
                if (text.equalsIgnoreCase("Your task is overdue please update.")){

                    // call

                    if (!iscalling){
                        initializeAcall();
                    }
                }
            } catch (Exception e){

            }
        }
    };




    private void initializeAcall(){
        try {

            // Set before the checks so another overdue update can't start a second call. It stays
            // set after a call is placed, and also when the number is empty or the lookup throws.
            iscalling = true;

            if (resdata != null){
                String numberToCall = resdata.getString("emergency_number");

                // An empty number skips the call but still shows the due message below.
                if (!numberToCall.isEmpty()){

                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        iscalling = false; // the next overdue update tries again
                        return;
                    }

                    Intent callIntent = new Intent(Intent.ACTION_CALL);
                    callIntent.setData(Uri.parse("tel:" + numberToCall));
                    callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(callIntent);
                }
            }
            // Reached whether or not a call was placed, except when the permission check returned
            // early or a lookup threw.
            reminder_sec_lab.setText("Your time has already due. Please respond immediately");


        } catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        // Back and home are consumed with a toast so the screen can only be left through its
        // buttons; other keys get the default handling.
        switch (keyCode) {
            case KeyEvent.KEYCODE_HOME:
                handled = true;
                Toast.makeText(getApplicationContext(), "You need to choose in one of the options.", Toast.LENGTH_LONG).show();
                break;
            case KeyEvent.KEYCODE_BACK:
                handled = true;
                Toast.makeText(getApplicationContext(), "You need to choose in one of the options.", Toast.LENGTH_LONG).show();
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }


    @Override
    public void onClick(View v) {
        // Both buttons build the same reset message and broadcast; they differ only in which view
        // was tapped.
        switch (v.getId()){
            case R.id.cancelbut:

                try {

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", "reset");
                    // A null resdata or a missing key throws here, before anything is sent.
                    jsonObject.put("aid", resdata.getString("aid"));
                    jsonObject.put("center_id", resdata.getString("asset_rcId"));
                    jsonObject.put("login_id", resdata.getString("login_id"));
                    jsonObject.put("url", Splash.cs.getMresponse() + "updatewas");

                    // If this send throws, or ws is null, the catch still shows the toast and
                    // closes the screen, and the broadcast below is skipped.
                    PemsResponderService.ws.send(jsonObject.toString());

                    // broadcast - reset
                    sendBroadcast(resetIntent);

                    finish();
                } catch (Exception e){
                    // not sent (no connection or no stored data); the next overdue update brings the alarm back
                    Toast.makeText(getApplicationContext(), "The reset could not be sent.", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;

            case R.id.resetbut:

                try {

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", "reset");
                    jsonObject.put("aid", resdata.getString("aid"));
                    jsonObject.put("center_id", resdata.getString("asset_rcId"));
                    jsonObject.put("login_id", resdata.getString("login_id"));
                    jsonObject.put("url", Splash.cs.getMresponse() + "updatewas");

                    PemsResponderService.ws.send(jsonObject.toString());

                    // broadcast - reset
                    sendBroadcast(resetIntent);

                    finish();
                } catch (Exception e){
                    // not sent (no connection or no stored data); the next overdue update brings the alarm back
                    Toast.makeText(getApplicationContext(), "The reset could not be sent.", Toast.LENGTH_LONG).show();
                    finish();
                }
                break;

        }
    }

    /**
     * commit writes synchronously, so the flag is stored before onResume returns.
     */
    private void markRunning(){ // put a flag in the sharedpreferences
        SharedPreferences.Editor spe = sharedPreferences.edit();
        spe.putString(AppConfig.RUNNING, "1");
        spe.commit();
    }

    /**
     * Writes "0" rather than removing the key.
     */
    private void markNotRunning(){ // put a flag in the sharedpreferences
        SharedPreferences.Editor spe = sharedPreferences.edit();
        spe.putString(AppConfig.RUNNING, "0"); // default
        spe.commit();
    }


    private void updateDisplay(final String text) throws Exception {
        // Posted to the main thread, since views may only be changed there, whatever thread
        // delivers the update.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reminder_sec_lab.setText(text);
            }
        });
    }


}
