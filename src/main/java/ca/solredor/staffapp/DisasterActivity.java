/*
 * Shows one disaster on a map and runs its chat, with text messages and file attachments. onCreate
 * takes the disaster id from the "disasterID" extra and subscribes to a Firebase topic built from
 * the instance access code and that id. getDisaster then loads the marker data and the chat
 * history. Chat rows come both from that fetch and from "chat" broadcasts, and both go through
 * implementChat: it downloads avatars on a worker thread and hands each row to the main-thread
 * handler. An attachment goes out in two requests: a multipart upload, then a "sendchat" call that
 * refers to the uploaded file's returned id.
 */
package ca.solredor.staffapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ca.solredor.staffapp.LiveFeeds.ChatArrayAdapter;
import ca.solredor.staffapp.LiveFeeds.ChatMessage;
import ca.solredor.staffapp.SelectImageAndVideo.ActionBoth;
import ca.solredor.staffapp.SelectImageAndVideo.GalleryAdapterBoth;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens for its own map callback and for clicks on both send buttons.
 */
public class DisasterActivity extends AppCompatActivity implements OnMapReadyCallback, View.OnClickListener {
    private GoogleApiClient client;
    private GoogleMap map;
    private SharedPreferences sharedPreferences;
    /**
     * configuration and res are parsed from shared preferences in onCreate; res supplies the "aid"
     * sent with every text message, upload and attachment message.
     */
    private JSONObject configuration, res, userdata;
    private String TAG="DISASTERACT";
    private ChatArrayAdapter chatArrayAdapter;
    private ListView listView;
    private ImageButton sendChat,sendFile;
    /**
     * Set in getDisaster and read by sendMessage, sendMessageWithAttachment and sendChatNow, so
     * all requests target the disaster being shown.
     */
    private static String disaster_id;
    private EditText messageBox;
    /**
     * topic is the intent's disaster id; lastID goes into the getdisasterdata request and nothing
     * shown here changes it from "0".
     */
    private String topic,lastID="0";
    private ProgressDialog pd;
    private Language lang = new Language(this);
    /**
     * Prefix of the Firebase topic, taken from the configuration's "access_code".
     */
    private String instanceCode="";
    private GalleryAdapterBoth adapterBoth;
    /**
     * Request code that onActivityResult matches to recognise the picker's result.
     */
    private static final int PICT_BOTH =288;
    /**
     * Replaced by a new request on each upload attempt, including retries.
     */
    private MultipartUploadRequest mup;
    /**
     * Created in onCreate on the main thread, so anything posted through it runs where the list is
     * drawn.
     */
    private Handler handler;
    private AppCompatDialog uploadDialog;
    private TextView upload_percent,upload_text;
    private ProgressBar upload_progress;
    private Button butCancel;
    private ProgressBar loading;
    /**
     * Global image loader set up by initImageLoader and handed to the gallery adapter in init.
     */
    ImageLoader imageLoader ;


    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.disaster_layout);
        RequestManagerPost.getInstance(this);
        listView = (ListView) findViewById(R.id.msgview);
        chatArrayAdapter = new ChatArrayAdapter(getApplicationContext(), R.layout.left_chat);
        // Keeps the list scrolled to the newest row as implementChat adds rows.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setAdapter(chatArrayAdapter);
        sendChat= (ImageButton) findViewById(R.id.sendChat);
        sendChat.setOnClickListener(this);
        sendFile= (ImageButton) findViewById(R.id.sendFile);
        sendFile.setOnClickListener(this);
        messageBox= (EditText) findViewById(R.id.messageBox);

        loading= (ProgressBar) findViewById(R.id.loading);



        sharedPreferences = getSharedPreferences(AppConfig.SHARED_PREF_NAME, MODE_PRIVATE);


        // The same id drives both the topic subscription and the disaster fetch.
        topic= getIntent().getStringExtra("disasterID");
        // Connects the chat receiver to broadcasts matching the "chat" filter, so new messages
        // pushed while the screen is open reach implementChat.
        PemsResponderService.registerInApp(this, chat, new IntentFilter("chat"));




        pd = new ProgressDialog(this);
        pd.setMessage("Sending message");

        // If either preference is missing, getString returns null and building the JSONObject
        // throws; the empty catch then skips the subscription and leaves the fields null.
        try{
            configuration=new JSONObject(sharedPreferences.getString(AppConfig.CONFIGURATION,null));
            instanceCode=configuration.getString("access_code");
            res=new JSONObject(sharedPreferences.getString(AppConfig.RES_SHARED_PREF,null));
            // For example, access code "abc" and disaster "12" give the topic "abc-12".
            FirebaseMessaging.getInstance().subscribeToTopic(instanceCode+"-"+topic);

        }catch(Exception ex){}

        // A Handler made with no Looper argument binds to the current thread's looper, which is
        // the main thread here.
        handler=new Handler();

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.disasterMap)).getMapAsync(this);
        getDisaster(topic);

        // Must run before init, which passes imageLoader to the gallery adapter.
        initImageLoader();
        init();


    }
    /**
     * Configures the ImageLoader singleton: a spinner drawable while loading, no_media when the
     * URI is empty or loading fails, a one-second delay before loading, downsampling by powers of
     * two, and RGB_565 bitmaps at 2 bytes per pixel instead of 4.
     */
    private void initImageLoader() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.drawable.progress_animation)
                .showImageForEmptyUri(R.drawable.no_media)
                .showImageOnFail(R.drawable.no_media)
                .resetViewBeforeLoading(false)

                .delayBeforeLoading(1000)

                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .displayer(new SimpleBitmapDisplayer())
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions);


        ImageLoaderConfiguration config = builder.build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }
    private void init()
    {

        // Gallery adapter that lets the user pick several items at once.
        adapterBoth=new GalleryAdapterBoth(getApplicationContext(),imageLoader);
        adapterBoth.setMultiplePick(true);
    }
    /**
     * Expects a "chat" extra holding a JSON string with the same five parallel arrays as the
     * fetched history; a missing key or bad JSON throws and is only logged.
     */
    private BroadcastReceiver chat=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                String chatData=intent.getStringExtra("chat");
                JSONObject obj=new JSONObject(chatData);
                implementChat(obj.getJSONArray("messages"),obj.getJSONArray("user_info"),obj.getJSONArray("admin_info"),obj.getJSONArray("file"),obj.getJSONArray("asset_info"));
            }catch(Exception ex){
                Log.e(TAG,"BROADCASTRECEIVER:"+ex.getMessage());
            }

        }
    };


    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(chat);
    }

    /**
     * Stores the map so implementMap's icon callback can add the marker and move the camera.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {


        map = googleMap;


    }


    /**
     * Records the id in disaster_id and posts it with lastID to "getdisasterdata"; when "status"
     * is false nothing is drawn.
     */
    private void getDisaster(String disasterID)
    {
         try{

             disaster_id=disasterID;
             JSONObject param=new JSONObject();
             param.put("disaster_id",disasterID);
             param.put("lastID",lastID);

             RequestManagerPost.getInstance().Request(param, "getdisasterdata", new RequestResultListener<String>() {
                 @Override
                 public void getResult(String object) {
                     try{

                         JSONObject obj = new JSONObject(object);
                         if(obj.getBoolean("status")){

                             implementMap(obj.getJSONObject("disasterData"));

                            // chatData carries messages plus user_info, admin_info, file and
                            // asset_info arrays, matched by index.
                            if(obj.getJSONObject("disasterChat").getBoolean("chatStatus")){



                                implementChat(obj.getJSONObject("disasterChat").getJSONObject("chatData").getJSONArray("messages"),
                                        obj.getJSONObject("disasterChat").getJSONObject("chatData").getJSONArray("user_info"),
                                        obj.getJSONObject("disasterChat").getJSONObject("chatData").getJSONArray("admin_info"),
                                        obj.getJSONObject("disasterChat").getJSONObject("chatData").getJSONArray("file"),
                                        obj.getJSONObject("disasterChat").getJSONObject("chatData").getJSONArray("asset_info"));

                              }else{loading.setVisibility(View.GONE);}
                         }
                     }catch(Exception ex){ex.printStackTrace();}

                 }

                 @Override
                 public void onPreExecute() {

                 }

                 @Override
                 public void onError(String object) {
                     Toast.makeText(DisasterActivity.this,"Something went wrong, Please check your internet connection!", Toast.LENGTH_SHORT).show();
                 }
             });

         }catch(Exception ex){ex.printStackTrace();}
    }

    /**
     * Downloads the warning icon first; the marker is built only in the callback, from the
     * disaster's "lat", "lng", "disaster_name" and "disaster_desc".
     */
    private void implementMap(final JSONObject mapData)
    {
        // the icon loads without holding up the main thread; the marker is placed when it arrives
        Ion.with(this).load(Splash.cs.getBaseUrl()+"/assets/img/warning_icon.png").asBitmap().setCallback(new FutureCallback<Bitmap>() {
            @Override
            public void onCompleted(Exception e, Bitmap bmImg) {
        try{

            // Sends a failed download to the catch, so no marker is placed without the icon.
            if(e!=null) throw e;

            MarkerOptions newMarker =new MarkerOptions()
                    .position(new LatLng(mapData.getDouble("lat"),mapData.getDouble("lng")))
                    .icon(BitmapDescriptorFactory.fromBitmap(bmImg))
                    .title(mapData.getString("disaster_name"))
                    .snippet(mapData.getString("disaster_desc"));




            map.addMarker(newMarker);

            // Zoom 15 centres the camera closely on the disaster point.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(mapData.getDouble("lat"),mapData.getDouble("lng")),15));

        }catch(Exception ex){ex.printStackTrace();}
            }
        });
    }

    /**
     * Starts a thread with its own Looper and posts one runnable to it that walks every message.
     * Avatars load with Ion's blocking get(), and each finished row is passed to addOnMainThread.
     * msgtype "u" means a user, "ai" an asset and anything else an admin.
     */
    private void implementChat(JSONArray chatData,JSONArray user_info,JSONArray admin_info,JSONArray file,JSONArray asset_info)
    {
        new Thread(){
            @Override
            public void run() {
                // Needed before creating a Handler on this thread; without a Looper the Handler
                // constructor throws.
                Looper.prepare();
                // runs on this thread, so the avatars download off the main thread; only the rows are added there
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        // one call's messages at a time, so a push's rows follow the history's
                        synchronized (chatArrayAdapter) {
                        // Index i is read from every parallel array, so user_info, file,
                        // asset_info and admin_info must line up with messages; a missing entry
                        // throws and skips that message.
                        for(int i=0; i < chatData.length(); i++){

                                try{
                                if(chatData.getJSONObject(i).getString("msgtype").equals("u")){

                                    //*******USER*******************
                                    Bitmap bmImg;
                                    // "default.png" users get the shared default avatar; others
                                    // get profile_picture() + user_id + "/" + picture, resized to
                                    // 72x72.
                                    if(user_info.getJSONObject(i).getString("picture").equals("default.png")){
                                        bmImg = Ion.
                                                with(getApplicationContext()).
                                                load(Splash.cs.getBaseUrl()+"assets/user_profile_photo/default.png")
                                                .withBitmap().resize(72,72).asBitmap().get();
                                    }else{
                                        bmImg = Ion.
                                                with(getApplicationContext()).
                                                load(Splash.cs.profile_picture()+user_info.getJSONObject(i).getString("user_id")+"/"+user_info.getJSONObject(i).getString("picture"))
                                                .withBitmap().resize(72,72).asBitmap().get();
                                    }
                                        boolean isVideo=false;
                                        String dataLink = null;
                                        // "att" equal to "t" marks an attachment, whose type and
                                        // path come from the file entry at the same index.
                                        boolean isAttacment=chatData.getJSONObject(i).getString("att").equals("t");


                                        if(isAttacment){
                                             // Any file_type containing "video", such as
                                             // "video/mp4", is flagged as video; anything else is
                                             // treated as an image.
                                             isVideo=file.getJSONObject(i).getString("file_type").contains("video");
                                            // Builds
                                            // chatTemp/<disaster_id>/<user_id>/<temp_file_name>
                                            // under the base URL.
                                            dataLink=Splash.cs.getBaseUrl()+ "chatTemp/"+file.getJSONObject(i).getString("disaster_id")+"/"+file.getJSONObject(i).getString("user_id")+"/"+file.getJSONObject(i).getString("temp_file_name");

                                        }



                                        final ChatMessage chat = new ChatMessage(chatData.getJSONObject(i).getString("message"),
                                                bmImg,chatData.getJSONObject(i).getString("date_send"),
                                                user_info.getJSONObject(i).getString("fname")+" "+user_info.getJSONObject(i).getString("lname"),isVideo,dataLink,isAttacment);
                                        addOnMainThread(chat);


                                }else if(chatData.getJSONObject(i).getString("msgtype").equals("ai")){

                                    //*******ASSETJSON*******************
                                    Bitmap bmImg;
                                    // An empty asset_att loads the default asset attachment image
                                    // instead.
                                    if(asset_info.getJSONObject(i).getString("asset_att").isEmpty()){
                                        bmImg = Ion.
                                                with(getApplicationContext()).
                                                load(Splash.cs.getBaseUrl()+"assets/asset_attachment/default.png")
                                                .withBitmap().resize(72,72).asBitmap().get();
                                    }else{
                                        bmImg = Ion.
                                                with(getApplicationContext()).
                                                load(Splash.cs.asset_attx()+asset_info.getJSONObject(i).getString("asset_att")
                                                )
                                                .withBitmap().resize(72,72).asBitmap().get();
                                    }

                                    boolean isVideo=false;
                                    String dataLink = null;
                                    boolean isAttacment=chatData.getJSONObject(i).getString("att").equals("t");


                                    if(isAttacment){
                                        isVideo=file.getJSONObject(i).getString("file_type").contains("video");
                                        // Same layout as the user link, but the folder is the
                                        // asset's "aid" instead of a user id.
                                        dataLink=Splash.cs.getBaseUrl()+ "chatTemp/"+file.getJSONObject(i).getString("disaster_id")+"/"+file.getJSONObject(i).getString("aid")+"/"+file.getJSONObject(i).getString("temp_file_name");

                                    }



                                    final ChatMessage chat = new ChatMessage(chatData.getJSONObject(i).getString("message"),
                                            bmImg,chatData.getJSONObject(i).getString("date_send"),
                                            asset_info.getJSONObject(i).getString("asset_name"),isVideo,dataLink,isAttacment);
                                    addOnMainThread(chat);



                                }else{

                                    //*******ADMIN*******************
                                    Bitmap bmImg = Ion.
                                            with(getApplicationContext()).
                                            load(Splash.cs.getBaseUrl()+"assets/user_profile_photo/default.png")
                                            .asBitmap().get();
                                      // Admin rows never carry an attachment, so the video flag
                                      // and link are false and null.
                                      final ChatMessage chat = new ChatMessage(chatData.getJSONObject(i).getString("message"),
                                            bmImg,chatData.getJSONObject(i).getString("date_send"),
                                            admin_info.getJSONObject(i).getString("fname")+" "+admin_info.getJSONObject(i).getString("lname"),false,null,false);
                                    addOnMainThread(chat);
                                }



                                }catch (Exception ex){ex.printStackTrace();continue;}
                        }//LOOP ENDS HERE
                        }
                        // Quitting lets Looper.loop below return, so the worker thread ends once
                        // all messages are processed.
                        Looper.myLooper().quit();




                    }
                });

                // Blocks here, running the posted runnable, until quit is called.
                Looper.loop();
            }
        }.start();

        // Runs on the calling thread right after the worker starts, so the spinner goes away while
        // rows are still loading.
        loading.setVisibility(View.GONE);






    }
    /** Adds the row on the main thread, the one the list is drawn on. */
    private void addOnMainThread(final ChatMessage chat)
    {
        // ArrayAdapter changes notify the ListView, so they are posted to the main thread instead
        // of running on the worker.
        handler.post(new Runnable() {
            @Override
            public void run() {
                chatArrayAdapter.add(chat);
            }
        });
    }





    @Override
    public void onClick(View v) {
        switch(v.getId())
        {
            case R.id.sendChat:
                if(validate()){
                    sendMessage();
                }
                break;
            case R.id.sendFile:
                captureSomething();
                break;
            default:break;

        }

    }

    /**
     * Only a zero-length text is rejected; whitespace-only text still passes.
     */
    private boolean validate()
    {
        boolean valid=false;
        if(messageBox.getText().toString().isEmpty())
        {
            Toast.makeText(getApplicationContext(), lang.Translate("You can't send an empty message!"),Toast.LENGTH_SHORT).show();
        }
        else{
            valid=true;
        }

       return valid;
    }

    /**
     * Posts the box text to "sendchat" as an "ai" message with this device's aid. Success clears
     * the box; on error the text stays so it can be sent again.
     */
    private void sendMessage()
    {
        try{

            JSONObject params=new JSONObject();

            params.put("type","chat");
            params.put("disaster_id",disaster_id);
            params.put("msgtype","ai");
            params.put("aid",res.getString("aid"));
            params.put("message",messageBox.getText().toString());

            RequestManagerPost.getInstance().Request(params, "sendchat", new RequestResultListener<String>() {
                @Override
                public void getResult(String object) {
                    loading.setVisibility(View.GONE);
                    messageBox.setText("");
                    pd.dismiss();
                }

                @Override
                public void onPreExecute() {
                    pd.show();
                }

                @Override
                public void onError(String object) {
                    Toast.makeText(DisasterActivity.this,"Sending message Failed!",Toast.LENGTH_SHORT).show();
                    pd.dismiss();
                }
            });

        }catch(Exception ex){ex.printStackTrace();pd.dismiss();}
    }

    private void captureSomething()
    {
        Intent i= new Intent(ActionBoth.ACTION_PICK);
        // The result comes back to onActivityResult with request code PICT_BOTH.
        startActivityForResult(i, PICT_BOTH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks and other request codes are ignored; the chosen file path comes in the
        // "thepath" extra.
        if(requestCode==PICT_BOTH  && resultCode==RESULT_OK)
        {

            sendMessageWithAttachment(data.getStringExtra("thepath"));

        }


    }


    /**
     * Shows a non-cancelable progress dialog, then uploads the file with aid and disaster_id. On
     * success the server's JSON reply is passed to sendChatNow; on failure the dialog becomes
     * dismissable and shows the cause.
     */
    private void sendMessageWithAttachment(String path)
    {



        uploadDialog = new AppCompatDialog(this);
        uploadDialog.setContentView(R.layout.upload_progress);
        uploadDialog.setCancelable(false);
        uploadDialog.setTitle("Processing your file.. Please wait..");
        upload_progress= (ProgressBar) uploadDialog.findViewById(R.id.upload_progress);
        upload_text= (TextView) uploadDialog.findViewById(R.id.upload_text);
        upload_percent= (TextView) uploadDialog.findViewById(R.id.upload_percent);
        butCancel=(Button) uploadDialog.findViewById(R.id.butCancel);
        butCancel.setOnClickListener(butcel);
        uploadDialog.show();


        try{

            // Upload endpoint is the base URL plus "/chat/upload"; the file goes in the multipart
            // field "file".
            mup = new MultipartUploadRequest(getApplicationContext(), Splash.cs.getBaseUrl()+ "/chat/upload");
            mup.addParameter("aid", res.getString("aid"));
            mup.addParameter("disaster_id", disaster_id);
            mup.addFileToUpload(path,"file");
            mup.setDelegate(new UploadStatusDelegate() {
                @Override
                public void onProgress(Context context, UploadInfo uploadInfo) {

                    // Progress is a percentage from 0 to 100, and the text fields also show
                    // elapsed time, speed and retry count.
                    upload_progress.setProgress(uploadInfo.getProgressPercent());
                    upload_text.setText("Time Elapse:" + uploadInfo.getElapsedTimeString() + " Upload Speed:" + uploadInfo.getUploadRateString());
                    upload_percent.setText(uploadInfo.getProgressPercent() + " %  Attemp:" + uploadInfo.getNumberOfRetries());
                }

                @Override
                public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                    uploadDialog.setCancelable(true);
                    uploadDialog.setTitle("Error sending attachment");
                    // Shows the exception message when there is one, otherwise the server's HTTP
                    // code.
                    upload_text.setText("Error sending attachment due to:" + (exception != null ? exception.getMessage() : "HTTP " + serverResponse.getHttpCode()));

                    upload_percent.setVisibility(View.GONE);
                    upload_progress.setVisibility(View.GONE);
                }

                @Override
                public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {

                    try{
                        Log.e(TAG,"MESSAGE: "+serverResponse.getBodyAsString());
                        JSONObject response= new JSONObject(serverResponse.getBodyAsString());
                        // The reply must contain "id"; if it doesn't, or isn't JSON, the catch
                        // closes the dialog and offers a retry.
                        sendChatNow(response);
                        uploadDialog.dismiss();

                    }catch(Exception ex){ex.printStackTrace();
                        uploadDialog.dismiss();
                        alertError("Opps! Your upload failed.. Do you want to retry?",path);
                    }
                }

                @Override
                public void onCancelled(Context context, UploadInfo uploadInfo) {
                    Log.e(TAG,"UPLOAD WAS CANCELLED:"+uploadInfo.toString());
                }
            });

            mup.startUpload();


        }catch(Exception ex){ex.printStackTrace();
            uploadDialog.dismiss();
            alertError("Opps! Your upload failed.. Do you want to retry?",path);
        }
    }
    /**
     * RETRY calls sendMessageWithAttachment again with the same path, which builds a new dialog
     * and request; a null message is replaced with a generic one.
     */
    private void alertError(String msg,final String path) {

        try {
            if (msg == null) {
                msg = "Unknown error: ";
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(msg).setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    sendMessageWithAttachment(path);
                }
            }).setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();


        }
        catch (Exception ex) {
            ex.printStackTrace();
        }


    }
    /**
     * Second step of an attachment: sends a "sendchat" message with "att" set to "t" and the
     * upload's id as "att_id", with no message text.
     */
    private void sendChatNow(JSONObject theres)
    {
        try{
            JSONObject param=new JSONObject();

            param.put("type","chat");
            param.put("att","t");
            param.put("disaster_id",disaster_id);
            param.put("msgtype","ai");
            param.put("aid",res.getString("aid"));
            param.put("att_id",theres.getString("id"));


            RequestManagerPost.getInstance().Request(param, "sendchat", new RequestResultListener<String>() {
                @Override
                public void getResult(String object) {
                    Log.e(TAG,"SEND CHAT RESPONSE:"+object);


                }

                @Override
                public void onPreExecute() {
                    Log.e(TAG,"PREPARE SEND:");
                }

                @Override
                public void onError(String object) {
                    Toast.makeText(DisasterActivity.this, "Sending message Failed!", Toast.LENGTH_SHORT).show();
                }
            });



        }catch(Exception ex){ex.printStackTrace();}
    }
    /**
     * The Cancel button stops every upload in UploadService, not only this one, then closes the
     * dialog if it is still open.
     */
    private View.OnClickListener butcel=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v.getId()==R.id.butCancel){
                UploadService.stopAllUploads();
                if(uploadDialog.isShowing()){
                    uploadDialog.dismiss();
                }
            }
        }
    };


    /**
     * Back opens a confirmation and returns true, so the key is consumed; the activity finishes
     * only on "yes", and other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        boolean handled=true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                alertDialogBuilder.setMessage(lang.Translate("Do you want to go back?"));
                alertDialogBuilder.setPositiveButton(lang.Translate("yes"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });

                alertDialogBuilder.setNegativeButton(lang.Translate("no"),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();

                alertDialog.show();

                break;

            default:
                handled= super.onKeyDown(keyCode, event);
        }

        return handled;
    }



}
