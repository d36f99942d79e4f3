/*
 * Hosts the main signed-in screen: a toolbar, a navigation drawer, and a frame whose fragment is
 * swapped for each drawer item. onResume gates the screen on a stored response JSON and token and
 * sends the user to Login when either is missing or unreadable. The parsed responseData supplies
 * the "aid" value that each server post here reads: the push test, the shift logout, and loading
 * and saving the asset's contact details. The options menu opens an about dialog, whose push-test
 * result is written by the fmctest receiver, and an edit dialog that saves through either a
 * multipart upload or a JSON post. Ending the shift, or leaving with Back, is refused while a
 * TASKPENDING value is stored in shared preferences.
 */
package ca.solredor.staffapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ca.solredor.staffapp.CustomGallery.Action;
import ca.solredor.staffapp.RequestManager.PostRequest;
import ca.solredor.staffapp.RequestManager.PostRequestListener;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.json.JSONObject;

/**
 * Implements the drawer's item listener so that taps on drawer entries reach
 * onNavigationItemSelected in this class.
 */
public class HomeActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Opened in onCreate in private mode; read for the stored response, the token and the
     * pending-task value.
     */
    private SharedPreferences sharedPreferences;
    /**
     * Raw JSON string read from preferences on every onResume; it is parsed into responseData.
     */
    private String res;
    /**
     * Created once in onCreate and reused by every logout attempt; shown in logmeout's
     * onPreRequest and dismissed on a failure or a successful logout.
     */
    private ProgressDialog pdlog;
    private FragmentManager fragmentManager;

    private String[] navMenuTitles;
    private TypedArray navMenuIcons;

    /**
     * Only ever tested for null in onResume; its content is not read anywhere else here.
     */
    private String token = null;
    /**
     * Parsed in onResume. Every server call reads "aid" from it, so a missing key or a null object
     * throws inside those calls and their catch blocks end the call without any message to the
     * user.
     */
    private JSONObject responseData;
    private String TAG = HomeActivity.class.getName();
    private AppVersionInfo di = new AppVersionInfo(this);


    private CharSequence mDrawerTitle;
    private CharSequence mTitle;

    /**
     * Kept as a field so each fragment swap can set the title that matches the chosen item.
     */
    Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        // The toolbar must be installed as the support action bar before getSupportActionBar is
        // called below, otherwise that call returns null.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Registers fmctest for the "fmctest" action, so a push reply to the about dialog's test
        // can write into its result text.
        PemsResponderService.registerInApp(this, fmctest, new IntentFilter("fmctest"));
        // The singleton is obtained here with the application context; the server calls later in
        // this class use the no-argument getInstance.
        PostRequest.getInstance(getApplicationContext());
        // Keeps the display awake while this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


        mTitle = mDrawerTitle = getTitle();
        // The message is set once here, because the same dialog is shown for every logout request.
        pdlog = new ProgressDialog(this);
        pdlog.setMessage("Logging you out..");

        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);
        sharedPreferences = getSharedPreferences(AppConfig.SHARED_PREF_NAME, MODE_PRIVATE);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's home icon to the drawer; syncState sets the icon to match
        // the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        fragmentManager = getSupportFragmentManager();
        // Only on a fresh start: after a recreation the fragment manager restores the fragment
        // that was showing, and replacing it would throw that state away.
        if (savedInstanceState == null) {
            try {
                Fragment fragment = new TheHome();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                toolbar.setTitle("Home");
            } catch (Exception e) {
            }
        }

    }

    /**
     * Closes an open drawer first, so Back never leaves the screen while the drawer covers it.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    /**
     * Every content item builds a new fragment, replaces frame_container with it and copies the
     * menu item's title to the toolbar. End shift only opens logout's dialogs. The drawer is
     * closed in every case, and returning true marks the tapped item as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {
            case R.id.nav_home:
                Fragment fragment = new TheHome();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                toolbar.setTitle(item.getTitle());
                break;
            case R.id.nav_company_policies:
                fragment = new PoliciesFragment();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                toolbar.setTitle(item.getTitle());
                break;
            case R.id.nav_message:
                fragment = new AnnouncementFragment();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                toolbar.setTitle(item.getTitle());
                break;
            case R.id.nav_notes:
                fragment = new WayPoints();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                toolbar.setTitle(item.getTitle());
                break;
            case R.id.nav_report:
                fragment = new IncidentFragment();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                toolbar.setTitle(item.getTitle());
                break;
            case R.id.nav_work_alone_system:
                fragment = new wasFragment();
                fragmentManager.beginTransaction().replace(R.id.frame_container, fragment).commit();
                toolbar.setTitle(item.getTitle());
                break;
            case R.id.nav_end_shift:
                // No fragment swap and no title change here; logout decides whether the shift may
                // end.
                logout();
                break;
            default:
                break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Picks the same screens by position instead of menu id: 0 home, 1 policies, 2 announcements,
     * 3 waypoints, 4 incident, 5 wasFragment, 6 logout. For example rai calls this with 4, which
     * installs a new IncidentFragment. Unlike the drawer handler, it does not change the toolbar
     * title.
     */
    private void displayView(int position) {
        switch (position) {
            case 0:
                // home
                theHome = new TheHome();
                fragmentManager.beginTransaction().replace(R.id.frame_container, theHome).commit();
                break;
            case 1:
                // POLICIES
                policies = new PoliciesFragment();
                fragmentManager.beginTransaction().replace(R.id.frame_container, policies).commit();
                break;
            case 2:
                // ANNOUNCEMENT
                announcementFragment = new AnnouncementFragment();
                fragmentManager.beginTransaction().replace(R.id.frame_container, announcementFragment).commit();
                break;
            case 3:
                // WAYPOINTS
                waypoint = new WayPoints();
                fragmentManager.beginTransaction().replace(R.id.frame_container, waypoint).commit();
                break;
            case 4:
                // incident fragment
                incidentFragment = new IncidentFragment();
                fragmentManager.beginTransaction().replace(R.id.frame_container, incidentFragment).commit();
                break;
            case 5:
                // for work alone system
                wasFragment = new wasFragment();
                fragmentManager.beginTransaction().replace(R.id.frame_container, wasFragment).commit();
                break;
            case 6:
                // end shift
                logout();
                break;

            default:
                break;
        }
    }

    /**
     * Set only by displayView; each call overwrites the matching field with a new instance.
     */
    private Fragment theHome, policies, announcementFragment, waypoint, incidentFragment, wasFragment;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(fmctest);
    }


    /**
     * Edit contact starts the server fetch that later opens the edit dialog, and settings opens
     * the about dialog. The instruction case starts Instructions as a new task, then falls through
     * to default and the shared return at the end.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()){
            case R.id.action_edit_contact:
                displayEditDialog();
                return super.onOptionsItemSelected(item);
            case R.id.action_settings:
                displayAbout();
                return super.onOptionsItemSelected(item);

            case R.id.instruction:
                Intent in = new Intent(this, Instructions.class);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);

            default:
                break;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the activity comes back to the front, so a logout that cleared
     * RES_SHARED_PREF sends the user to Login on return. A missing response, a missing token and
     * malformed JSON all end the same way: Login with CLEAR_TOP, then this activity finishes. For
     * example, with a token stored but no response, Login opens.
     */
    @Override
    protected void onResume() {
        super.onResume();
        res = sharedPreferences.getString(AppConfig.RES_SHARED_PREF, null);
        token = sharedPreferences.getString(AppConfig.TOKEN, null);
        try {
            if (res != null && token != null) {
                responseData = new JSONObject(res);
            } else {
                Intent login = new Intent(this, Login.class);
                login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(login);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Intent login = new Intent(this, Login.class);
            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(login);
            finish();
        }
    }

    /**
     * These views are looked up again on each displayAbout, so fmc_result always points at the
     * newest about dialog; testNotification and the fmctest receiver both write to it.
     */
    private AppCompatDialog aboutus;
    private TextView version, supemail;
    private Button rateus, pushTest;
    private TextView fmc_result;
    /**
     * Builds a new dialog each time it is called. The width is set to the full screen width in
     * pixels and the height to MATCH_PARENT after setContentView, and the three clickable views
     * all share theOnclickAbout.
     */
    private void displayAbout(){
        aboutus = new AppCompatDialog(this);
        aboutus.setTitle("ABOUT STAFF APP");
        aboutus.setContentView(R.layout.about_layout);
        aboutus.getWindow().setLayout(getScreenWidth(), WindowManager.LayoutParams.MATCH_PARENT);
        version = (TextView) aboutus.findViewById(R.id.version);
        version.setText("CURRENT VERSION: "+ di.getVersionName());
        supemail = (TextView) aboutus.findViewById(R.id.supemail);
        supemail.setOnClickListener(theOnclickAbout);
        rateus = (Button) aboutus.findViewById(R.id.rateus);
        rateus.setOnClickListener(theOnclickAbout);
        pushTest = (Button) aboutus.findViewById(R.id.pushTest);
        pushTest.setOnClickListener(theOnclickAbout);
        fmc_result = (TextView) aboutus.findViewById(R.id.fmc_result);
        aboutus.show();
    }

    /**
     * getSize fills the Point with the display's usable size in pixels, which can leave out system
     * decorations; only the width is returned.
     */
    private int getScreenWidth(){
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    private Handler handler = new Handler();
    /**
     * One listener serves all three about-dialog views and branches on the id of the clicked view.
     */
    private View.OnClickListener theOnclickAbout = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.supemail:
                    try{
                        // Builds a plain-text send intent addressed to the contactus string
                        // resource, with an empty subject and body; the chooser lets the user pick
                        // the mail app, and any exception shows a toast instead.
                        final Intent emailIntent = new Intent( android.content.Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.contactus)});
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                        HomeActivity.this.startActivity(Intent.createChooser(emailIntent, "Send"));
                    }catch(Exception e){
                        Toast.makeText(getApplicationContext(), "No Application suitable for this action.", Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.rateus:
                    final String appName = getPackageName();
                    // The market: scheme targets an installed store app. NO_HISTORY keeps the
                    // store screen off the back stack, and if no app handles the scheme the same
                    // package id is opened as a web page.
                    Uri uri = Uri.parse("market://details?id=" + appName);
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                    break;

                case R.id.pushTest:
                    testNotification();
                    break;


                default:
                    break;
            }
        }
    };


    /**
     * Posts {"asset_id": aid} to the getMresponse() prefix plus "fmctest". A reply of
     * {"status":true} shows "REQUEST HAS BEEN SENT…", while {"status":false}, or a body with no
     * status key (getBoolean throws), shows the error text. onError and onStatusFalse leave the
     * text as it was, and the actual confirmation arrives later through the fmctest receiver.
     */
    private void testNotification(){
        try{
            JSONObject para = new JSONObject();
            para.put("asset_id", responseData.getString("aid"));
            String url = Splash.cs.getMresponse() + "fmctest";
            PostRequest.getInstance().Post(para, url, new PostRequestListener<String>() {
                @Override
                public void onStatusFalse() {

                }

                @Override
                public void onError(String object) {

                }

                @Override
                public void onResult(String object) {
                        try{
                            JSONObject test = new JSONObject(object);
                            if(test.getBoolean("status")){
                                fmc_result.setText("REQUEST HAS BEEN SENT. PLEASE WAIT FOR CONFIRMATION.");
                            }else{
                                fmc_result.setText("UNKNOWN ERROR OCCUR. PLEASE TRY AGAIN.");
                            }
                        }catch(Exception e){
                            fmc_result.setText("UNKNOWN ERROR OCCUR. PLEASE TRY AGAIN.");
                        }
                }

                @Override
                public void onPreRequest() {

                }
            });
        }catch(Exception e){

        }
    }

    /**
     * Expects a JSON string in the "data" extra and writes the success text only when its asset_id
     * equals this user's aid; any other id is ignored. A missing extra, bad JSON, or a null
     * fmc_result (about dialog never opened) throws, and the exception is swallowed.
     */
    private BroadcastReceiver fmctest = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                JSONObject myfmc = new JSONObject(intent.getStringExtra("data"));
                if(myfmc.getString("asset_id").equals(responseData.getString("aid"))){
                    fmc_result.setText("SUCCESS.. Your device supports PUSH NOTIFICATION");
                }
            }catch(Exception e){

            }
        }
    };

    /**
     * With a task pending, the shift cannot end: the notice's Ok button re-sends the stored
     * TASKPENDING string as a "servicerequestask" broadcast, using the same name for the extra.
     * Without one, a Yes/No confirmation runs logmeout on Yes.
     */
    public void logout(){
        if(getPendingTask()){
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            alertDialogBuilder
                    .setMessage("You cannot end your shift while pending MISSION or a current MISSION is being assign to you. Please accept/accomplished or reject it before you can end your shift. A life is depending on you.")
                    .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            String taskrequest  = sharedPreferences.getString(AppConfig.TASKPENDING, null);
                            final Intent rt = new Intent("servicerequestask");
                            rt.putExtra("servicerequestask", taskrequest);
                            sendBroadcast(rt);
                            dialog.cancel();
                        }
                    });

            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }else{
            android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

            alertDialogBuilder
                    .setMessage("Are you sure you want to end your shift?")
                    .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            logmeout();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }

    }

    /**
     * Posts aid and login_id to the "logoutres" path. onPreRequest shows pdlog, and onStatusFalse
     * delegates to onError(null), so a rejected request and a network failure show the same retry
     * dialog. Only a reply whose status is true clears the stored response, opens Login, stops
     * PemsResponderService and finishes.
     */
    private void logmeout(){
        try{
            String url = Splash.cs.getMresponse() + "logoutres";
            JSONObject param = new JSONObject();
            param.put("aid", responseData.getString("aid"));
            param.put("login_id", responseData.getString("login_id"));

            PostRequest.getInstance().Post(param, url, new PostRequestListener<String>() {
                @Override
                public void onStatusFalse() {
                    onError(null);
                }

                @Override
                public void onError(String object) {
                    pdlog.dismiss();
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(HomeActivity.this);

                    alertDialogBuilder
                            .setMessage("Action failed.. Please try again.. Make Sure your have an internet connection to end your shift successfully.")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }

                @Override
                public void onResult(String object) {
                    try{
                        JSONObject logout = new JSONObject(object);
                        if(logout.getBoolean("status" )){
                            pdlog.dismiss();
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // A null value in SharedPreferences removes the key, and that is
                            // enough for onResume's null check to send the user to Login later;
                            // commit writes the change synchronously, before Login is started.
                            editor.putString(AppConfig.RES_SHARED_PREF, null);
                            editor.commit();
                            Intent intent = new Intent(HomeActivity.this, Login.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            // The service is stopped only after the server has confirmed the
                            // logout, so a failed request leaves it running.
                            Intent pemservice = new Intent(getApplicationContext(), PemsResponderService.class);
                            stopService(pemservice);
                            finish();
                        }
                    }catch(Exception e){e.printStackTrace();}
                }

                @Override
                public void onPreRequest() {
                    pdlog.show();
                }
            });

        }catch(Exception e){
            e.printStackTrace();
        }

    }


    /**
     * Takes over the Back key whenever the drawer is closed. A pending task shows the same notice
     * and broadcast as logout; otherwise a confirmation finishes the activity on Yes. Returning
     * true consumes the key, so onBackPressed is not reached in that case. Every other key code
     * goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // with the drawer open, Back goes on to onBackPressed, which closes it
                if(((DrawerLayout) findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START)){
                    break;
                }
                if(getPendingTask()){
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                    alertDialogBuilder
                            .setMessage("You cannot put the app on background while pending MISSION or a current MISSION is being assign to you.")
                            .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    String taskrequest  = sharedPreferences.getString(AppConfig.TASKPENDING, null);
                                    final Intent rt = new Intent("servicerequestask");
                                    rt.putExtra("servicerequestask", taskrequest);
                                    sendBroadcast(rt);
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }else{
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

                    alertDialogBuilder
                            .setMessage("Do you want to put the app on background?")
                            .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    finish();
                                }
                            })
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Any stored value counts as pending, an empty string included; only an absent key (null)
     * returns false.
     */
    private boolean getPendingTask(){
        String taskpending = sharedPreferences.getString(AppConfig.TASKPENDING, null);
        if(taskpending != null){
            return true;
        }else{
            return false;
        }
    }



    /**
     * The edit-dialog fields below are reassigned each time implementIt runs; clickMe and the save
     * callbacks check editDialog before dismissing it.
     */
    private AppCompatDialog editDialog;
    private Button cancel_but, saveBut;
    private ProgressDialog progressDialog;
    private EditText asset_name, asset_address, asset_email, asset_contact_num1,
            asset_radio_sign, asset_identifier1, asset_identifier2;
    private ImageView attachment;
    private AppCompatDialog onlineUsers;
    private ListView onlineList;
    private ProgressBar online_loading;
    private TextView online_status;
    private ProgressDialog loading;

    /**
     * A new loading dialog is made on each call and shown in onPreRequest. The post sends aid to
     * the "getasset" path and hands the reply's "data" object to implementIt, which dismisses the
     * dialog after showing the form. An error, a false status or a reply without "data" only
     * dismisses it, and no form opens.
     */
    private void displayEditDialog(){
        loading = new ProgressDialog(this);
        loading.setMessage("Getting information");
        try{
            JSONObject param = new JSONObject();
            param.put("aid",responseData.getString("aid") );
            String url = Splash.cs.getMresponse() + "getasset";
            PostRequest.getInstance().Post(param, url, new PostRequestListener<String>() {
                @Override
                public void onStatusFalse() {
                    loading.dismiss();
                }

                @Override
                public void onError(String object) {
                    loading.dismiss();
                }

                @Override
                public void onResult(String object) {
                    try{
                        JSONObject mydata = new JSONObject(object);
                        implementIt(mydata.getJSONObject("data"));
                    }catch(Exception e){
                        loading.dismiss();
                    }
                }

                @Override
                public void onPreRequest() {
                    loading.show();
                }
            });
        }catch(Exception e){}
    }

    /**
     * The dialog is not cancelable, so only Cancel or a successful save closes it. The image loads
     * asynchronously from getBaseUrl() plus "assets/asset_attachment/" plus asset_att, and the
     * no_media drawable is shown when no bitmap results.
     */
    private void implementIt(JSONObject data){
        editDialog = new AppCompatDialog(this);
        editDialog.setTitle("Edit My Information");
        editDialog.setContentView(R.layout.edit_contact_layout);
        editDialog.setCancelable(false);

        cancel_but = (Button) editDialog.findViewById(R.id.cancel_but);
        saveBut = (Button) editDialog.findViewById(R.id.saveBut);
        asset_name = (EditText) editDialog.findViewById(R.id.asset_name);
        asset_address = (EditText) editDialog.findViewById(R.id.asset_address);
        asset_email = (EditText) editDialog.findViewById(R.id.asset_email);
        asset_contact_num1 = (EditText) editDialog.findViewById(R.id.asset_contact_num1);
        asset_radio_sign = (EditText) editDialog.findViewById(R.id.asset_radio_sign);
        asset_identifier1 = (EditText) editDialog.findViewById(R.id.asset_identifier1);
        asset_identifier2 = (EditText) editDialog.findViewById(R.id.asset_identifier2);
        attachment = (ImageView) editDialog.findViewById(R.id.attachment);
        try{
            Ion.with(this).load(Splash.cs.getBaseUrl()+"assets/asset_attachment/"+ data.getString("asset_att")).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                @Override
                public void onCompleted(Exception e, Bitmap result) {
                    if(result != null){
                        attachment.setImageBitmap(result);
                    }else{
                        attachment.setImageResource(R.drawable.no_media);
                    }
                }
            });
        }catch(Exception e){}
        // Fills the fields in this order and stops at the first missing key. For example, if
        // asset_email is absent, the name and address are filled and every later field stays
        // blank.
        try{
            asset_name.setText(data.getString("asset_name"));
            asset_address.setText(data.getString("asset_address"));
            asset_email.setText(data.getString("asset_email"));
            asset_contact_num1.setText(data.getString("asset_contact_num1"));
            asset_radio_sign.setText(data.getString("asset_radio_sign"));
            asset_identifier1.setText(data.getString("asset_identifier1"));
            asset_identifier2.setText(data.getString("asset_identifier2"));
        }catch(Exception e){}

        cancel_but.setOnClickListener(clickMe);
        saveBut.setOnClickListener(clickMe);
        attachment.setOnClickListener(clickMe);
        editDialog.show();
        loading.dismiss();
    }

    /**
     * Request code that onActivityResult matches to tell an image-pick result apart from others.
     */
    private int PICK_IMAGE = 291;
    /**
     * Cancel closes the form without saving but leaves all_path as it was, so a picked image is
     * still uploaded on the next save. Save runs editNow only after validate passes.
     */
    private View.OnClickListener clickMe = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()){
                case R.id.cancel_but:
                    if(editDialog != null && editDialog.isShowing()){
                        editDialog.dismiss();
                    }
                    break;
                case R.id.saveBut:
                    if(validate()){
                        editNow();
                    }
                    break;

                case R.id.attachment:
                    // setPackage limits the CustomGallery pick action to this app's own
                    // activities; the result is expected back with a "thepath" extra.
                    Intent i = new Intent(Action.ACTION_PICK);
                    i.setPackage(getPackageName());
                    startActivityForResult(i, PICK_IMAGE);
                    break;

            }
        }
    };

    /**
     * Checks run in order and stop at the first failure, so only one alert appears. For example,
     * an empty name and a bad email report only the name. Address, radio sign and both identifiers
     * are not checked.
     */
    private boolean validate(){
        boolean proceed = false;
        if(asset_name.getText().toString().isEmpty()){
            error(asset_name, "Asset Name should not be empty!");
        }
        else if(!isEmailValid(asset_email.getText().toString())){
            error(asset_email, "Email should be in a valid format.");
        }
        else if(asset_contact_num1.getText().toString().isEmpty()){
            error(asset_contact_num1, "You should provide a valid contact number.");
        }
        else{
            proceed = true;
        }

        return proceed;
    }

    /**
     * Set by onActivityResult when an image is picked; editNow uses it to choose between the
     * multipart upload and the JSON post, and it is cleared after a successful save.
     */
    private String all_path = null;
    private MultipartUploadRequest mup;
    /**
     * Both paths send the same seven form fields plus aid to the "editasset" path. With an image,
     * a horizontal 0–100 progress dialog follows the upload's percent, and the file goes in the
     * "attachment" part. Without one, a JSON post shows the dialog in onPreRequest. On success
     * both paths close the form and pass the reply body to updateMyAsset.
     */
    private void editNow(){
        try{
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Updating my contact information.");
            String url = Splash.cs.getMresponse() + "editasset";
            if(all_path != null){
                progressDialog.setMax(100);
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                mup = new MultipartUploadRequest(this, url);
                mup.addParameter("asset_name", asset_name.getText().toString());
                mup.addParameter("asset_address", asset_address.getText().toString());
                mup.addParameter("asset_email", asset_email.getText().toString());
                mup.addParameter("asset_contact_num1", asset_contact_num1.getText().toString());
                mup.addParameter("asset_radio_sign", asset_radio_sign.getText().toString());
                mup.addParameter("asset_identifier1", asset_identifier1.getText().toString());
                mup.addParameter("asset_identifier2", asset_identifier2.getText().toString());
                mup.addParameter("aid", responseData.getString("aid"));
                mup.setDelegate(new UploadStatusDelegate() {
                    @Override
                    public void onProgress(Context context, UploadInfo uploadInfo) {
                        // getProgressPercent fits the 0–100 range set by setMax above.
                        progressDialog.setProgress(uploadInfo.getProgressPercent());
                    }

                    @Override
                    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                        Toast.makeText(getApplicationContext(), "Unable to process your profile picture due to:" + exception.getMessage(
                        ) +" Please try again.", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                        // Success is handled only while the form is still showing; otherwise the
                        // dialogs stay open and no broadcast is sent.
                        if(editDialog != null && editDialog.isShowing()){
                            all_path = null;
                            progressDialog.dismiss();
                            editDialog.dismiss();
                            updateMyAsset(serverResponse.getBodyAsString());
                        }
                    }

                    @Override
                    public void onCancelled(Context context, UploadInfo uploadInfo) {

                        Toast.makeText(getApplicationContext(), "Unable to process your profile picture. Please try again.", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                });
                mup.addFileToUpload(all_path, "attachment");
                mup.startUpload();
                // The progress dialog is shown right after startUpload, since this path has no
                // onPreRequest step.
                progressDialog.show();
            }else{
                JSONObject param = new JSONObject();
                param.put("asset_name", asset_name.getText().toString());
                param.put("asset_address", asset_address.getText().toString());
                param.put("asset_email", asset_email.getText().toString());
                param.put("asset_contact_num1", asset_contact_num1.getText().toString());
                param.put("asset_radio_sign", asset_radio_sign.getText().toString());
                param.put("asset_identifier1", asset_identifier1.getText().toString());
                param.put("asset_identifier2", asset_identifier2.getText().toString());
                param.put("aid", responseData.getString("aid"));
                PostRequest.getInstance().Post(param, url, new PostRequestListener<String>() {
                    @Override
                    public void onStatusFalse() {
                        Toast.makeText(getApplicationContext(), "Edit contact failed Please try again.", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(String object) {
                        Toast.makeText(getApplicationContext(), "Edit contact failed Please try again.", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onResult(String object) {
                        if(editDialog != null && editDialog.isShowing()){
                            all_path = null;
                            progressDialog.dismiss();
                            editDialog.dismiss();
                            updateMyAsset(object);
                        }
                    }

                    @Override
                    public void onPreRequest() {
                        progressDialog.show();
                    }
                });
            }


        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Expects a reply shaped like {"data":{...}} and re-sends the inner object as a string in the
     * "data" extra of an "updateassetdata" broadcast. A reply that does not parse, or that has no
     * "data" object, is logged and nothing is broadcast.
     */
    private void updateMyAsset(String sdata){
        try{
            JSONObject data = new JSONObject(sdata);
            final Intent i = new Intent("updateassetdata");
            i.putExtra("data", data.getJSONObject("data").toString());
            sendBroadcast(i);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The field is final so the anonymous listener can capture it; pressing Ok moves focus to the
     * field that failed.
     */
    private void error(final EditText field, String msg){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        alertDialogBuilder
                .setMessage(msg)
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog, int id) {
                        field.requestFocus();
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    private boolean isEmailValid(String email) {
        return email != null && !TextUtils
                .isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email)
                .matches();
    }

    /**
     * Reacts only to a successful pick with PICK_IMAGE; a cancelled pick keeps any earlier
     * all_path. decodeFile loads the image at full size for the preview and returns null when the
     * file cannot be decoded.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            all_path    = data.getStringExtra("thepath");
            if(attachment!=null && all_path != null){
                attachment.setImageBitmap(BitmapFactory.decodeFile(all_path));
            }

        }
    }

    /**
     * Public with a single View argument, the signature that a layout onClick attribute requires;
     * it shows the incident screen through displayView position 4.
     */
    public void rai(View v){
        try{
            displayView(4);
        }catch(Exception e){
            e.printStackTrace();
        }

    }
}
