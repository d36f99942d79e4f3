/*
 * Runs the staff app's main screen: a navigation drawer whose seven entries either swap a new
 * fragment into one container or start the end-of-shift logout. On each resume it reads the saved
 * login response and token from shared preferences and returns to Login if either is missing or
 * the response is not valid JSON. The parsed response, kept in responseData, supplies the asset id
 * that the push test, logout, asset fetch and asset edit requests all send. The options menu opens
 * an about dialog with a push-notification test, an edit-contact dialog, or the instructions
 * screen. Editing runs displayEditDialog, then implementIt, validate, editNow and finally
 * updateMyAsset, which rebroadcasts the server's new data. A task stored under TASKPENDING blocks
 * both logout and the back key, and the stored task is re-sent by broadcast instead.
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
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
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
import ca.solredor.staffapp.slidingmenu.adapter.NavDrawerListAdapter;
import ca.solredor.staffapp.slidingmenu.model.NavDrawerItem;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.json.JSONObject;

public class Home extends AppCompatActivity {

    /**
     * Logout progress dialog. It is built once in onCreate, shown by logmeout's onPreRequest, and
     * dismissed on error or on a successful logout.
     */
    private ProgressDialog pdlog;
    /**
     * Read in onResume and only checked for null there, as the second half of the logged-in test.
     */
    private String token = null;
    private Button rateus,cancel_but,pushTest;
    /**
     * Each dialog is rebuilt from scratch whenever it is opened, so these fields always point at
     * the most recent instance.
     */
    private AppCompatDialog aboutus,editDialog,onlineUsers;
    /**
     * Raw JSON text of the stored login response. onResume parses it into responseData.
     */
    private String res;
    private String TAG = Home.class.getName();
    private AppVersionInfo di = new AppVersionInfo(this);
    /**
     * Bound in displayAbout. The pushTest button only exists inside that dialog, so fmc_result is
     * already set by the time testNotification's callback writes to it.
     */
    private TextView version,supemail,fmc_result,online_status;
    private Handler handler = new Handler();
    /**
     * Parsed login response. Requests read its "aid" field, and logout also reads "login_id". A
     * JSONException on a missing key ends the enclosing try block.
     */
    private JSONObject responseData;
    /**
     * Rebound by implementIt every time the edit dialog is built. validate and editNow then read
     * the current text from these fields.
     */
    private EditText asset_name,asset_address,asset_email,asset_contact_num1,asset_radio_sign,asset_identifier1,asset_identifier2;
    private ImageView attachment;
    private Button  saveBut;
    /**
     * Progress dialog for editNow. It becomes a horizontal 0–100 bar only when a picked file is
     * uploaded.
     */
    private ProgressDialog progressDialog;
    private ListView onlineList;
    private ProgressBar online_loading;
    /**
     * Progress dialog for fetching asset details. It is dismissed either by implementIt once the
     * edit dialog is showing, or by any failure callback.
     */
    private ProgressDialog loading;
    private MultipartUploadRequest mup;

    /**
     * Shared click handler for the three about-dialog views that displayAbout wires up. It
     * switches on the view id.
     */
    private View.OnClickListener theOnclickAbout = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()) {
                case R.id.pushTest:
                    testNotification();
                    break;
                case R.id.rateus:
                    // The market: scheme is tried first. The catch block below falls back to the
                    // store's web page when no installed app handles that scheme.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    // NEW_DOCUMENT together with MULTIPLE_TASK opens the store in its own task.
                    // NO_HISTORY keeps it out of the back stack once the user leaves it.
                    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    try {
                        startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
                    }
                    break;
                case R.id.supemail:
                    try {
                        // Builds a plain-text send intent addressed to the contactus string
                        // resource with an empty subject and body. The chooser lets the user pick
                        // the app, and any exception is reported with a toast.
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);
                        emailIntent.setType("text/plain");
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.contactus)});
                        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                        startActivity(Intent.createChooser(emailIntent, "Send"));
                    } catch(Exception er){
                        Toast.makeText(getApplicationContext(), "No Application suitable for this action.", Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };

    /**
     * Receives "fmctest" broadcasts, which are the push-test confirmation. It parses the "data"
     * extra as JSON and updates the text only when its asset_id equals this user's aid. Any
     * exception, such as a missing extra or bad JSON, is swallowed and the text stays as it was.
     */
    private BroadcastReceiver fmctest = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          try {
              String response = intent.getStringExtra("data");
              JSONObject pair = new JSONObject(response);
              String aid = pair.getString("asset_id");
              if(aid.equals(responseData.getString("aid"))) {
                  fmc_result.setText("SUCCESS.. Your device supports PUSH NOTIFICATION");
              }
          } catch(Exception e) {}
        }
    };

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    // nav drawer title
    private CharSequence mDrawerTitle;
    // used to store app title
    private CharSequence mTitle;
    // slide menu items
    private String[] navMenuTitles;
    /**
     * Icon resource ids for the drawer entries. The array is recycled in onCreate right after the
     * ids are copied into the NavDrawerItem objects.
     */
    private TypedArray navMenuIcons;
    /**
     * The seven drawer entries, in the same order as the displayView cases 0–6.
     */
    private ArrayList<NavDrawerItem> navDrawerItems;
    private NavDrawerListAdapter adapter;
    private FragmentManager fragmentManager;

    /**
     * displayView creates a new fragment on every selection, so each of these fields holds only
     * the latest instance of its kind.
     */
    private Fragment theHome;
    private Fragment wasFragment;
    private Fragment policies;
    private Fragment announcementFragment;
    private Fragment incidentFragment;
    private Fragment waypoint;
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.home);
        // Hands the fmctest receiver and its "fmctest" filter to
        // PemsResponderService.registerInApp. onDestroy later passes the same receiver to
        // unregisterReceiver.
        PemsResponderService.registerInApp(this, fmctest, new IntentFilter("fmctest"));
        // The context-taking getInstance is called here, and again near the end of onCreate,
        // before any request method uses the no-argument getInstance().
        PostRequest.getInstance(getApplicationContext());
        // Keeps the display awake for as long as this activity's window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Both titles start as the activity title. mDrawerTitle never changes, while mTitle
        // follows the selected section through setTitle.
        mTitle = mDrawerTitle = getTitle();

        // load slide menu items
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_items);

        // nav drawer icons from resources
        navMenuIcons = getResources()
                .obtainTypedArray(R.array.nav_drawer_icons);

        // Both views must exist in the home layout; the drawer toggle, the click listener and
        // displayView all depend on them.
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.list_slidermenu);
        // The same preferences file holds the login response, the token and any pending task.
        // onResume, logout and the back-key handling all read it.
        sharedPreferences = getSharedPreferences(AppConfig.SHARED_PREF_NAME,MODE_PRIVATE);
        navDrawerItems = new ArrayList<NavDrawerItem>();

        // adding nav drawer items to array
        // home
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[0], navMenuIcons.getResourceId(0, 0)));
        // policies
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1)));
        // annoucenments
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1)));
        // waypoints
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -3)));
        // incidents
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[4], navMenuIcons.getResourceId(4, -4)));
        // was
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[5], navMenuIcons.getResourceId(5, -5)));
        // logout
        navDrawerItems.add(new NavDrawerItem(navMenuTitles[6], navMenuIcons.getResourceId(6, -6)));

        // Recycle the typed array
        navMenuIcons.recycle();

        // The adapter is given the application context rather than the activity.
        adapter = new NavDrawerListAdapter(getApplicationContext(),
                navDrawerItems);

        // From here on, each row's position is the index that SlideMenuClickListener passes to
        // displayView.
        mDrawerList.setAdapter(adapter);

        // Enabling home-as-up lets the action bar's home button act as the drawer toggle.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // The two string resources are the content descriptions the toggle announces when the
        // drawer opens and closes.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.app_menu_close,
                R.string.app_name) {
           @Override
            public void onDrawerClosed(View view) {
                // Restores the title of the current section. invalidateOptionsMenu makes
                // onPrepareOptionsMenu run again, which shows the settings item once more.
                getSupportActionBar().setTitle(mTitle);
                // calling onPrepareOptionsMenu() to show action bar icons
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // Shows the app title while the drawer is open. The menu refresh then hides the
                // settings item.
                getSupportActionBar().setTitle(mDrawerTitle);
                // calling onPrepareOptionsMenu() to hide action bar icons
                invalidateOptionsMenu();
            }
        };
        // Without this listener the toggle icon would not track drawer slides, and the title and
        // menu callbacks above would never run.
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        fragmentManager = getSupportFragmentManager();
        // Only a fresh start loads the home fragment. After recreation the fragment manager
        // restores the previous fragment itself, and replacing it here would discard that state.
        if (saveInstanceState == null) {
            // on first time display view for first nav item
            displayView(0);
        }
        // Drawer taps are routed through displayView, the same path used for the initial home
        // screen.
        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());
        PostRequest.getInstance(this);
        // Built once here so that logmeout's callbacks always have a dialog to show and dismiss.
        pdlog = new ProgressDialog(this);
        pdlog.setMessage("Logging you out");
    }

    /**
     * Forwards the tapped row position unchanged to displayView.
     */
    private class SlideMenuClickListener implements
            ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            // display view for selected nav drawer item
            displayView(position);
        }
    }

    /**
     * Positions 0–5 each replace the content of frame_container with a new fragment, and position
     * 6 opens the logout flow without touching the content. In every case the row is then checked,
     * the title is taken from navMenuTitles[position], and the drawer closes.
     */
    private void displayView(int position) {
        switch (position) {
            case 0:
                // HOME
                theHome = new TheHome();
                // replace removes whatever fragment is currently in the container. commit is
                // applied asynchronously on the main thread.
                fragmentManager.beginTransaction().replace(R.id.frame_container, theHome).commit();
                break;
            case 1:
                policies = new PoliciesFragment();
                fragmentManager.beginTransaction().replace(R.id.frame_container, policies).commit();
                break;
            case 2:
                announcementFragment = new AnnouncementFragment();
                fragmentManager.beginTransaction().replace(R.id.frame_container, announcementFragment).commit();
                break;
            case 3:
                waypoint = new WayPoints();
                fragmentManager.beginTransaction().replace(R.id.frame_container, waypoint).commit();
                break;
            case 4:
                incidentFragment = new IncidentFragment();
                fragmentManager.beginTransaction().replace(R.id.frame_container, incidentFragment).commit();
                break;
            case 5:
                // The local field of the same name shadows the class here, so new wasFragment()
                // constructs the fragment class and assigns it to the field.
                wasFragment = new wasFragment();
                fragmentManager.beginTransaction().replace(R.id.frame_container, wasFragment).commit();
                break;
            case 6:
                // Logout.
                logout();
                break;
            default:
                break;
        }

        // update selected item and title, then close the drawer
        mDrawerList.setItemChecked(position, true);
        // setTitle below is the overridden version, so the section title is also stored in mTitle
        // for onDrawerClosed to restore.
        mDrawerList.setSelection(position);
        setTitle(navMenuTitles[position]);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Runs after each invalidateOptionsMenu call from the drawer callbacks. action_settings is
     * hidden while the drawer is open.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // if nav drawer is opened, hide the action items
        boolean drawerOpen = mDrawerLayout.isDrawerOpen(mDrawerList);
        // findItem returns null if the main menu lacks action_settings, so that item has to stay
        // in R.menu.main.
        menu.findItem(R.id.action_settings).setVisible(!drawerOpen);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeping mTitle in step lets onDrawerClosed put back the section title after the drawer
        // showed the app title.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true displays the inflated items; returning false would show no menu.
        return true;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // syncState runs after state restoration so the toggle icon matches whether the drawer was
        // left open or closed.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registerInApp call in onCreate, which was given this same receiver.
        unregisterReceiver(fmctest);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            // The toggle consumes home-button taps, which open or close the drawer, before the
            // menu ids are checked.
            return true;
        }
        // Handle action buttons
        switch(item.getItemId()) {
            case R.id.action_settings:
                // Opens a new about dialog, then returns the superclass result.
                displayAbout();
                return super.onOptionsItemSelected(item);
            case R.id.action_edit_contact:
                // The edit dialog only appears after the asset fetch in displayEditDialog
                // succeeds.
                displayEditDialog();
                return super.onOptionsItemSelected(item);
            case R.id.instruction:
                Intent in = new Intent(this,Instructions.class);
                // After starting Instructions there is no break, so control continues into the
                // default branch and returns the superclass result.
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(in);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so clearing RES_SHARED_PREF, as a successful logout does, sends
        // the next resume of Home back to Login.
        res = sharedPreferences.getString(AppConfig.RES_SHARED_PREF,null);
        token = sharedPreferences.getString(AppConfig.TOKEN,null);
        try{
            // Both values must be present. Either one missing starts Login with CLEAR_TOP and
            // finishes this activity.
            if(res == null || token == null) {
                Intent login = new Intent(this, Login.class);
                login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(login);
                finish();
            } else {
                // Text that is not a JSON object throws here and takes the same route to Login in
                // the catch block.
                responseData = new JSONObject(res);
            }
        }catch(Exception e){
            e.printStackTrace();
            Intent login = new Intent(this, Login.class);
            login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(login);
            finish();
        }
    }

    /**
     * Builds a fresh about dialog as wide as the screen, shows the version name, and connects the
     * support email, rate and push-test views to theOnclickAbout.
     */
    private void displayAbout() {
        aboutus = new AppCompatDialog(this);
        aboutus.setTitle("ABOUT STAFF APP");
        aboutus.setContentView(R.layout.about_layout);
        // The window width is set after setContentView, using the screen's pixel width so the
        // dialog fills it horizontally.
        aboutus.getWindow().setLayout(getScreenWidth(),WindowManager.LayoutParams.MATCH_PARENT);
        version = (TextView) aboutus.findViewById(R.id.version);
        version.setText("CURRENT VERSION: "+di.getVersionName());
        supemail = (TextView) aboutus.findViewById(R.id.supemail);
        supemail.setOnClickListener(theOnclickAbout);
        rateus = (Button) aboutus.findViewById(R.id.rateus);
        rateus.setOnClickListener(theOnclickAbout);
        pushTest = (Button) aboutus.findViewById(R.id.pushTest);
        pushTest.setOnClickListener(theOnclickAbout);
        // Starts with whatever text the layout gives it. testNotification and the fmctest receiver
        // overwrite it later.
        fmc_result = (TextView) aboutus.findViewById(R.id.fmc_result);
        aboutus.show();
    }

    /**
     * Returns the pixel width of the default display at its current rotation. For example, a
     * 1080×1920 portrait screen gives 1080.
     */
    private int getScreenWidth() {
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size.x;
    }

    /**
     * Posts this user's asset_id to the fmctest endpoint. A true status only means the request was
     * accepted; success is shown later, when the fmctest receiver gets a broadcast with a matching
     * asset_id. Status-false and error callbacks leave the text unchanged, and a failure while
     * building the request is swallowed.
     */
    private void testNotification() {
        try{
            JSONObject para = new JSONObject();
            para.put("asset_id",responseData.getString("aid"));
            // The endpoint name is appended to the prefix returned by Splash.cs.getMresponse(),
            // the same way as for logoutres, getasset and editasset.
            String url = Splash.cs.getMresponse()+"fmctest";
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
                        JSONObject response = new JSONObject(object);
                        // A missing or non-boolean "status" throws and lands in the catch block,
                        // which shows the same error text as a false status.
                        Boolean status = response.getBoolean("status");
                        if(status){
                            fmc_result.setText("REQUEST HAS BEEN SENT. PLEASE WAIT FOR CONFIRMATION.");
                        } else {
                            fmc_result.setText("UNKNOWN ERROR OCCUR. PLEASE TRY AGAIN.");
                        }
                    }catch (Exception e) {
                        fmc_result.setText("UNKNOWN ERROR OCCUR. PLEASE TRY AGAIN.");
                    }
                }

                @Override
                public void onPreRequest() {
                }
            });
        }catch(Exception e){}
    }

    /**
     * With a pending task, the shift cannot end. The dialog's Ok button re-sends the stored task
     * so it can be handled. Without one, the user is asked to confirm and Yes calls logmeout.
     */
    public void logout(){
        if(getPendingTask()){
            android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("You cannot end your shift while pending MISSION or a current MISSION is being assign to you. Please accept/accomplished or reject it before you can end your shift. A life is depending on you.");
            alertDialogBuilder.setNegativeButton("Ok",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The task JSON stored under TASKPENDING is broadcast as the
                    // "servicerequestask" extra of an intent with the same action name.
                    String taskrequest = sharedPreferences.getString(AppConfig.TASKPENDING,null);
                    Intent rt = new Intent("servicerequestask");
                    rt.putExtra("servicerequestask",taskrequest);
                    // setPackage limits delivery to receivers inside this app.
                    rt.setPackage(getPackageName());
                    sendBroadcast(rt);
                    dialog.cancel();
                }
            });
            android.app.AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }else{
            android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
            alertDialogBuilder.setMessage("Are you sure you want to end your shift?");
            alertDialogBuilder.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    logmeout();


                }
            });
            alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            android.support.v7.app.AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }

    /**
     * Posts aid and login_id to logoutres. pdlog is shown in onPreRequest. onStatusFalse forwards
     * to onError with null, so both failure kinds show the same retry dialog.
     */
    private void logmeout(){
    // Log me out
        try{
            String url = Splash.cs.getMresponse()+"logoutres";
            JSONObject param = new JSONObject();
            param.put("aid",responseData.getString("aid"));
            param.put("login_id",responseData.getString("login_id"));
            PostRequest.getInstance().Post(param, url, new PostRequestListener<String>() {
                @Override
                public void onStatusFalse() {
                    onError(null);
                }

                @Override
                public void onError(String object) {
                    // The progress dialog is dismissed before the failure dialog opens, so the two
                    // never show at the same time.
                    pdlog.dismiss();
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Home.this);
                    alertDialogBuilder.setMessage("Action failed.. Please try again.. Make Sure your have an internet connection to end your shift successfully.");
                    alertDialogBuilder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        @Override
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
                        JSONObject response = new JSONObject(object);
                        // Only a true status clears the session. A false status, or a reply that
                        // does not parse, leads to no navigation.
                        boolean is_stat = response.getBoolean("status");
                        if(is_stat) {
                            pdlog.dismiss();
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Putting null has the same effect as removing the key, so onResume's
                            // null check sends any later Home back to Login. The token is left
                            // stored.
                            editor.putString(AppConfig.RES_SHARED_PREF, null);
                            // commit writes synchronously, so the cleared value is on disk before
                            // Login starts.
                            editor.commit();
                            Intent intent = new Intent(Home.this, Login.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(intent);
                            // Stopping the responder service comes after Login is launched and
                            // before this activity finishes.
                            Intent pemservice = new Intent(getApplicationContext(),PemsResponderService.class);
                            stopService(pemservice);
                            finish();
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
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
     * Every back press is consumed and returns true, so the default back behaviour never runs. A
     * pending task blocks leaving and re-sends the task; otherwise Yes calls finish. Other keys
     * fall through to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if(getPendingTask()) {
                    android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(this);
                    alertDialogBuilder.setMessage("You cannot put the app on background while pending MISSION or a current MISSION is being assign to you.");
                    alertDialogBuilder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            String taskrequest = sharedPreferences.getString(AppConfig.TASKPENDING, null);
                            Intent rt = new Intent("servicerequestask");
                            rt.putExtra("servicerequestask", taskrequest);
                            rt.setPackage(getPackageName());
                            sendBroadcast(rt);
                            dialog.cancel();
                        }
                    });
                    android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setMessage("Do you want to put the app on background?");
                    alertDialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                    alertDialogBuilder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                // Returned for both branches. The dialog alone decides whether the activity
                // finishes.
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * Any stored value under TASKPENDING counts as a pending task. Only an absent key (null)
     * returns false.
     */
    private boolean getPendingTask(){
        String check = sharedPreferences.getString(AppConfig.TASKPENDING,null);
        if(check == null) {
            return false;
        }
        return true;
    }


    /**
     * Fetches the asset record with this user's aid from getasset. The loading dialog is shown in
     * onPreRequest and dismissed on status false, on error, or when the reply lacks a "data"
     * object. On success implementIt dismisses it after the edit dialog appears.
     */
    private void displayEditDialog(){
        loading = new ProgressDialog(this);
        loading.setMessage("Getting information");
        try{
            JSONObject param = new JSONObject();
            param.put("aid",responseData.getString("aid"));
            String url = Splash.cs.getMresponse()+"getasset";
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
                       JSONObject response = new JSONObject(object);
                       JSONObject data = response.getJSONObject("data");
                       // Passes the "data" object, not the whole reply, so implementIt reads the
                       // asset keys directly.
                       implementIt(data);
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
     * Builds a new edit dialog, binds every field, starts an asynchronous Ion load of the
     * attachment image, fills the text fields, and connects all three controls to clickMe.
     */
    private void implementIt(JSONObject data){
        editDialog = new AppCompatDialog(Home.this);
        editDialog.setTitle("Edit My Information");
        editDialog.setContentView(R.layout.edit_contact_layout);
        // Not cancelable, so back presses and outside taps are ignored; only the cancel button, or
        // a successful save, closes it.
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
            // The image URL is the base URL plus assets/asset_attachment/ plus asset_att. A
            // missing asset_att key throws before the load starts, and the catch block leaves the
            // layout's default image.
            Ion.with(this)
                    .load(Splash.cs.getBaseUrl() + "assets/asset_attachment/"+data.getString("asset_att")).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                        @Override
                        public void onCompleted(Exception e, Bitmap result) {
                            // Ion delivers a null bitmap when the load fails, and the no_media
                            // drawable is shown instead.
                            if(result == null){
                                attachment.setImageResource(R.drawable.no_media);
                            } else {
                                attachment.setImageBitmap(result);
                            }
                        }
                    });
        }catch(Exception es){}
        // Fields are filled in order and the first missing key ends the block. For example, with
        // no asset_email key, the email, contact number, radio sign and both identifiers all stay
        // empty.
        try{
            asset_name.setText(data.getString("asset_name"));
            asset_address.setText(data.getString("asset_address"));
            asset_email.setText(data.getString("asset_email"));
            asset_contact_num1.setText(data.getString("asset_contact_num1"));
            asset_radio_sign.setText(data.getString("asset_radio_sign"));
            asset_identifier1.setText(data.getString("asset_identifier1"));
            asset_identifier2.setText(data.getString("asset_identifier2"));
        }catch(Exception es){}
        cancel_but.setOnClickListener(clickMe);
        saveBut.setOnClickListener(clickMe);
        attachment.setOnClickListener(clickMe);
        editDialog.show();
        // loading is dismissed only after the edit dialog is showing, so one of the two is always
        // on screen.
        loading.dismiss();
    }

    /**
     * Checks in order and reports only the first failure: name not empty, email format, contact
     * number not empty. For example, an empty name with a bad email shows only the name error.
     * Address, radio sign and identifiers are not checked.
     */
    private boolean validate(){
        boolean valid = false;
        if(asset_name.getText().toString().isEmpty()){
            error(asset_name,"Asset Name should not be empty!");
        } else if(!isEmailValid(asset_email.getText().toString())){
            error(asset_email,"Email should be in a valid format.");
        } else if(asset_contact_num1.getText().toString().isEmpty()){
            error(asset_contact_num1,"You should provide a valid contact number.");
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * Request code for the image picker; onActivityResult only accepts results carrying this code.
     */
    private int PICK_IMAGE = 291;
    /**
     * Handles the edit dialog's three controls. Cancel dismisses the dialog if it is showing, save
     * runs validate and then editNow, and a tap on the image starts the picker for a result.
     */
    private View.OnClickListener clickMe = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch(v.getId()){
                case R.id.cancel_but:
                    if(editDialog != null && editDialog.isShowing()) {
                        editDialog.dismiss();
                    }
                    break;
                case R.id.saveBut:
                    if(validate()){
                        editNow();
                    }
                    break;
                case R.id.attachment:
                    // The action constant comes from CustomGallery.Action. onActivityResult reads
                    // the chosen file path from the "thepath" extra.
                    Intent i = new Intent(Action.ACTION_PICK);
                    startActivityForResult(i, PICK_IMAGE);
                    break;
            }
        }
    };
    /**
     * Local file path returned by the picker. A non-null value makes editNow use the multipart
     * upload, and a successful save sets it back to null.
     */
    private String all_path = null;
    /**
     * Sends the same eight fields, the seven inputs plus aid, to editasset. With a picked file
     * they go as a multipart upload with the file under "attachment" and a horizontal progress
     * bar. Without one they go as a JSON post. Both success paths dismiss the dialogs and pass the
     * reply to updateMyAsset.
     */
    private void editNow(){
        try{
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Updating my contact information.");
            String url = Splash.cs.getMresponse()+"editasset";
            if(all_path != null) {
                // The bar style and range are set before show(), because ProgressDialog fixes its
                // style once it is displayed.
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
                        // getProgressPercent reports 0–100, which matches the setMax(100) above.
                        // For example, 40% uploaded fills 40 of the 100 steps.
                        progressDialog.setProgress(uploadInfo.getProgressPercent());
                    }

                    @Override
                    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                        // The exception message is appended to the toast text.
                        Toast.makeText(getApplicationContext(), "Unable to process your profile picture due to:" + exception.getMessage() + " Please try again.", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {
                        // Only acts if the edit dialog is still open. It clears all_path, closes
                        // both dialogs, and forwards the server body text.
                        if (editDialog != null && editDialog.isShowing()) {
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
                // The file is added after all the form parameters, then the upload starts. The
                // progress dialog is shown right after startUpload.
                mup.addFileToUpload(all_path, "attachment");
                mup.startUpload();
                progressDialog.show();
            } else {
                // Without a picked file, the same fields go as a JSON body. Here progressDialog is
                // shown by onPreRequest rather than directly.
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
                        // Status false and error both show the same failure toast and close the
                        // progress dialog, leaving the edit dialog open for another try.
                        Toast.makeText(getApplicationContext(),"Edit contact failed Please try again.",Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onError(String object) {
                        Toast.makeText(getApplicationContext(),"Edit contact failed Please try again.",Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }

                    @Override
                    public void onResult(String object) {
                        // Same guard as the upload path. all_path is already null on this branch,
                        // so clearing it again changes nothing.
                        if(editDialog != null && editDialog.isShowing()) {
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
     * Parses the server reply and rebroadcasts its "data" object as a JSON string extra under the
     * "updateassetdata" action, limited to this app's package. A reply that does not parse, or has
     * no "data" object, is only logged and nothing is broadcast.
     */
    private void updateMyAsset(String sdata) {
        try{
            JSONObject data = new JSONObject(sdata);
            Intent i = new Intent("updateassetdata");
            i.putExtra("data", data.getJSONObject("data").toString());
            i.setPackage(getPackageName());
            sendBroadcast(i);
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Shows msg in an alert. Pressing Ok moves focus to the field that failed, so the user lands
     * on the input to fix.
     */
    private void error(final EditText field,String msg){
// Creating And Building the Dialog
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(Home.this);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setNegativeButton("Ok",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog,int which) {
                field.requestFocus();
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    private boolean isEmailValid(String email) {
        return email != null && !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful pick with this request code is handled. A cancelled pick leaves
        // all_path unchanged.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
            // The picker returns a file path in the "thepath" extra, not a content URI.
            all_path = data.getStringExtra("thepath");
            if((attachment != null) && (all_path != null)){
                // The preview decodes the file at full size. decodeFile returns null for a file it
                // cannot decode, which clears the image.
                attachment.setImageBitmap(BitmapFactory.decodeFile(all_path));
            }
        }
    }

    /**
     * The single View parameter matches the signature Android requires for a handler named in a
     * layout's onClick attribute. It opens the incidents section, drawer position 4.
     */
    public void rai(View v) {
        try{
            displayView(4);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
}
