/*
 * Shows one announcement fetched from the server by id and lets the user save or discard it. The
 * id arrives either as JSON in an "announcement" extra from a tap in the system tray, or as plain
 * text in the "data" extra, and each id found is sent to "getannouncement". A good reply fills the
 * title, content, date and an attachment list. Image attachments are downloaded one by one on a
 * worker thread, and video attachments are listed as links that open in a player. The save and
 * discard buttons post the choice to "reactann" and close the screen once the server answers.
 */
package ca.solredor.staffapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Announcement extends AppCompatActivity implements View.OnClickListener{


    private TextView subject, content, attNot, daterelease, tit;
    private ListView att;
    private Button savebut, disbut;
    private String TAG = "ANNOUNCEMENT";
    /**
     * Checked together by the back key: both must be set for proceed to run instead of opening
     * Login.
     */
    private Boolean loggedIn = false;
    private String token = null;
    private SharedPreferences sharedPreferences;
    private ProgressDialog pd;
    private Bundle theIntentExtras;
    private String theIntentData;
    private JSONObject resdata;
    /**
     * Decides where the back key leads: true means the screen came from a tray notification.
     */
    private boolean fromSystemTray = true;
    private attBit ab;
    /**
     * Lower-case extensions compared exactly with getFileExt's result, so the case must match.
     */
    private String[] images = {"png", "jpg", "jpeg", "bmp", "gif"};
    private String[] vids = {"mov", "mp4", "mpeg", "avi", "flv"};
    /**
     * Replaced in implementAn by a handler that hides the progress bar once the attachment thread
     * finishes.
     */
    private Handler handler = new Handler();
    private LinearLayout layout_holder;
    /**
     * Id of the announcement on screen, set only when implementAn gets that far; updateNow does
     * nothing while it is null.
     */
    private String AnId;
    private AppVersionInfo di;
    private ProgressDialog prd;
    private ProgressBar loading;

    @Override
    public void onCreate(Bundle onSaveStateInstance){
        super.onCreate(onSaveStateInstance);
        setContentView(R.layout.announcement_layout);


        sharedPreferences = getSharedPreferences(AppConfig.SHARED_PREF_NAME, Context.MODE_PRIVATE);


        di = new AppVersionInfo(this);



        theIntentExtras = getIntent().getExtras();


        theIntentData = getIntent().getStringExtra("data");


        // Both lookups run, so an intent carrying both extras requests the announcement twice.
        checkingNotificationReponse(theIntentExtras);

        checkFromNotification(theIntentData);


        loading = (ProgressBar)findViewById(R.id.loading);
        layout_holder = (LinearLayout) findViewById(R.id.layout_holder);
        tit = (TextView) findViewById(R.id.tit);
        subject = (TextView) findViewById(R.id.subject);
        content = (TextView) findViewById(R.id.content);
        attNot = (TextView) findViewById(R.id.attNot); // case maybe no image
        daterelease = (TextView) findViewById(R.id.daterelease);


        att = (ListView) findViewById(R.id.att);

        // Starts empty; rows are added as implementAn's worker thread delivers attachments.
        ab = new attBit(getApplicationContext(), R.layout.amber_images_row);
        att.setAdapter(ab);





        savebut = (Button) findViewById(R.id.savebut);
        disbut = (Button) findViewById(R.id.disbut);


        // button triggers
        savebut.setOnClickListener(this);
        disbut.setOnClickListener(this);



        // assets
        try {

            resdata = new JSONObject(sharedPreferences.getString(AppConfig.RES_SHARED_PREF, null));
        } catch (Exception e){

        }


       try {
            // Only the value 1 hides the save button; a missing or non-numeric extra throws in
            // parseInt, and the catch leaves the button visible.
            int isSaved = Integer.parseInt(getIntent().getStringExtra("saved"));

           // hide some components

           if (isSaved == 1){
               savebut.setVisibility(View.GONE);
           }
       } catch (Exception e){

       }

    }


    private void checkingNotificationReponse(Bundle extras){
        if (extras != null) {

            for (String key : extras.keySet()){
                try {
                    if (key.equals("announcement")){

                        Object value = extras.get(key);
                        // Set again here because a tray tap carries this key, though true is
                        // already the default.
                        fromSystemTray = true;

                        // The extra's value is JSON text whose announcement_id field is the id to
                        // fetch.
                        JSONObject jsonObject = new JSONObject(value.toString());

                        String AnId = jsonObject.getString("announcement_id");

                        GetTheMessage(AnId);
                    }
                } catch (Exception e){

                }
            }
        }
    }



    private void checkFromNotification(String datas){
        try {
            // Only the app itself passes the id in "data"; a tap in the system tray brings
            // "announcement" instead and leaves the flag as checkingNotificationReponse set it.
            if (datas != null){
                fromSystemTray = false;
            }

            // id
            GetTheMessage(datas);


        } catch (Exception e){

        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                handled = true;

                // From a tray tap, back leads to proceed when logged in with a token, or else to
                // Login with any screens above an existing Login cleared; opened from inside the
                // app, back just closes.
                if (fromSystemTray){
                    if (loggedIn && token != null){

                        proceed();

                    } else {

                        Intent i = new Intent(this, Login.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        finish();

                    }
                } else {
                    finish();
                }

                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }





    private void proceed(){

    }



    // fetch data

    private void GetTheMessage(String id){

        final String announcement_id = id;

        // A null id sends nothing, as happens for an intent without the "data" extra.
        if (id != null){
            try {

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("an_id", id);

                RequestManagerPost.getInstance().Request(jsonObject, "getannouncement", new RequestResultListener<String>() {
                    @Override
                    public void getResult(String object) {
                        try {
                            JSONObject jsonObject = new JSONObject(object);
                            // The reply needs a true "status", with the announcement fields in its
                            // "data" object. A false status marks it unavailable, and a reply that
                            // isn't JSON or lacks status is only printed.
                            if (jsonObject.getBoolean("status")){

                                implementAn(jsonObject.getJSONObject("data"));

                            } else {
                                tit.setText("THIS ANNOUNCEMENT IS NO LONGER AVAILABLE");
                            }

                        } catch (Exception e){
                            e.printStackTrace();
                        }

                        Log.e(TAG, "ID:" + announcement_id);
                        Log.e(TAG, "ASA:" + fromSystemTray);
                    }

                    @Override
                    public void onPreExecute() {
                        // Shows the progress bar before the request goes out; implementAn hides it
                        // when there is nothing to load or the attachments are done.
                        loading.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onError(String object) {

                    }
                });
            } catch (Exception e){

            }
        }
    }


    private String formatDate(String strDate){
        String formattedDate;
        try {
            // Reads the server's 24-hour form and rewrites it with a short month name and a
            // 12-hour clock, so an hour of 14 comes out as "02 PM"; input that doesn't parse gives
            // an empty string.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date newDate = formatter.parse(strDate);

            formatter = new SimpleDateFormat("MMM dd,yyyy hh:mm a");
            formattedDate = formatter.format(newDate);

        } catch (Exception e){
            formattedDate = "";
            e.printStackTrace();
        }


        return formattedDate;
    }


    // implementation of announcements data

    private void implementAn(final JSONObject data){
        try {

            tit.setText("ANNOUNCEMENT");

            layout_holder.setVisibility(View.VISIBLE);

            subject.setText(data.getString("an_title"));
            content.setText(data.getString("an_content"));
            daterelease.setText("DATE: " + formatDate(data.getString("date_create")));

            AnId = data.getString("an_id");



            // An empty attachment field hides the progress bar here. Parsing that empty string as
            // a JSONArray below then throws, and the outer catch ends the method.
            if (data.getString("attachment").isEmpty()){
                attNot.setText("No Attachment Included");

                loading.setVisibility(View.GONE);
            }




            // The field is a JSON array in text form; each entry is appended to Splash.cs.an_att()
            // plus the announcement id and a slash to form its URL.
            final JSONArray att = new JSONArray(data.getString("attachment"));




            if (att.length() > 0){

                // Created here, on the thread running implementAn, so its posts and the final
                // message run there in order, and the progress bar is hidden only after every
                // video row queued before it.
                handler = new Handler(){
                    @Override
                    public void handleMessage(Message m){
                        loading.setVisibility(View.GONE);



                    }
                };

                // Runs apart from the main thread, as it waits for each picture in turn; the rows
                // are added on the main thread, in the order of the attachments.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Each attachment is checked against both lists; a name whose extension is
                        // in neither is skipped.
                        for (int i = 0; i <= att.length() - 1; i++){

                            try {

                                // check if image

                                if (Arrays.asList(images).contains(getFileExt(att.get(i).toString()))){
                                    // lets fetch data

                                    final String imagePath = Splash.cs.an_att() + data.getString("an_id") + "/" + att.get(i).toString();




                                    // get() blocks this worker until the download finishes, so
                                    // images arrive one at a time in attachment order; a failed
                                    // download gives a null bitmap and adds no row.
                                    Ion.with(getApplicationContext()).load(imagePath).withBitmap().fadeIn(true).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                                        @Override
                                        public void onCompleted(Exception e, Bitmap result) {


                                            if (result != null){
                                                AttProp ap = new AttProp(result, true);

                                                ab.add(ap);
                                            }
                                        }
                                    }).get();


                                }


                                if (Arrays.asList(vids).contains(getFileExt(att.get(i).toString()))){


                                    // Videos are not downloaded; the row keeps the full URL for
                                    // the player.
                                    final AttProp ap = new AttProp(Splash.cs.an_att() + data.getString("an_id") + "/" + att.get(i).toString(), false);

                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            ab.add(ap);
                                        }
                                    });
                                }



                            } catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        // Sent after the loop, so it follows every row queued above.
                        handler.sendEmptyMessage(0);
                    }
                }).start();
            }


        } catch (Exception e){

        }

    }


    private String getFileExt(String _url){
        // Returns everything after the last dot: "photo.jpg" gives "jpg", and "clip.MP4" gives
        // "MP4", which matches neither list. A name with no dot gives the whole name, since
        // lastIndexOf returns -1.
        return _url.substring(_url.lastIndexOf(".") + 1, _url.length());
    }

    // button hit

    @Override
    public void onClick(View v) {

        switch (v.getId()){
            case R.id.disbut:


                updateNow("discard");

                break;
            case R.id.savebut:
                updateNow("save");
                break;
        }
    }

    // send the save/discard reaction, then close

    private void updateNow(String action){


        // Nothing happens until an announcement has been shown, because AnId comes from
        // implementAn.
        if (AnId != null){

            prd = new ProgressDialog(this);

            prd.setMessage((action.equals("save")) ? "Saving message.." : "Discarding Message..");

            try {
                JSONObject jSonObject = new JSONObject();
                jSonObject.put("an_id", AnId);
                jSonObject.put("action", action);
                // A null resdata or a missing "aid" throws here, before the dialog shows, and the
                // catch only prints it.
                jSonObject.put("asset_id", resdata.getString("aid"));

                RequestManagerPost.getInstance().Request(jSonObject, "reactann", new RequestResultListener<String>() {
                    @Override
                    public void getResult(String object) {
                        // Any reply closes the screen; its content isn't checked.
                        prd.dismiss();
                        finish();
                    }

                    @Override
                    public void onPreExecute() {
                        prd.show();
                    }

                    @Override
                    public void onError(String object) {
                        // On failure the screen stays open, so the user can tap again.
                        prd.dismiss();
                        Toast.makeText(getApplicationContext(), "Something went wrong. Please try again and check your internet connection", Toast.LENGTH_SHORT).show();
                    }
                });
            } catch (Exception e){
                e.printStackTrace();
            }
        }

    }





    /**
     * Same parallel-list pattern as the image adapter, but each AttProp row shows either a
     * downloaded bitmap or a video icon that opens its link.
     */
    class attBit extends ArrayAdapter<AttProp> {

        private List<AttProp> rList = new ArrayList<AttProp>();

        public attBit(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public void add(AttProp object) {
            rList.add(object);
            super.add(object);
        }


        @Override
        public AttProp getItem(int index) {
            return rList.get(index);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // init
            AttProp image=this.getItem(position);
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View userAmber = inflater.inflate(R.layout.amber_images_row, parent, false);
            ImageView dImage = (ImageView) userAmber.findViewById(R.id.dImage);


            // isImg picks which AttProp field is filled: img for pictures, dataUrl for videos.
            if (image.isImg){
                dImage.setImageBitmap(image.img);
            } else {

                dImage.setImageResource(R.drawable.ic_vid);

                // The URL rides on the view's tag, so the click handler can read it from the
                // clicked view.
                dImage.setTag(image.dataUrl);

                dImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(v.getTag().toString()), "video/*");
                        // The adapter holds the application context, and starting an activity from
                        // a non-activity context needs a new task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    }
                });

            }

            return userAmber;
        }
    }


    /**
     * One attachment row. The bitmap constructor leaves dataUrl null and the link constructor
     * leaves img null, and isImg tells getView which one to use.
     */
    class AttProp {
        public Bitmap img;
        public boolean isImg;
        public String dataUrl;


        public AttProp(Bitmap img, boolean isImg) {
            this.img = img;
            this.isImg = isImg;
        }

        public AttProp(String link, boolean isImg){
            this.dataUrl = link;
            this.isImg = isImg;
        }


    }


}
