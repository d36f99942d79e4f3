/*
 * Drives a work-alone reminder timer screen. Pressing the button sends an "activated" message with
 * the entered duration over PemsResponderService's socket, or, when a timer is running, sends
 * "cancel" and resets local state. The screen then follows the service through three broadcasts:
 * "updateWas" carries the remaining time, "updatetimer" carries a reconnect countdown, and
 * "buttonreset" ends the timer. timerisrunning decides which message the button sends, and it
 * becomes true only when the first time update arrives, not when the start message is sent.
 */
package ca.solredor.staffapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;

public class wasFragment extends Fragment implements View.OnClickListener {
    private static String TAG = wasFragment.class.getName();
    private TextView displayLCD, updateRemLab;
    private BroadcastReceiver buttonreset;
    private BroadcastReceiver updateWas;
    private BroadcastReceiver updatetimer;
    private Intent resetIntent;
    private EditText timeinput, workingon;
    private Spinner minhour;
    private Button settimebut;
    private SharedPreferences sharedPreferences;
    private LinearLayout inputimeholder;
    private JSONObject resdata = null;
    private boolean timerisrunning = false;
    public void onCreate(Bundle saveInstanceState){
        super.onCreate(saveInstanceState);
        // Initialises the request singleton with a context, so screens that call the no-argument
        // getInstance, such as the policy viewer, can use it.
        RequestManagerPost.getInstance(getContext());
        sharedPreferences = getContext().getSharedPreferences(AppConfig.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        updatetimer = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // "left" is "false" when connected and otherwise holds the countdown text; see
                // updateButtonDisconnect.
                String left = intent.getStringExtra("left");
                updateButtonDisconnect(left);
            }
        };
        updateWas = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                String thetime = intent.getStringExtra("thetime");
                try{
                    // The extra is a JSON string whose "data" field is the text to show; anything
                    // that fails to parse is dropped silently.
                    JSONObject theupdate = new JSONObject(thetime);
                    updateTheLCD(theupdate.getString("data"));
                }catch (Exception e){}
            }
        };
        buttonreset = new BroadcastReceiver(){
            @Override
            public void onReceive(Context context, Intent intent) {
                timerisrunning = false;
                resetTheView();
            }
        };
        // These are registered here and unregistered in onDestroy, so they live for the fragment's
        // whole lifetime rather than only while its view exists.
        PemsResponderService.registerInApp(getContext(), updatetimer, new IntentFilter("updatetimer"));
        PemsResponderService.registerInApp(getContext(), updateWas, new IntentFilter("updateWas"));
        PemsResponderService.registerInApp(getContext(), buttonreset, new IntentFilter("buttonreset"));
        resetIntent = new Intent("buttonreset");
        try{
            // resdata holds the stored record that supplies aid, asset_rcId and login_id; if none
            // is stored it stays null, any button press then throws inside setTimeButton, and
            // onClick reports that in a dialog.
            resdata = new JSONObject(sharedPreferences.getString(AppConfig.RES_SHARED_PREF, null));
        }catch (Exception e){resdata = null; }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.wasfragment, container, false);
    }


    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        inputimeholder = (LinearLayout)v.findViewById(R.id.inputimeholder);
        displayLCD = (TextView)v.findViewById(R.id.displayLCD);
        timeinput = (EditText) v.findViewById(R.id.timeinput);
        // Places the cursor after any prefilled duration.
        timeinput.setSelection(timeinput.length());
        workingon = (EditText) v.findViewById(R.id.workingon);
        updateRemLab = (TextView)v.findViewById(R.id.updateRemLab);
        minhour = (Spinner)v.findViewById(R.id.minhour);
        settimebut = (Button)v.findViewById(R.id.settimebut);
        settimebut.setOnClickListener(this);
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.settimebut:
                try{
                    setTimeButton();
                }catch (Exception e){
                    // Shows any failure from setTimeButton in an OK dialog, including JSON errors
                    // and a non-numeric duration rejected by parseInt.
                    ErrorMessage(e.getMessage());
                }
                break;

        }
    }

    private void ErrorMessage(String errorString){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setMessage(errorString);
        alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
    private void setTimeButton() throws Exception{
        // Cancelling needs no input and clears state locally without waiting for the server to
        // confirm.
        if (timerisrunning){
            JSONObject param = new JSONObject();
            param.put("type","cancel");
            param.put("aid", resdata.getString("aid"));
            param.put("center_id", resdata.getString("asset_rcId"));
            param.put("login_id", resdata.getString("login_id"));
            // Tells the server which callback URL to hit for this action, built from the mresponse
            // base.
            param.put("url", Splash.cs.getMresponse()+"updatewas");
            timerisrunning = false;
            if(PemsResponderService.ws != null){PemsResponderService.ws.send(param.toString());}
            // Writes "0" under AppConfig.RUNNING so stored state no longer marks a timer as
            // running, then broadcasts buttonreset to other listeners.
            markNotRunning();
            getActivity().sendBroadcast(resetIntent);
            // "false" is the connected case, which re-enables the button and restores the idle
            // labels.
            updateButtonDisconnect("false");
            resetTheView();
        }else{
            // Only blank or zero input is rejected: "0" shows the dialog, while "15" sends timer
            // "15" with the spinner's selected unit text.
            if(!timeinput.getText().toString().isEmpty() && Integer.parseInt(timeinput.getText().toString()) != 0){
                JSONObject param = new JSONObject();
                param.put("type","activated");
                param.put("aid", resdata.getString("aid"));
                param.put("center_id", resdata.getString("asset_rcId"));
                param.put("description", workingon.getText().toString());
                param.put("login_id", resdata.getString("login_id"));
                param.put("timer", timeinput.getText().toString());
                param.put("timeunit", minhour.getSelectedItem().toString());
                param.put("url", Splash.cs.getMresponse()+"startimer");
                param.put("overdueurl",Splash.cs.getMresponse()+"setoverdue");
                // Nothing changes on screen here; the UI switches to cancel mode only when the
                // service answers with an updateWas broadcast, and if the socket is null the press
                // does nothing.
                if(PemsResponderService.ws != null){PemsResponderService.ws.send(param.toString()); }
            }else{
                ErrorMessage("Time value must be greater then 1.");

            }
        }
    }


    private void updateTheLCD(final String thetime){
        // The flag is set on the calling thread before the UI work is posted, so a press right
        // after an update already sends cancel.
        timerisrunning = true;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(inputimeholder.getVisibility() == View.VISIBLE){inputimeholder.setVisibility(View.GONE);}
                displayLCD.setText(thetime);
                settimebut.setText("CANCEL WAS");
                settimebut.setBackgroundColor(Color.RED);
            }
        });
    }

    private void resetTheView(){
        displayLCD.setText("");
        if(inputimeholder.getVisibility() == View.GONE){inputimeholder.setVisibility(View.VISIBLE);}
        settimebut.setBackgroundColor(Color.BLUE);
        settimebut.setText("SET REMINDER");
    }

    private void updateButtonDisconnect(final String left) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(left.equals("false")){
                    settimebut.setEnabled(true);
                    settimebut.setText("SET REMINDER");
                    updateRemLab.setText("When the Reminder goes off you have 60 seconds to respond prior to the MRS being notified.");
                    resetTheView();
                }else{
                    // A value of "1" is shown as "connecting" and any other value as the
                    // countdown; the button stays disabled until "false" arrives.
                    settimebut.setText("Reconnecting in: "+(left.equals("1")?"connecting": left));
                    settimebut.setEnabled(false);
                    updateRemLab.setText("You are disconnected to the server. WORK ALONE unable to start until you are connected. reconnecting in: "+(left.equals("1")?"connecting":left));
                }
            }
        });
    }

    private void markNotRunning(){
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // commit writes synchronously, so the value is stored before the broadcast that follows.
        editor.putString(AppConfig.RUNNING, "0");editor.commit();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the three registrations in onCreate.
        getContext().unregisterReceiver(updatetimer);
        getContext().unregisterReceiver(updateWas);
        getContext().unregisterReceiver(buttonreset);
    }


}
