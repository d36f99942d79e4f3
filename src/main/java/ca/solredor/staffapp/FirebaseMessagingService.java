/*
 * Receives push messages and, once saved login data (res and token from shared preferences) is
 * present, turns each recognised key of the message data into a broadcast limited to this app's
 * package, usually carrying the key's string value as an extra. onCreate loads the saved values
 * once. onMessageReceived uses them as its gate, and qualified reads the parsed asset JSON to
 * decide whether a filtered announcement applies to this user. Two keys also post system
 * notifications: announcements that pass the filter, and "dnotification" warnings whose update
 * field is "add". Keys are checked independently, so one message can trigger several broadcasts.
 */
package ca.solredor.staffapp;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Opened in onCreate with the AppConfig preference name; only read here, never written.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Raw saved JSON string; a non-null value is half of the logged-in check in onMessageReceived.
     */
    private String res;
    /**
     * Parsed form of res, read by qualified for the user's employer, base id and staff category.
     */
    private JSONObject asset;
    /**
     * Saved token; a non-null value is the other half of the logged-in check.
     */
    private String token;

    private String TAG = "FIREBASEMESSAGE";

    @Override
    public void onCreate()
    {
        // Values are read once per service instance, so later changes to the preferences are not
        // seen until the service is created again.
        sharedPreferences = getSharedPreferences(AppConfig.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        try
        {
            res = sharedPreferences.getString(AppConfig.RES_SHARED_PREF, null);
            token = sharedPreferences.getString(AppConfig.TOKEN, null);
            // A null res makes this constructor throw, leaving asset null; the exception is
            // swallowed and onMessageReceived then does nothing. If res is set but not valid JSON,
            // asset stays null while the gate still passes, and qualified then returns false
            // through its catch.
            asset = new JSONObject(res);
        } catch (Exception e)
        {
            e.getStackTrace();
        }
    }


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        //if the user has already loged in
        if (res != null && token != null)
        {
            // Only the data map is handled, so a message without data entries has no effect here.
            if (remoteMessage.getData().size() > 0)
            {
                // The keys in this block share one try, so an exception on one key skips the
                // remaining keys of the block, and the return below also skips every later block.
                try
                {
                    String asset = remoteMessage.getData().get("asset");
                    if (asset != null) {
                        // The broadcast action names and extra names differ per key and must match
                        // whatever receivers the app registers.
                        Intent myAssUpdate = new Intent("assetupdate");
                        myAssUpdate.putExtra("assetData", asset);
                        sendAppBroadcast(myAssUpdate);
                    }

                    String requeststream = remoteMessage.getData().get("requeststream");
                    if (requeststream != null) {
                        Intent streamupdate = new Intent("streamupdate");
                        streamupdate.putExtra("serverData", requeststream);
                        sendAppBroadcast(streamupdate);
                    }

                    String sstream = remoteMessage.getData().get("stopstream");
                    if (sstream != null)
                    {
                        // This broadcast carries no extra: the key's presence alone is the signal.
                        sendAppBroadcast(new Intent("stopstream"));
                    }

                    String reqassistance = remoteMessage.getData().get("reqass");
                    if (reqassistance != null) {
                        Intent reqass = new Intent("reqassistance");
                        reqass.putExtra("assetneed", reqassistance);
                        sendAppBroadcast(reqass);
                    }

                    String canassistance = remoteMessage.getData().get("canreqass");
                    if (canassistance != null) {
                        Intent canass = new Intent("canassistance");
                        canass.putExtra("canassetneed", canassistance);
                        sendAppBroadcast(canass);
                    }

                    String asset_logged = remoteMessage.getData().get("asset_logged");
                    if (asset_logged != null) {
                        Intent asl = new Intent("asset_logged");
                        asl.putExtra("asset_logged", asset_logged);
                        sendAppBroadcast(asl);
                    }

                    String requestask = remoteMessage.getData().get("requestask");
                    if (requestask != null)
                    {
                        Intent rt = new Intent("servicerequestask");
                        rt.putExtra("servicerequestask", requestask);
                        sendAppBroadcast(rt);
                    }

                    String cancel_mission = remoteMessage.getData().get("cancel_mission");
                    if (cancel_mission != null)
                    {
                        Intent cm = new Intent("cancel_mission");
                        cm.putExtra("cancel_mission", cancel_mission);
                        sendAppBroadcast(cm);
                    }

                    String amber = remoteMessage.getData().get("amber");
                    if (amber != null)
                    {
                        Intent am = new Intent("amber");
                        am.putExtra("amber", amber);
                        sendAppBroadcast(am);
                    }

                    String dnotification = remoteMessage.getData().get("dnotification");
                    if (dnotification != null)
                    {
                        //create notification regardless
                        createWarningNotification(dnotification);
                        // The notification is posted before the broadcast, so the warning is shown
                        // even when no receiver is listening.
                        Intent dm = new Intent("dnotification");
                        dm.putExtra("dnotification", dnotification);
                        sendAppBroadcast(dm);
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                    return;
                }



                // From here each key has its own try with an empty catch, so a failure on one key
                // is dropped silently and the following keys are still handled.
                try
                {
                    String chatdisaster = remoteMessage.getData().get("chatdisaster");
                    if (chatdisaster != null) {
                        Intent chat = new Intent("chat");
                        chat.putExtra("chat", chatdisaster);
                        sendAppBroadcast(chat);
                    }
                }catch (Exception e)
                {
                }

                try
                {
                    String asset_changed = remoteMessage.getData().get("asset_changed");
                    if (asset_changed != null) //asset changed
                    {
                        // The value must be a JSON object holding a nested "assetData" object, and
                        // only that nested object is forwarded as a string; anything else is
                        // dropped.
                        JSONObject data = new JSONObject(asset_changed);
                        Intent i = new Intent("updateassetdata");
                        i.putExtra("data", data.getJSONObject("assetData").toString());
                        sendAppBroadcast(i);
                    }
                }catch (Exception e)
                {
                }

                try
                {
                    String fmctest = remoteMessage.getData().get("fmctest");
                    if (fmctest != null)
                    {
                        Intent i = new Intent("fmctest");
                        i.putExtra("data", fmctest);
                        sendAppBroadcast(i);
                    }
                }catch (Exception e)
                {
                }

                try
                {
                    String announcement = remoteMessage.getData().get("announcement");
                    if (announcement != null)
                    {
                        JSONObject ann = new JSONObject(announcement);
                        // Target "responders" with filter "all" notifies everyone. Any other case
                        // parses filter as a JSON string, so a filter of "all" with another target
                        // makes the parse throw, and the outer catch drops the announcement.
                        if (ann.getString("target").equals("responders") && ann.getString("filter").equals("all"))
                        {
                            createAnnouncementNotification(ann.getString("announcement_id"));
                        }else
                        {
                            JSONObject thefilters = new JSONObject(ann.getString("filter"));
                            boolean action = false;


                            //empname
                            String employer = null;
                            try {
                                // An empty or missing empname becomes null, which qualified treats
                                // as no employer restriction.
                                employer = thefilters.getString("empname").isEmpty() ? null : thefilters.getString("empname");
                            } catch (Exception e) {
                            }
                            //bases
                            JSONArray thebases = null;
                            try {
                                // A missing or non-array "bases" leaves null, meaning no base
                                // restriction; staff_filter below works the same way.
                                thebases = thefilters.getJSONArray("bases");
                            } catch (Exception e) {
                            }

                            //staff_filter
                            JSONArray staff = null;
                            try {
                                staff = thefilters.getJSONArray("staff_filter");
                            } catch (Exception e) {
                            }

                            try
                            {
                                Log.e(TAG, "employer:" + employer);
                                Log.e(TAG, "thebases:" + thebases);
                                Log.e(TAG, "staff:" + staff);
                                // Only an announcement that passes the filter check produces a
                                // notification; a failing check produces nothing.
                                action = qualified(employer, thebases, staff);
                                if (action)
                                {
                                    createAnnouncementNotification(ann.getString("announcement_id"));
                                }
                            }catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                        }
                    }
                }catch (Exception e)
                {
                }



                try
                {
                    // The incoming key "donewas" is rebroadcast under the action "wasupdate".
                    String done = remoteMessage.getData().get("donewas");
                    if (done != null)
                    {
                        Intent ds = new Intent("wasupdate");
                        ds.putExtra("wasupdate", done);
                        sendAppBroadcast(ds);
                    }
                }catch (Exception e)
                {
                }

                try
                {
                    String waypoint = remoteMessage.getData().get("waypoint");
                    if (waypoint != null)
                    {
                        Intent ds = new Intent("waypoint");
                        ds.putExtra("waypoint", waypoint);
                        sendAppBroadcast(ds);
                    }
                }catch (Exception e)
                {
                }

                try
                {
                    String isconnected = remoteMessage.getData().get("isconnected");
                    if (isconnected != null)
                    {
                        Intent ds = new Intent("isconnected");
                        // Unlike the other keys, the value travels in an extra named "asset"
                        // rather than one named after the key.
                        ds.putExtra("asset", isconnected);
                        sendAppBroadcast(ds);
                    }
                }catch (Exception e)
                {
                }
            }
        }
    }

    /**
     * Setting the package limits delivery to receivers inside this app.
     */
    private void sendAppBroadcast(Intent intent)
    {
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    /**
     * Linear search for an int in a JSON array. A null array or a non-numeric element throws, and
     * the catch turns that into false. Example: from [3,7] with what 7 returns true at index 1.
     */
    private boolean isContainsOf(JSONArray from, int what)
    {
        try
        {
            for (int x=0; x<from.length(); x++)
            {
                if (from.getInt(x) == what)
                    return true;
            }
        }catch (Exception e)
        {
            return false;
        }
        return false;
    }

    /**
     * Accepts exactly six filter shapes: employer only, bases only, staff only, employer plus
     * staff, employer plus bases, and bases plus staff, where each set filter must match the user.
     * If all three filters are set, or none is, no clause can match and the result is false.
     * Employer is compared ignoring case, and a null employer never equals. Example: employer
     * null, bases [4,9], staff null, with asset_baseId 9, matches the second clause.
     */
    private boolean qualified(String employer, JSONArray bases, JSONArray staff)
    {
        try
        {
            // A missing key, or a null asset, throws here and yields false.
            String myemployer = asset.getString("asset_compname");
            int base = asset.getInt("asset_baseId");
            int staffcat = asset.getInt("asset_cat");

            if (
                    (myemployer.equalsIgnoreCase(employer) && bases == null && staff == null) //all bases + all staff from my employer
                            ||
                            (employer == null && isContainsOf(bases, base) && staff == null)
                            ||
                            (employer == null && bases == null && isContainsOf(staff, staffcat))
                            ||
                            (myemployer.equalsIgnoreCase(employer) && bases == null && isContainsOf(staff, staffcat))
                            ||
                            (myemployer.equalsIgnoreCase(employer) && isContainsOf(bases, base) && staff == null)  //employer + base, all staff
                            ||
                            (employer == null && isContainsOf(bases, base) && isContainsOf(staff, staffcat))
                    )
            {
                return true;
            }
        }catch (Exception e)
        {
            return false;
        }

        return false;
    }

    private void createAnnouncementNotification(String ann_id)
    {
        try
        {
            Uri notification =  Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.noti);
            // Casting the millisecond clock to int keeps its low 32 bits, which may be negative.
            // As a request code it keeps each notification's PendingIntent separate from earlier
            // ones.
            int annNotID = (int) System.currentTimeMillis();
            Intent ann_ac = new Intent(getApplicationContext(),Announcement.class);
            ann_ac.putExtra("data", ann_id);
            PendingIntent contentIntent = PendingIntent.getActivity(this,annNotID,ann_ac,PendingIntent.FLAG_UPDATE_CURRENT);
            // The id is offset by a fixed constant; int addition wraps on overflow, so the id
            // stays a valid int.
            int notiId = 45829 + annNotID;

            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setAutoCancel(true)
                    .setContentTitle("MRS notification")
                    .setContentText("MRS just sent you a message. Tap to view")
                    .setSound(notification)
                    .setVibrate(vPattern)
                    .setLights(Color.BLUE, 1000,1000)
                    .setContentIntent(contentIntent)
                    .setSmallIcon(R.drawable.ic_launcher);

            NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            manager.notify(notiId, builder.build());
        }catch (Exception e)
        {
            try
            {
                e.printStackTrace();
            }catch (Exception printError)
            {
            }
        }
    }

    /**
     * In an Android vibration pattern, the first value is a delay and values then alternate on and
     * off in milliseconds. This gives seven 500 ms pulses separated by 2000 ms pauses. The field
     * is initialised at construction, before any method uses it.
     */
    private long[] vPattern = { 2000, 500, 2000, 500, 2000, 500, 2000, 500, 2000, 500, 2000, 500, 2000 ,500, 2000};

    private void createWarningNotification(String dnotification)
    {
        try
        {
            JSONObject d = new JSONObject(dnotification);
            // Expects {"d":{"update":...}}; only the value "add" posts a notification, and any
            // other value does nothing.
            d = d.getJSONObject("d");

            String action = d.getString("update");
            if (action.equals("add"))
            {
                Uri notification =  Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.wtwe);
                int annNotID = (int) System.currentTimeMillis();
                int notiId = 45829 + annNotID;
                Intent ann_ac = new Intent(getApplicationContext(), Splash.class);
                PendingIntent contentIntent = null;
                String addMessage = "";
                // When HomeActivity is on top, the notification gets no tap action and no "Tap to
                // view." text; otherwise a tap opens Splash.
                if (!isForeground(HomeActivity.class))
                {
                    contentIntent = PendingIntent.getActivity(getApplicationContext(),annNotID,ann_ac,PendingIntent.FLAG_UPDATE_CURRENT);
                    addMessage = "Tap to view.";
                }
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setAutoCancel(true)
                        .setContentTitle("MRS notification")
                        .setContentText("Warning has been created. " + addMessage)
                        .setSound(notification)
                        .setVibrate(vPattern)
                        .setLights(Color.RED, 1000,1000)
                        .setContentIntent(contentIntent)
                        .setSmallIcon(R.drawable.common);
                NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                manager.notify(notiId, builder.build());
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private boolean isForeground(Class theClass)
    {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Looks only at the top activity of the most recent task and compares its class name with
        // the canonical name, ignoring case. An empty task list throws here, which makes
        // createWarningNotification skip the notification through its catch.
        ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
        return componentInfo.getClassName().equalsIgnoreCase(theClass.getCanonicalName());
    }
}
