/*
 * Runs as a sticky foreground service that keeps a responder device in touch with the server. On
 * creation it loads the stored asset and configuration JSON, subscribes to Firebase topics
 * prefixed with the configuration's access code, and registers in-app receivers that pass pushed
 * broadcasts on to activities. Each start shows the ongoing notification and connects a shared
 * Google API client for fused location. When no socket exists, each start also runs a ten-second
 * countdown whose finish opens a WebSocket to the configured server. Location fixes after the
 * first are either broadcast to HomeActivity while it is on top or posted to the server, and
 * failed posts are queued offline. Socket failures and closings clear the static socket and
 * restart the countdown until onDestroy sets the destroyed flag, unregisters the receivers and
 * unsubscribes from the same topics.
 */
package ca.solredor.staffapp;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import ca.solredor.staffapp.RequestManager.PostRequest;
import ca.solredor.staffapp.RequestManager.PostRequestListener;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.firebase.messaging.FirebaseMessaging;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONObject;

public class PemsResponderService extends Service implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    private SharedPreferences sharedPreferences;
    /**
     * Parsed CONFIGURATION preference; its "access_code" becomes instanceCode, and getWsServer
     * reads "wserver" from the preference again on each call.
     */
    private JSONObject configuration;
    /**
     * Stored asset JSON, read for "aid", "login_id" and "asset_rcId"; it stays null if the
     * preference can't be parsed, and the receivers that compare asset ids then throw into their
     * own catch blocks.
     */
    private JSONObject asset = null;
    /**
     * Stays "" when the configuration can't be read, in which case every topic name is just its
     * suffix.
     */
    private String instanceCode = "";
    private String TAG = PemsResponderService.class.getName();
    /**
     * Three broadcast intents built once in onCreate and reused: i carries the countdown "left"
     * extra, updateWas carries the work-alone counter and wup carries overtimed data; each
     * putExtra overwrites the previous value before sending.
     */
    private Intent i, updateWas, wup;
    /**
     * Shared by startForeground and updateNotification, so every update replaces the foreground
     * notification instead of adding a new one.
     */
    private static int notification_id = 159756542;
    /**
     * Static so a later instance of the service can see an open socket: onStartCommand skips the
     * countdown while it is non-null, and forgetAndReconnect clears it only if it still holds the
     * socket that failed.
     */
    public static WebSocket ws = null;
    /**
     * Static and built only when null, so it outlives a single onStartCommand; onDestroy nulls it
     * so the next start builds one whose callbacks point at the new instance.
     */
    public static GoogleApiClient mGoogleApiClient = null;
    private OkHttpClient client;
    private Request request;
    /**
     * Volatile because onDestroy writes it on the main thread while OkHttp calls the socket
     * listener on its own threads.
     */
    private volatile boolean destroyed = false;
    /**
     * Passes the "serverData" extra into a new LiveStream activity; NEW_TASK is needed because a
     * service has no activity task to start into.
     */
    private BroadcastReceiver streamupdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String Data = intent.getStringExtra("serverData");
                Intent livestream = new Intent(context, LiveStream.class);
                livestream.putExtra("serverData", Data);
                livestream.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(livestream);
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Acts only when the payload's asset_id equals this asset's aid; if HomeActivity is on top the
     * payload is rebroadcast as "requestask" for the open screen, otherwise HomeActivity is
     * started with it.
     */
    private BroadcastReceiver servicerequestask = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try
            {
                String servicerequestaskdata = intent.getStringExtra("servicerequestask");
                JSONObject theData = new JSONObject(servicerequestaskdata);
                if(theData.getInt("asset_id") == asset.getInt("aid"))
                {
                    if(isForeground(HomeActivity.class))
                    {//broadcast
                        Intent requestask = new Intent("requestask");
                        requestask.putExtra("requestask", servicerequestaskdata);
                        sendBroadcast(requestask);
                    }else{//start homeactivity
                        Intent rt = new Intent(getApplicationContext(), HomeActivity.class);
                        rt.putExtra("requestask", servicerequestaskdata);
                        rt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(rt);
                    }
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };
    /**
     * Both ids are read as strings and parsed to ints, so a payload asset_id of "12" matches an
     * aid of 12 and is forwarded as a "tangtanga" broadcast; a non-numeric id throws and is only
     * printed.
     */
    private BroadcastReceiver cancel_mission = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try
            {
                String cancel_mission = intent.getStringExtra("cancel_mission");
                JSONObject cm = new JSONObject(cancel_mission);
                int assetId = Integer.parseInt(cm.getString("asset_id"));
                if(assetId == Integer.parseInt(asset.getString("aid")))
                {
                    sendBroadcast(new Intent("tangtanga").putExtra("cancel_mission", cancel_mission));
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    //LOCATION
    private LocationRequest mLocationRequest;
    /**
     * Latest fix, static so other classes can read it without binding to the service.
     */
    public static Location updatedLocation = null;
    /**
     * Set only by the first fix; once it is non-null, later fixes go through getBestLocation
     * instead.
     */
    private Location currentLocation = null;
    /**
     * Queue for positions whose post failed; replaced with a fresh instance on each onCreate.
     */
    public static OfflineLocation offlineLocation;
    /**
     * Hands the "data" JSON to updateStatus; parse errors and missing keys end in the catch.
     */
    private BroadcastReceiver updateassetdata = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try
            {
                String data = intent.getStringExtra("data");
                updateStatus(new JSONObject(data));
            }catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    };

    @Override
    public void onCreate() {
        sharedPreferences = getSharedPreferences(AppConfig.SHARED_PREF_NAME, MODE_PRIVATE);
        // Initialised here with the application context so the singleton exists before
        // updateMyLocation calls the argument-less getInstance().
        PostRequest.getInstance(getApplicationContext());
        // If either preference is absent or unparsable, the exception is swallowed, leaving asset
        // null or instanceCode empty.
        try {
            this.asset = new JSONObject(sharedPreferences.getString(AppConfig.RES_SHARED_PREF, null));
            this.configuration = new JSONObject(sharedPreferences.getString(AppConfig.CONFIGURATION, null));
            this.instanceCode = this.configuration.getString("access_code");
        }catch (Exception e){
        }
        // These nine topics must match the unsubscribe list in onDestroy exactly, or subscriptions
        // outlive the service.
        FirebaseMessaging.getInstance().subscribeToTopic(this.instanceCode + "-assets");
        FirebaseMessaging.getInstance().subscribeToTopic(this.instanceCode + "-assetsneed");
        FirebaseMessaging.getInstance().subscribeToTopic(this.instanceCode + "-assetlog");
        FirebaseMessaging.getInstance().subscribeToTopic(this.instanceCode + "-amber");
        FirebaseMessaging.getInstance().subscribeToTopic(this.instanceCode + "-disaster");
        FirebaseMessaging.getInstance().subscribeToTopic(this.instanceCode + "-announcement");
        FirebaseMessaging.getInstance().subscribeToTopic(this.instanceCode + "-responder");
        FirebaseMessaging.getInstance().subscribeToTopic(this.instanceCode + "-waypoint");
        FirebaseMessaging.getInstance().subscribeToTopic(this.instanceCode + "-isconnected");

        // Each receiver registered here is unregistered in onDestroy; unregistering one that was
        // never registered throws, so the two lists must stay in step.
        registerInApp(this, streamupdate, new IntentFilter("streamupdate"));
        registerInApp(this, servicerequestask, new IntentFilter("servicerequestask"));
        registerInApp(this, cancel_mission, new IntentFilter("cancel_mission"));
        registerInApp(this, updateassetdata, new IntentFilter("updateassetdata"));
        registerInApp(this, buttonreset, new IntentFilter("buttonreset"));

        this.i = new Intent("updatetimer");
        this.updateWas = new Intent("updateWas");
        this.wup = new Intent("receivingupdate");

        client = new OkHttpClient();
        PemsResponderService.offlineLocation = new OfflineLocation(getApplicationContext());

    }

    /** Registers a receiver that other apps' broadcasts don't reach, where the system has the flag (API 33). */
    static void registerInApp(Context context, BroadcastReceiver receiver, IntentFilter filter)
    {
        // Older releases have no three-argument registerReceiver with the export flag, so the
        // two-argument form is used there.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Runs on every start request: the foreground notification is posted each time, while the
     * location client is built only once and asked to connect each time.
     */
    @Override
    public int onStartCommand(Intent intent, int flag, int sId){
        super.onStartCommand(intent, flag, sId);
        startForeground(notification_id, createNotification(getResources().getString(R.string.notification_content_body)));
        if(mGoogleApiClient == null)
        {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        mGoogleApiClient.connect();
        if(PemsResponderService.ws == null)
        {
            // The first connection waits for the countdown, so the user sees about ten
            // "Disconnected: N" ticks before the socket opens; START_STICKY asks the system to
            // restart the service after it is killed.
            reconnection.start();
        }
        return START_STICKY;
    }

    private void updateNotification(String text)
    {
        Notification notification = createNotification(text);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(notification_id, notification);
    }

    /**
     * Uses the custom notification_layout with the text in notification_subtext; tapping opens
     * Splash, and setOngoing plus FLAG_NO_CLEAR keep it from being swiped or cleared away.
     */
    private Notification createNotification(String text)
    {
        Intent SplashPending = new Intent(this, Splash.class);
        PendingIntent KaSplashPintent = PendingIntent.getActivity(getApplicationContext(), 0, SplashPending, 0);

        RemoteViews mContentView = new RemoteViews(this.getPackageName(), R.layout.notification_layout);
        mContentView.setTextViewText(R.id.notification_subtext, text);
        Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContent(mContentView)
                .setContentIntent(KaSplashPintent)
                .setOngoing(true)
                .build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        return notification;
    }

    /**
     * Routes a fix without comparing it to earlier ones: with HomeActivity on top the screen gets
     * lat/lng by broadcast, otherwise the fix is posted to the server; in both cases
     * updatedLocation is set, and any error is swallowed.
     */
    private void getBestLocation(Location LocData)
    {
        try
        {
            if(isForeground(HomeActivity.class))
            {
                JSONObject theLocation = new JSONObject();
                theLocation.put("lat", LocData.getLatitude());
                theLocation.put("lng", LocData.getLongitude());

                //send
                Intent updatemylocation = new Intent("updatemylocation");
                updatemylocation.putExtra("locationdata", theLocation.toString());
                // setPackage limits delivery to this app's own receivers.
                updatemylocation.setPackage(getPackageName());
                sendBroadcast(updatemylocation);

                this.updatedLocation = LocData;
            }else {
                JSONObject theLocation = new JSONObject();
                theLocation.put("lat", LocData.getLatitude());
                theLocation.put("lng", LocData.getLongitude());
                //updatelocation
                updateMyLocation(theLocation);
                this.updatedLocation = LocData;
            }
        }catch (Exception e)
        {

        }
    }
    /**
     * Compares the top activity of the first running task with the class's canonical name,
     * ignoring case; for example, with HomeActivity on top both sides are
     * "ca.solredor.staffapp.HomeActivity" and the result is true.
     */
    private boolean isForeground(Class theClass){
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

        // The first in the list of RunningTasks is always the foreground task.
        ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);

        ComponentName componentInfo = foregroundTaskInfo.topActivity;

        return componentInfo.getClassName().equalsIgnoreCase(theClass.getCanonicalName());
    }
    /**
     * Posts aid, lat, lng and login_id to the "updatemylocation" endpoint; lat and lng are doubles
     * read back with getString, so a fix at 43.65 is sent as "43.65".
     */
    private void updateMyLocation(JSONObject location)
    {
        final JSONObject param;
        try {
            param = new JSONObject();
            param.put("aid", asset.getString("aid"));
            param.put("lat", location.getString("lat"));
            param.put("lng", location.getString("lng"));
            param.put("login_id", asset.getString("login_id"));
            // The endpoint name is appended directly to whatever getMresponse returns. A failed
            // post adds this exact payload to the offline queue, and a successful one triggers
            // sending of the queued entries.
            PostRequest.getInstance().Post(param, Splash.cs.getMresponse()+"updatemylocation", new PostRequestListener<String>() {
                @Override
                public void onPreRequest() {

                }

                @Override
                public void onError(String object) {
                    //add to off line storage
                    offlineLocation.addOfflineLocation(param.toString());
                }

                @Override
                public void onResult(String object) {
                    //sending existing offline location queue
                    offlineLocation.sendTheOffLineLocation();
                }

                @Override
                public void onStatusFalse() {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * One listener instance serves every socket this service opens.
     */
    private ShepherdListerner listener = new ShepherdListerner();
    /**
     * Counts down ten seconds in one-second ticks, then connects. Each tick truncates the
     * remaining time to whole seconds (7400 ms gives 7), broadcasts it as "left" on "updatetimer"
     * and shows it in the notification.
     */
    private CountDownTimer reconnection = new CountDownTimer(10000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            try
            {
                int sec = (int) (millisUntilFinished/1000);
                i.putExtra("left", Integer.toString(sec));
                sendBroadcast(i);
                updateNotification("Disconnected: " + Integer.toString(sec));
            }catch (Exception e)
            {

            }
        }

        @Override
        public void onFinish() {
            connectToWebsocket();
        }
    };
    /**
     * Puts the notification back to its normal working text.
     */
    private BroadcastReceiver buttonreset = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateNotification("Shepherd Staff App is working.");
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set before the socket is closed below, so the onClosing or onFailure that follows the
        // close does not restart the countdown.
        destroyed = true;
        unregisterReceiver(streamupdate);
        unregisterReceiver(servicerequestask);
        unregisterReceiver(cancel_mission);
        unregisterReceiver(updateassetdata);
        unregisterReceiver(buttonreset);
        // Writes RUNNING as "0", which isRunning reads when an overtimed message arrives.
        markNotRunning();
        // Location updates can only be removed from a connected client; either way the static
        // client is dropped so the next start builds a new one.
        if(mGoogleApiClient.isConnected())
        {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
        mGoogleApiClient = null;
        if(ws != null)
        {
            // Closes with code 1000 and reason "logout", then clears the static socket so a later
            // start runs the countdown again.
            ws.close(ShepherdListerner.NORMAL_CLOSURE_STATUS, "logout");
            ws = null;
        }
        if(reconnection != null)
        {
            reconnection.cancel();
        }
        // Uses the instanceCode loaded in onCreate, so these names match the ones subscribed to
        // there.
        FirebaseMessaging.getInstance().unsubscribeFromTopic(this.instanceCode + "-assets");
        FirebaseMessaging.getInstance().unsubscribeFromTopic(this.instanceCode + "-assetsneed");
        FirebaseMessaging.getInstance().unsubscribeFromTopic(this.instanceCode + "-assetlog");
        FirebaseMessaging.getInstance().unsubscribeFromTopic(this.instanceCode + "-amber");
        FirebaseMessaging.getInstance().unsubscribeFromTopic(this.instanceCode + "-disaster");
        FirebaseMessaging.getInstance().unsubscribeFromTopic(this.instanceCode + "-announcement");
        FirebaseMessaging.getInstance().unsubscribeFromTopic(this.instanceCode + "-responder");
        FirebaseMessaging.getInstance().unsubscribeFromTopic(this.instanceCode + "-waypoint");
        FirebaseMessaging.getInstance().unsubscribeFromTopic(this.instanceCode + "-isconnected");
    }

    /**
     * Acts only on status "d" (any case) for this asset: {"asset_stat":"D","aid":12} with a stored
     * aid of 12 opens DeactivateUser; other statuses or ids do nothing.
     */
    private void updateStatus(JSONObject data) throws Exception
    {
        if (data.getString("asset_stat").equalsIgnoreCase("d"))
        {
            if (asset.getInt("aid") == data.getInt("aid")) {
                informUserAccountStatus();
            }
        }
    }

    /**
     * Opens the deactivation screen in a new task, then stops the service, which runs the full
     * cleanup in onDestroy.
     */
    private void informUserAccountStatus() {
        Intent i = new Intent(getApplicationContext(), DeactivateUser.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
        stopSelf();
    }

    /**
     * Needs fine or coarse permission; if neither is granted, no location is read or requested on
     * this connection. The first known fix is stored without being sent, and later ones go through
     * getBestLocation.
     */
    @Override
    public void onConnected(@Nullable Bundle bundle) {
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) || ( ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED))
        {
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if (mLastLocation != null) {
                if(currentLocation != null)
                {
                    getBestLocation(mLastLocation);
                }else {
                    //first location
                    this.currentLocation = mLastLocation;
                    this.updatedLocation = mLastLocation;
                }
            }

            //get location updates from the system
            createLocationRequest();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Same split as onConnected: the first fix only seeds the two fields, and each later one is
     * routed by getBestLocation.
     */
    @Override
    public void onLocationChanged(Location location) {
        if(currentLocation != null){
            //get best
            getBestLocation(location);
        }else{
            //first location
            this.currentLocation = location;
            this.updatedLocation = location;
        }

    }
    /**
     * Asks for high-accuracy fixes every 10 s, accepting them as often as every 5 s, checks the
     * settings against that request and then starts updates.
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        startLocationUpdates();
    }
    /**
     * Repeats the permission check because requestLocationUpdates needs it; updates arrive in
     * onLocationChanged.
     */
    protected void startLocationUpdates() {
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) || ( ActivityCompat.checkSelfPermission(this,Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED))
        {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }
    }
    /**
     * Reads the server URL from preferences on each attempt; when there is none, the countdown
     * restarts, so the service keeps retrying every ten seconds.
     */
    protected void connectToWebsocket()
    {
        String serverurl = getWsServer();
        if(serverurl != null)
        {
            this.request = new Request.Builder().url(serverurl).build();
            this.ws = client.newWebSocket(this.request, listener);
        }else {
            reconnection.start();
        }
    }

    /**
     * "1" means running; an absent value defaults to "0", which counts as not running.
     */
    private boolean isRunning()
    {
        return sharedPreferences.getString(AppConfig.RUNNING, "0").equals("1");
    }
    private void markNotRunning()
    {
        SharedPreferences.Editor editor = this.sharedPreferences.edit();
        editor.putString(AppConfig.RUNNING, "0");
        // commit writes synchronously, so the flag is stored before teardown continues.
        editor.commit();
    }
    /**
     * Returns null when the configuration or its "wserver" key is missing, and connectToWebsocket
     * then retries later.
     */
    private String getWsServer()
    {
        String server = null;
        try
        {
            server = new JSONObject(sharedPreferences.getString(AppConfig.CONFIGURATION, null)).getString("wserver");
        }catch (Exception e)
        {

        }
        return server;
    }
    /**
     * The service is only started, never bound, so binding yields no interface.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }
    /**
     * Receives socket events on OkHttp's threads; 1000 is used for an ordinary close and 1001 when
     * the socket fails.
     */
    private final class ShepherdListerner extends WebSocketListener
    {
        private static final int NORMAL_CLOSURE_STATUS = 1000;
        private static final int ERROR_CLOSURE_STATUS = 1001;
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            try{
                i.putExtra("left", "false");
                sendBroadcast(i);
                JSONObject opening = new JSONObject();
                opening.put("aid", asset.getString("aid"));
                opening.put("type", "connect");
                opening.put("who", "user");
                opening.put("baseurl", Splash.cs.getBaseUrl());
                opening.put("center_id", asset.getString("asset_rcId"));
                webSocket.send(opening.toString());
                updateNotification("Shepherd Staff is working.");
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text){
            try
            {
                JSONObject mes = new JSONObject(text);
                if(mes.getString("type").equals("counter"))
                {
                    updateNotification("Work alone is running: " + mes.getString("data"));
                    updateWas.putExtra("thetime", text);
                    sendBroadcast(updateWas);
                }
                if(mes.getString("type").equals("heartbeat"))
                {
                    JSONObject heartbeat = new JSONObject();
                    heartbeat.put("type", "heartbeat");
                    heartbeat.put("data", asset.getString("aid"));
                    webSocket.send(heartbeat.toString());
                }
                if(mes.getString("type").equals("overtimed"))
                {
                    // While RUNNING is "1" the data is broadcast as "receivingupdate" to the open
                    // screen; otherwise AlarmActivity is started in a new task.
                    if(isRunning())
                    {
                        wup.putExtra("data", mes.getString("data"));
                        sendBroadcast(wup);
                    }else{
                        Intent al = new Intent(getApplicationContext(), AlarmActivity.class);
                        al.addFlags(al.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(al);

                    }
                    updateNotification(mes.getString("data"));
                }
            }catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        @Override
        public void onMessage(WebSocket webSocket, ByteString bytes) {
            Log.e(TAG, "Receiving Message in Bytes");
        }
        @Override
        public void onFailure(WebSocket ws, Throwable t, Response response) {
            // Closes with 1001 before forgetting the socket and scheduling a reconnect.
            ws.close(ERROR_CLOSURE_STATUS, null);
            forgetAndReconnect(ws);
        }

        @Override
        public void onClosing(WebSocket ws, int code, String reason) {
            // Answers the peer's close with 1000, then forgets the socket and schedules a
            // reconnect.
            ws.close(NORMAL_CLOSURE_STATUS, null);
            forgetAndReconnect(ws);
        }

        /** Clears the socket unless a newer service's socket took its place, and reconnects unless destroyed. */
        private void forgetAndReconnect(WebSocket ws) {
            if(PemsResponderService.ws == ws) // not a newer service's socket
            {
                PemsResponderService.ws = null;
            }
            if(!destroyed)
            {
                reconnection.start();
            }
        }
    }
}
