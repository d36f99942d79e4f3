/*
 * Runs the staff home map. When the GoogleApiClient connects, the fragment gets the map and sends
 * the device position to the server. It then fetches bases, staff assets, response centers,
 * waypoints, disasters, ambers and buildings and draws each as a marker. Each marker this class
 * adds carries a JSON snippet holding a type and data; the info-window adapter and the info-window
 * click listener both branch on that type and look up the matching holder in one of the marker
 * lists. Broadcast receivers registered in onViewCreated keep the map current and bring in new
 * missions. A mission starts in displayDialog with an alarm, vibration and a saved pending task,
 * and ends through accept, update, reject or a server cancel.
 */
package ca.solredor.staffapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import ca.solredor.staffapp.LongRunning.LongRunningActionCallback;
import ca.solredor.staffapp.LongRunning.LongRunningActionDispatcher;
import ca.solredor.staffapp.MapsDirectives.DirectionFinder;
import ca.solredor.staffapp.MapsDirectives.DirectionFinderListener;
import ca.solredor.staffapp.MapsDirectives.Route;
import ca.solredor.staffapp.RequestManager.PostRequest;
import ca.solredor.staffapp.RequestManager.PostRequestListener;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.location.places.ui.SupportPlaceAutocompleteFragment;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.koushikdutta.ion.Ion;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback to receive the map, DirectionFinderListener to receive route
 * results for bases, and View.OnClickListener for the fragment's own buttons and for the viewInMap
 * button inside the mission dialog. onClick tells these buttons apart by view id.
 */
public class TheHome extends Fragment implements OnMapReadyCallback, DirectionFinderListener, View.OnClickListener {

    /**
     * Root view of the fragment, stored as the last step of onViewCreated. dismissTheDirection and
     * onDirectionFinderSuccess look up the directions result panel through it, so they need
     * onViewCreated to have finished.
     */
    private View view;
    /**
     * d is replaced by a new dialog on every info-window click, and onDirectionFinderSuccess,
     * getTheBuildingInfo and the mission handlers read it later, so they act on whichever dialog
     * was opened last. assignDialog is the non-cancelable mission dialog built in displayDialog.
     */
    private AppCompatDialog d,assignDialog;
    /**
     * Buttons of acceptRejectPane. They reach AcceptTheTask and CancelTheTask through onClick once
     * viewHelpOnTheMap has made the pane visible.
     */
    private Button paneAccept, paneReject;
    /**
     * hidemecommand serves the visibility command and pdb serves requesting or cancelling
     * assistance. requestEventProgress is shared by every mission request, so each mission method
     * builds a fresh one before it posts, and the callbacks dismiss that one.
     */
    private ProgressDialog hidemecommand, pdb, requestEventProgress;
    /**
     * mMap stays null until onMapReady. radChanged checks for null, while the loaders and
     * receivers that use mMap expect it to be set already.
     */
    protected GoogleMap mMap;
    protected GoogleApiClient mGoogleApiClient;
    /**
     * Written only in onMapReady, from the fused provider or from getMyLastLocation. The follow
     * button recenters on this first fix, not on later location updates.
     */
    private Location location;
    /**
     * Created in onViewCreated on the thread that runs it. addOnMainThread and plotTheEvent post
     * through it, and getTheDisasterAttachement replaces it with a handler of its own.
     */
    private Handler handler;
    /**
     * Set to true by AcceptTheTask. Reset to false by update, reject and server cancel. While
     * true, the help-marker dialog shows the update button.
     */
    private boolean accepted = false;
    /**
     * Copy of the RSENT preference: "1" after a successful assistance request, "0" after a
     * successful cancel. onClick reads the preference again rather than relying on this copy.
     */
    private String rsent = "0";
    //the marker lists are filled from the thread that loads the map too
    private List<PWaypointMarkerProp>pwpLists = new CopyOnWriteArrayList<>();
    private List<AssetsMarkerList> assetsMarkers = new CopyOnWriteArrayList<>();

    /**
     * ScreenSize gives iconSize, the square size that downloaded marker icons are resized to. The
     * help icon uses iconSize plus ten, so with 48 it is 58 pixels.
     */
    private ScreenSize screenSize;
    private int iconSize;

    /**
     * Starts true. The follow button toggles it. When it is true, animateMarker recenters the
     * camera after moving this user's own asset marker.
     */
    private boolean followCamera = true;

    private Language lang;

    /**
     * Autocomplete fragment looked up in AutoCompleteF. Picking a city moves the camera there.
     */
    private SupportPlaceAutocompleteFragment autocompleteFragment;

    /**
     * Profile picture of the person behind the help marker, downloaded in plotTheEvent. Both help
     * windows show it only when it is non-null, and it is cleared together with HelpMarker.
     */
    private Bitmap userPicture = null;

    /**
     * Marker of the current mission's person, created in plotTheEvent. While it is non-null, the
     * requestask receiver ignores incoming missions. Reject, update and server cancel remove it
     * and set it back to null.
     */
    private Marker HelpMarker = null;
    private String TAG = "THEHOME";

    /**
     * Button inside the mission dialog. displayDialog sets this fragment as its listener, and
     * onClick routes its id to viewHelpOnTheMap.
     */
    private Button viewInMap;

    /**
     * LatLng of the fix found in onMapReady. Set whenever that method finds a location.
     */
    private LatLng loc;
    /**
     * Found through the child fragment manager in onViewCreated. initializeMap needs it, so the
     * connection callback has to come after onViewCreated.
     */
    private SupportMapFragment supportMapFragment;

    /**
     * Shown by updateMyLocation's onPreRequest and hidden by each of its outcomes. loadTheMap also
     * hides it right after queuing the map request.
     */
    private ProgressBar mapProgress;

    /**
     * Base markers with their icon and JSON row, looked up by base_ID in findMarker for the base
     * info window, the base dialog and directions.
     */
    private List<MarkerList> theMarkers = new CopyOnWriteArrayList<>();
    /**
     * Response-center markers, looked up by center_id in findRcMarker.
     */
    private List<RcMarkerList> rcMarkerLists = new CopyOnWriteArrayList<>();

    /**
     * Upper-case file extensions that getTheDisasterAttachement treats as images. The extension is
     * upper-cased before the lookup, so "photo.jpg" matches JPG.
     */
    String[] imaging = {"PNG","JPG","JPEG","GIF","BMP"};
    /**
     * Replaced each time it is used: by loadTheMap to parse the map data and by the building
     * branch of addMapEvent to fetch building details.
     */
    private LongRunningActionDispatcher dispatcher;

    /**
     * Hidden until viewHelpOnTheMap shows it. Accept, reject, update and server cancel each hide
     * it again.
     */
    private LinearLayout acceptRejectPane;
    /**
     * Adapters for the amber and disaster attachment lists. A new one is made each time the
     * matching dialog opens, and the fetchers add rows to it.
     */
    private Amber_image_adapter aia;
    private Disaster_image_adapter dia;
    /**
     * Progress bar of whichever disaster or amber dialog was opened last. Reassigned each time one
     * of them opens.
     */
    private ProgressBar pbardDisaster;
    /**
     * Obtained in displayDialog. The mission handlers check it for null before cancelling
     * vibration, because it stays null until the first mission arrives.
     */
    private Vibrator vib;
    /**
     * Fetched lazily by getMyLastLocation the first time it is needed.
     */
    private LocationManager mLocationManager = null;

    /**
     * Runs before onViewCreated. It builds the API client and loads sharedPreferences there,
     * because onViewCreated reads RSENT, TASKPENDING and the stored resource JSON from them.
     */
    @Override
    public void onCreate(Bundle saveInstanceState){
        super.onCreate(saveInstanceState);
        buildGoogleApiClient();

        sharedPreferences = getContext().getSharedPreferences(AppConfig.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Calls the context form of PostRequest.getInstance before any request uses the
        // no-argument form.
        PostRequest.getInstance(getContext());
    }

    /**
     * Shows a mission passed to the launching activity under "requestask". displayDialog sets
     * viewdAlready, so later resumes skip this block until a mission outcome resets the flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!viewdAlready) {
            try {

                // Without that extra there is no text to parse. The resulting exception is caught
                // and no dialog appears.
                requestaskdata = new JSONObject(getActivity().getIntent().getStringExtra("requestask"));
                //the launch's mission is shown once, not again at each resume after it ends
                getActivity().getIntent().removeExtra("requestask");
                displayDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Unregisters the twelve receivers that onViewCreated registers through
     * PemsResponderService.registerInApp. A receiver added there has to be listed here as well.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        getContext().unregisterReceiver(assetupdate);
        getContext().unregisterReceiver(reqassistance);
        getContext().unregisterReceiver(canassistance);
        getContext().unregisterReceiver(updatemylocation);
        getContext().unregisterReceiver(asset_logged);
        getContext().unregisterReceiver(requestask);
        getContext().unregisterReceiver(tangtanga);
        getContext().unregisterReceiver(amber);
        getContext().unregisterReceiver(dnotification);
        getContext().unregisterReceiver(updateassetdata);
        getContext().unregisterReceiver(waypoint);
        getContext().unregisterReceiver(isconnected);
    }
    /**
     * Builds a client with the LocationServices API. Its connection callback starts the map, so
     * nothing is drawn until the connect in onStart succeeds.
     */
    private void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(getContext()) .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            @Override
            public void onConnected(@Nullable Bundle bundle) {
                // The first step after connecting: initializeMap asks for the map, and onMapReady
                // then loads the markers and installs the window adapter.
                initializeMap();
            }

            @Override
            public void onConnectionSuspended(int i) {
                Log.e(TAG, "CONNECTION SUSPENDED");
            }
        })
                .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        Log.e(TAG, "CONNECTION SUSPENDED");
                    }
                })
                .addApi(LocationServices.API)
                .build();
    }
    /**
     * Connects on every start. Because of the fragment lifecycle, onViewCreated has already stored
     * supportMapFragment, which the connection callback reaches through initializeMap.
     */
    @Override
    public void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }
    /**
     * getMapAsync hands the map to this fragment's onMapReady.
     */
    private void initializeMap() {
        supportMapFragment.getMapAsync(this);
    }
    /**
     * Inflates the layout without attaching it to the container. The map, autocomplete and
     * directions panel views all come from this layout.
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.thehome, container,false);
    }
    /**
     * Wires the buttons, reads the saved state (the RSENT flag, the pending task and the stored
     * resource JSON) and registers every broadcast receiver. The map itself is handled later
     * through the client's connection callback.
     */
    @Override
    public void onViewCreated(View v, Bundle saveInstanceState) {
        // Updates sent under "updatemylocation" go to updateMyLocation. The receiver is registered
        // just before PemsResponderService is started.
        PemsResponderService.registerInApp(getContext(), updatemylocation, new IntentFilter("updatemylocation"));
        Intent pps = new Intent(getContext(),PemsResponderService.class);
        getContext().startService(pps);

        // Both request singletons get the context here, before any method calls their no-argument
        // getInstance.
        RequestManagerPost.getInstance(getContext());
        PostRequest.getInstance(getContext());

        supportMapFragment = (SupportMapFragment)
                getChildFragmentManager().findFragmentById(R.id.homeMap);

        mapProgress = (ProgressBar) v.findViewById(R.id.mapProgress);
        followMe = (Button)v.findViewById(R.id.bu1);
        followMe.setOnClickListener(this);

        reqAss = (Button)v.findViewById(R.id.reqAss);
        reqAss.setOnClickListener(this);

        // Loaded before the button label is chosen further down: "1" means an assistance request
        // is open.
        rsent = sharedPreferences.getString(AppConfig.RSENT,"0");
        acceptRejectPane = (LinearLayout)v.findViewById(R.id.acceptRejectPane);
        paneAccept = (Button)v.findViewById(R.id.paneAccept);
        pendingTask = (Button)v.findViewById(R.id.pendingTask);
        hideasset = (Button)v.findViewById(R.id.hideasset);
        hideasset.setOnClickListener(this);
        butgroup = (RadioGroup)v.findViewById(R.id.butgroup);
        butgroup.setOnCheckedChangeListener(radChanged);
        // A stored TASKPENDING mission makes the pendingTask button visible so the mission can be
        // reopened.
        if(getPendingTask()){
            pendingTask.setVisibility(View.VISIBLE);
            pendingTask.setOnClickListener(this);

        }else{
            pendingTask.setVisibility(View.GONE);
        }

        paneReject = (Button)v.findViewById(R.id.paneReject);
        paneAccept.setOnClickListener(this);
        paneReject.setOnClickListener(this);

        handler = new Handler();


        // The label follows RSENT: "1" shows the cancel wording and any other value shows the
        // request wording.
        if (rsent.equals("1")) {
            reqAss.setText("CANCEL REQUEST");
        } else {
            reqAss.setText("REQUEST ASSISTANCE");
        }

        lang = new Language(getContext());


        // res holds this user's asset record. Fields read from it include aid, login_id and
        // asset_rcId, and many requests and marker filters use it. If nothing is stored, the empty
        // catch leaves res null.
        try{
            res = new JSONObject(sharedPreferences.getString(AppConfig.RES_SHARED_PREF,null));
        }catch (Exception e){}

        // followCamera starts true, so the button starts blue. onClick switches only the text
        // color, between blue and gray.
        if(followCamera){
            followMe.setBackgroundResource(R.drawable.buttons);
            followMe.setTextColor(Color.BLUE);
        }

        screenSize = new ScreenSize(getActivity());
        iconSize = screenSize.theSize();

        // Registers every receiver that updates the map or missions. Each one parses a JSON string
        // extra and passes it to one handler method.
        PemsResponderService.registerInApp(getContext(), assetupdate, new IntentFilter("assetupdate"));
        PemsResponderService.registerInApp(getContext(), reqassistance, new IntentFilter("reqassistance"));
        PemsResponderService.registerInApp(getContext(), canassistance, new IntentFilter("canassistance"));
        PemsResponderService.registerInApp(getContext(), asset_logged, new IntentFilter("asset_logged"));
        PemsResponderService.registerInApp(getContext(), requestask, new IntentFilter("requestask"));
        PemsResponderService.registerInApp(getContext(), tangtanga, new IntentFilter("tangtanga"));
        PemsResponderService.registerInApp(getContext(), amber, new IntentFilter("amber"));
        PemsResponderService.registerInApp(getContext(), dnotification, new IntentFilter("dnotification"));
        PemsResponderService.registerInApp(getContext(), updateassetdata, new IntentFilter("updateassetdata"));
        PemsResponderService.registerInApp(getContext(), waypoint, new IntentFilter("waypoint"));
        PemsResponderService.registerInApp(getContext(), isconnected, new IntentFilter("isconnected"));
        // Stored last, so dismissTheDirection and onDirectionFinderSuccess find the panel only
        // once onViewCreated has completed.
        view = v;
    }
    /**
     * True when TASKPENDING holds a mission. displayDialog writes the JSON, and reject, update and
     * server cancel write null, which SharedPreferences treats as removing the key.
     */
    private boolean getPendingTask() {
        return sharedPreferences.getString(AppConfig.TASKPENDING, null) != null;
    }

    /**
     * Entry point once the map exists. It places the camera, reports the position, and loads
     * markers and the window adapter. Nothing after the permission check runs without a location
     * grant.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        // If neither fine nor coarse location is granted, this branch is empty: no markers load
        // and no info-window adapter is set.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        } else {

            mMap.setBuildingsEnabled(true);
            // Tries the fused provider's last fix first. If that is null, getMyLastLocation picks
            // the most accurate last fix among the enabled platform providers.
            location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            if(location == null){
                location = getMyLastLocation();
                if(location != null){
                    loc = new LatLng(location.getLatitude(),location.getLongitude());
                    // Zoom 15 is the level used across this class whenever the view centers on one
                    // point.
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()),15));
                    //send the location to the server
                    try{
                        JSONObject theLocation = new JSONObject();
                        theLocation.put("lat",location.getLatitude());
                        theLocation.put("lng",location.getLongitude());
                        // updateMyLocation reads lat and lng back with getString, which in
                        // org.json gives the decimal text of these doubles.
                        updateMyLocation(theLocation);
                    }catch (Exception e){}
                }

            }else{
                // Same steps as the fallback branch, using the fused provider's fix.
                loc = new LatLng(location.getLatitude(),location.getLongitude());
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(),location.getLongitude()),15));
                //send the location to the server
                try{
                    JSONObject theLocation = new JSONObject();
                    theLocation.put("lat",location.getLatitude());
                    theLocation.put("lng",location.getLongitude());
                    updateMyLocation(theLocation);
                }catch (Exception e){}
            }

            // Order: search box, then the markers, then customInfoWindow. customInfoWindow also
            // calls addMapEvent, so the window adapter and the click listener are installed
            // together.
            AutoCompleteF();
            loadTheMap();
            customInfoWindow();
        }
    }

    /**
     * Scratch options object that the loaders reassign just before each marker is added.
     */
    private MarkerOptions newMarker;

    /**
     * Limits autocomplete to cities and animates the camera to the chosen place at zoom 15. An
     * error only shows a toast.
     */
    private void AutoCompleteF() {
        autocompleteFragment = (SupportPlaceAutocompleteFragment)
                getChildFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);

        AutocompleteFilter typeFilter = new AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES)
                .build();
        autocompleteFragment.setFilter(typeFilter);
        autocompleteFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(Place place) {

                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(),15));
            }

            @Override
            public void onError(Status status) {
                Toast.makeText(getContext(),"ERROR",Toast.LENGTH_LONG).show();
            }

        });
    }

    /**
     * Posts to the map endpoint with this user's aid and login_id. When status is true, a
     * long-running action parses the reply into markers for other staff's waypoints, this user's
     * waypoints, bases, assets and response centers, then starts the disaster, amber and building
     * loads.
     */
    private void loadTheMap() {
        String url = Splash.cs.gethostmapi() + "/getmap";
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                try {
                    final JSONObject obj = new JSONObject(response);
                    // A false status, or a reply that is not JSON, ends here with no markers and
                    // only a log line.
                    if (obj.getBoolean("status")) {

                        // The finish callback ignores both the result and any error.
                        dispatcher = new LongRunningActionDispatcher(
                                getContext(), new LongRunningActionCallback() {
                            @Override
                            public void onLongRunningActionFinished(String result, Exception error) {

                            }
                        });

                        // The Ion downloads wait with get(), and each marker goes through
                        // addMarker, which waits until the main thread has added it.
                        dispatcher.startLongRunningAction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {

                                // mapData, da and rc are read outside any try, so if one is
                                // missing the callable throws before the first marker. owp and wp
                                // each sit in their own try and may be absent.
                                JSONArray mapData = obj.getJSONArray("mapData");
                                JSONArray da = obj.getJSONArray("da");
                                JSONArray rc = obj.getJSONArray("rc");
                                //other staff's waypoints
                                try{

                                    // Other staff's waypoints become "owp" markers held in
                                    // pwpLists. Only rows whose asset_rcId equals this user's are
                                    // drawn.
                                    JSONArray pwp = obj.getJSONArray("owp");
                                    // A single windowType object is reused for the whole loop. The
                                    // snippet is fixed by toString when each marker's options are
                                    // built, so overwriting "data" on the next row does not change
                                    // markers already added.
                                    JSONObject windowType = new JSONObject();
                                    windowType.put("type", "owp");
                                    for(int x =0;x<pwp.length();x++){
                                        try {
                                            windowType.put("data",pwp.getJSONObject(x).getString("wid"));
                                            // Compares asset_rcId as ints here, while the asset
                                            // loop below compares the same key as strings.
                                            if (pwp.getJSONObject(x).getInt("asset_rcId") == res.getInt("asset_rcId")) {
                                                // Picks the waypoint icon from wcolor, ignoring
                                                // case. It defaults to red, and the later matching
                                                // test wins, so "blue" gives the blue marker and an
                                                // unlisted color such as "Green" keeps red.
                                                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.red_waymarker);
                                                if(pwp.getJSONObject(x).getString("wcolor").equalsIgnoreCase("Black")){
                                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.black_waymarker);
                                                }
                                                if(pwp.getJSONObject(x).getString("wcolor").equalsIgnoreCase("Blue")){
                                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.blue_waymarker);
                                                }
                                                if(pwp.getJSONObject(x).getString("wcolor").equalsIgnoreCase("Gray")){
                                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.gray_waymarker);
                                                }
                                                if(pwp.getJSONObject(x).getString("wcolor").equalsIgnoreCase("Red")){
                                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.red_waymarker);
                                                }
                                                if(pwp.getJSONObject(x).getString("wcolor").equalsIgnoreCase("Yellow")){
                                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.yello_waymarker);
                                                }

                                                newMarker = new MarkerOptions()
                                                        .position(new LatLng(pwp.getJSONObject(x).getDouble("lat"), pwp.getJSONObject(x).getDouble("lng")))
                                                        .icon(icon).snippet(windowType.toString());
                                                Marker m = addMarker(mMap, newMarker);
                                                // The holder keeps the row, the marker, the wid and
                                                // the login_id. findWayPoint, processwaypoint and
                                                // PRemovewpinwplist search by wid.
                                                PWaypointMarkerProp pwml = new PWaypointMarkerProp(pwp.getJSONObject(x), m,pwp.getJSONObject(x).getString("wid"),pwp.getJSONObject(x).getString("login_id"));
                                                pwpLists.add(pwml);
                                            }

                                        }catch (Exception ex){
                                            ex.printStackTrace();
                                        }
                                    }

                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                //wp
                                try{
                                    // This user's waypoints, chosen by the same rc filter and
                                    // color rules but tagged "mwp" and stored in wpLists, which
                                    // findMyWayPoint searches.
                                    JSONArray wp = obj.getJSONArray("wp");
                                    JSONObject windowType = new JSONObject();
                                    windowType.put("type", "mwp");
                                    for(int x =0;x<wp.length();x++){
                                        try {
                                            windowType.put("data",wp.getJSONObject(x).getString("wid"));
                                            if (wp.getJSONObject(x).getInt("asset_rcId") == res.getInt("asset_rcId")) {
                                                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.red_waymarker);
                                                if(wp.getJSONObject(x).getString("wcolor").equalsIgnoreCase("Black")){
                                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.black_waymarker);
                                                }
                                                if(wp.getJSONObject(x).getString("wcolor").equalsIgnoreCase("Blue")){
                                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.blue_waymarker);
                                                }
                                                if(wp.getJSONObject(x).getString("wcolor").equalsIgnoreCase("Gray")){
                                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.gray_waymarker);
                                                }
                                                if(wp.getJSONObject(x).getString("wcolor").equalsIgnoreCase("Red")){
                                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.red_waymarker);
                                                }
                                                if(wp.getJSONObject(x).getString("wcolor").equalsIgnoreCase("Yellow")){
                                                    icon = BitmapDescriptorFactory.fromResource(R.drawable.yello_waymarker);
                                                }

                                                newMarker = new MarkerOptions()
                                                        .position(new LatLng(wp.getJSONObject(x).getDouble("lat"), wp.getJSONObject(x).getDouble("lng")))
                                                        .icon(icon).snippet(windowType.toString());
                                                Marker  m = addMarker(mMap, newMarker);
                                                WaypointMarkerProp wml = new WaypointMarkerProp(wp.getJSONObject(x), m,wp.getJSONObject(x).getString("wid"),wp.getJSONObject(x).getString("login_id"));
                                                wpLists.add(wml);
                                            }

                                        }catch (Exception ex){
                                            ex.printStackTrace();
                                        }
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }

                                // Bases, tagged "w", with base_ID as data. Each icon is downloaded
                                // and resized to iconSize.
                                try{
                                    JSONObject windowType = new JSONObject();
                                    windowType.put("type", "w");
                                    for (int x = 0; x < mapData.length(); x++) {

                                        Bitmap bmImg = null;
                                        try {
                                            // A failed download leaves bmImg null, and the marker
                                            // is still built with it inside the next try.
                                            bmImg = Ion.with(getContext()).load(Splash.cs.imagehost() + mapData.getJSONObject(x).getString("base_cat_icon")).withBitmap().resize(iconSize, iconSize).asBitmap().get();
                                        }catch (Exception e){}
                                        try {
                                            windowType.put("data",mapData.getJSONObject(x).getString("base_ID"));
                                            newMarker = new MarkerOptions()
                                                    .position(new LatLng(mapData.getJSONObject(x).getDouble("base_lat"), mapData.getJSONObject(x).getDouble("base_lang")))
                                                    .icon(BitmapDescriptorFactory.fromBitmap(bmImg))
                                                    .snippet(windowType.toString());
                                            Marker m = addMarker(mMap, newMarker);
                                            // MarkerList keeps the bitmap and the full row so the
                                            // info window and dialog can show them without another
                                            // request.
                                            MarkerList ml = new MarkerList(m, mapData.getJSONObject(x).getInt("base_ID"), bmImg, mapData.getJSONObject(x));
                                            theMarkers.add(ml);
                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                                // Staff assets, tagged "assets" with aid as data. Only rows whose
                                // asset_rcId string equals this user's are kept.
                                try{
                                    JSONObject windowType = new JSONObject();
                                    windowType.put("type", "assets");
                                    for (int x = 0; x < da.length(); x++) {
                                        try {
                                            if (da.getJSONObject(x).getString("asset_rcId").equals(res.getString("asset_rcId"))) {

                                                // Assets of category 6 are left out entirely. A
                                                // non-numeric asset_cat throws inside the row's try
                                                // and that row is skipped.
                                                if (Integer.parseInt(da.getJSONObject(x).getString("asset_cat")) != 6) {

                                                    Bitmap bmImg = null;
                                                    try {
                                                        bmImg = Ion.with(getContext()).load(Splash.cs.imagehostAssets() + da.getJSONObject(x).getString("asset_cat_icon")).withBitmap().resize(iconSize, iconSize).asBitmap().get();
                                                    } catch (Exception e) {
                                                    }
                                                    windowType.put("data",da.getJSONObject(x).getString("aid"));
                                                    Marker m = null;
                                                    // A marker is created only when the asset has a
                                                    // non-empty asset_fcm_token and isconnected is "1".
                                                    // Otherwise the holder is stored with a null marker,
                                                    // which LoginUpdateAsset later creates on a login
                                                    // broadcast.
                                                    if((!da.getJSONObject(x).getString("asset_fcm_token").isEmpty()) && (da.getJSONObject(x).getString("isconnected").equals("1"))){
                                                        newMarker = new MarkerOptions()
                                                                .position(new LatLng(da.getJSONObject(x).getDouble("asset_lat"), da.getJSONObject(x).getDouble("asset_lang")))
                                                                .icon(BitmapDescriptorFactory.fromBitmap(bmImg))
                                                                .snippet(windowType.toString());
                                                        m = addMarker(mMap, newMarker);
                                                    }

                                                    // Stored whether or not a marker was made, so the
                                                    // receivers can still find the asset by aid.
                                                    AssetsMarkerList aml = new AssetsMarkerList(m,da.getJSONObject(x).getInt("aid"),bmImg,da.getJSONObject(x));
                                                    assetsMarkers.add(aml);
                                                }
                                            }

                                        }catch (Exception e){
                                        }
                                    }
                                }catch(Exception e){
                                    Log.e(TAG,"ERROR:"+e.getMessage());
                                }
                                //response centers
                                try{
                                    // Response centers, tagged "rc" with center_id as data. The
                                    // same icon address is requested for each row.
                                    JSONObject windowType = new JSONObject();
                                    windowType.put("type", "rc");
                                    for (int x = 0; x < rc.length(); x++) {
                                        Bitmap bmImg = null;
                                        try {
                                            bmImg = Ion.with(getContext()).load(Splash.cs.imagehostRc()).withBitmap().resize(iconSize, iconSize).asBitmap().get();
                                        }catch (Exception e){}
                                        try {
                                            windowType.put("data",rc.getJSONObject(x).getString("center_id"));
                                            newMarker = new MarkerOptions()
                                                    .position(new LatLng(rc.getJSONObject(x).getDouble("center_lat"), rc.getJSONObject(x).getDouble("center_lang")))
                                                    .icon(BitmapDescriptorFactory.fromBitmap(bmImg))
                                                    .snippet(windowType.toString());
                                            Marker m = addMarker(mMap, newMarker);
                                            // The holder is keyed by center_id for findRcMarker.
                                            RcMarkerList rml = new RcMarkerList(m, rc.getJSONObject(x).getInt("center_id"), bmImg, rc.getJSONObject(x));
                                            rcMarkerLists.add(rml);

                                        } catch (Exception e) {}
                                    }
                                }catch(Exception e){
                                    Log.e(TAG,"ERROR:"+e.getMessage());
                                }
                                //load warnings and amber
                                getTheWarningAndAmber();
                                //load buildings
                                getBuildings();
                                return null;
                            }
                        },"Please wait","Please wait while we are preparing your map.");
                    }
                } catch (Exception e) {

                    Log.e(TAG,"JSON RESPONSE ERROR: "+e.getMessage());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(isAdded()){ // a fragment the user has left has no context to show it on
                    Toast.makeText(getContext(),"Unable to load the map. Please try again later.",Toast.LENGTH_LONG).show();
                }
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Sends fixed "nothing" values for username and user_id, and aid and login_id from
                // res. If res is null or lacks a key, the catch leaves only the entries put before
                // the failure.
                Map<String, String> params = new HashMap<>();
                try {
                    params.put("username", "nothing");
                    params.put("user_id", "nothing");
                    params.put("aid", res.getString("aid"));
                    params.put("login_id", res.getString("login_id"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return params;
            }
        };

        // Volley sends the request asynchronously, and the listeners above handle the reply.
        PostRequest.getInstance().requestQueue.add(stringRequest);
        // Hides the progress bar once the request is queued, before any reply arrives.
        mapProgress.setVisibility(View.GONE);
    }
    /**
     * Adds the marker on the main thread, the only one the map takes it from, and waits for it; the
     * map loads here and in WayPoints run in the background.
     */
    static Marker addMarker(final GoogleMap map, final MarkerOptions options) throws Exception {
        // Must be called from a thread other than the main thread. On the main thread, get() would
        // wait for a task queued behind the current message. An exception thrown by map.addMarker
        // comes back from get() wrapped in an ExecutionException.
        FutureTask<Marker> add = new FutureTask<Marker>(new Callable<Marker>() {
            @Override
            public Marker call() throws Exception {
                return map.addMarker(options);
            }
        });
        // The posted task runs when the main looper reaches it.
        new Handler(Looper.getMainLooper()).post(add);
        return add.get();
    }
    /**
     * Linear search of pwpLists by wid. Returns the first match, or null when no other staff's
     * waypoint has that wid.
     */
    private PWaypointMarkerProp findWayPoint(String wid) {

        PWaypointMarkerProp pwp = null;
        for(PWaypointMarkerProp pwps: pwpLists){
            if(pwps.wid.equals(wid)){
               pwp = pwps;
                break;
            }
        }
        return pwp;
    }
    /**
     * Matches by wid, removes that marker from the map and then drops the holder from pwpLists.
     * Used when a waypoint of another asset is removed or stops being broadcast.
     */
    private void PRemovewpinwplist(String wid){

        for(int x =0;x<pwpLists.size();x++){
            if(pwpLists.get(x).wid.equals(wid)){
                pwpLists.get(x).theMarker.remove();
                pwpLists.remove(x);
            }
        }
    }

    /**
     * Handles the fragment buttons and the mission dialog's viewInMap button by id.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.reqAss:
                // RSENT is read again at click time because requestAssistance and requestCancel
                // update the preference after the label was first set.
                rsent = sharedPreferences.getString(AppConfig.RSENT, "0");
                if (rsent.equals("1")) {
                    requestCancel();
                } else {
                    requestAssistance();
                }
                break;
            case R.id.bu1:
                // Flips followCamera and recolors the button. Both branches animate to location
                // when it is set; that is the fix from onMapReady.
                if (followCamera) {
                    followCamera = false;

                    followMe.setBackgroundResource(R.drawable.buttons);
                    followMe.setTextColor(Color.GRAY);
                    Toast.makeText(getContext(), "Set center disabled", Toast.LENGTH_LONG).show();
                    if (location != null) {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
                    }

                } else {
                    followCamera = true;
                    followMe.setBackgroundResource(R.drawable.buttons);
                    followMe.setTextColor(Color.BLUE);
                    Toast.makeText(getContext(), "Set center Enabled, you will always appear in the center of the map.", Toast.LENGTH_LONG).show();
                    if (location != null) {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(location.getLatitude(), location.getLongitude()), 15));
                    }
                }

                break;
            case R.id.paneAccept:
                AcceptTheTask();
                break;
            // Reached from the button inside the mission dialog that displayDialog wires to this
            // fragment.
            case R.id.viewInMap:
                //request data
                viewHelpOnTheMap();
                break;
            case R.id.paneReject:


                CancelTheTask();
                break;
            // Sends the visibility command; the button label shows the current state and the
            // command flips it.
            case R.id.hideasset:
                HideOrShowMe();
                break;
            case R.id.pendingTask:
                // Broadcasts the stored mission JSON under "servicerequestask" so the mission can
                // be raised again.
                String taskrequest = sharedPreferences.getString(AppConfig.TASKPENDING, null);
                Intent rt = new Intent("servicerequestask");
                rt.putExtra("servicerequestask", taskrequest);
                getContext().sendBroadcast(rt);
                break;
        }
    }
    /**
     * Posts aid and a TRUE or FALSE command to the asset command endpoint. On success the button
     * label is flipped, so the label reflects the state the server accepted.
     */
    private void HideOrShowMe() {
        try{
            hidemecommand = new ProgressDialog(getContext());
            hidemecommand.setMessage("Processing..");
            JSONObject para = new JSONObject();
            String s = null;
            // Trace: label "VISIBLE" gives command "TRUE", and on success the label becomes
            // "HIDDEN". A later click on "HIDDEN" sends "FALSE" and sets "VISIBLE" again.
            if(hideasset.getText().toString().equalsIgnoreCase("visible")){
                s = "TRUE";
            }else{
                s = "FALSE";
            }

            para.put("aid",res.getString("aid"));
            para.put("command",s);
            String url = Splash.cs.getMresponse()+"assetcommand";
            // Copied into a final local so the callback can see which command was sent.
            final String command = s;
            PostRequest.getInstance().Post(para, url, new PostRequestListener<String>() {
                        @Override
                        public void onStatusFalse() {
                            Toast.makeText(getContext(),"Request failed! please try again later.", Toast.LENGTH_SHORT).show();
                            hidemecommand.dismiss();
                        }

                        @Override
                        public void onError(String object) {
                            Toast.makeText(getContext(),"Request failed! please try again later.", Toast.LENGTH_SHORT).show();
                            hidemecommand.dismiss();
                        }

                        @Override
                        public void onResult(String object) {
                            if(command.equals("TRUE")){
                                hideasset.setText("HIDDEN");
                            }else{
                                hideasset.setText("VISIBLE");
                            }
                            hidemecommand.dismiss();
                        }

                        @Override
                        public void onPreRequest() {
                            hidemecommand.show();
                        }
                    });



        }catch(Exception e){}
    }
    /**
     * Posts task_id, asset_id and event_id from requestaskdata. On a successful reply, stores
     * time_accepted, hides the pane and the mission dialogs, stops the alarm and vibration, and
     * sets accepted.
     */
    private void AcceptTheTask() {
        //submit to server for some updates
        try{
            requestEventProgress = new ProgressDialog(getContext());
            requestEventProgress.setMessage("Accepting the task.. ");
            JSONObject para = new JSONObject();
            // requestaskdata must hold the mission; when it is null the exception lands in the
            // empty catch and nothing is sent.
            para.put("task_id", requestaskdata.getString("task_id"));
            para.put("asset_id", requestaskdata.getString("asset_id"));
            para.put("event_id", requestaskdata.getString("event_id"));
            String url = Splash.cs.getMresponse() + "accepttask";

            PostRequest.getInstance().Post(para, url, new PostRequestListener<String>() {
                        @Override
                        public void onStatusFalse() {
                            if (requestEventProgress != null && requestEventProgress.isShowing()) {
                                requestEventProgress.dismiss();
                            }
                        }

                        @Override
                        public void onError(String object) {
                            if (requestEventProgress != null && requestEventProgress.isShowing()) {
                                requestEventProgress.dismiss();
                            }
                        }

                        @Override
                        public void onResult(String object) {
                            try{
                                JSONObject respons = new JSONObject(object);
                                // updateTheTask sends this time_accepted back later, so acceptance
                                // has to happen before an update.
                                requestaskdata.put("time_accepted",respons.getJSONObject("data").getString("time_accepted"));
                                //close from this fragment
                                if (acceptRejectPane.getVisibility() == View.VISIBLE) {
                                    acceptRejectPane.setVisibility(View.GONE);
                                }
                                if (assignDialog != null && assignDialog.isShowing()) {
                                    assignDialog.dismiss();
                                }

                                //stop the alarm sound
                                if (thePlayer.isPlaying()) {
                                    thePlayer.stop();
                                }

                                //off vibration
                                if (vib != null && vib.hasVibrator()) {
                                    vib.cancel();
                                }

                                //dismiss
                                if (d != null && d.isShowing()) {
                                    d.dismiss();
                                }
                                if (requestEventProgress != null && requestEventProgress.isShowing()) {
                                    requestEventProgress.dismiss();
                                }
                                // TASKPENDING is left in place here. Only reject, update and
                                // server cancel clear it.
                                accepted = true;
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPreRequest() {
                            //show ProgressDialog
                            requestEventProgress.show();
                        }
                    });
        }catch(Exception e){}

    }
    /**
     * Shows the accept and reject pane. The event is fetched and plotted only when assignDialog is
     * on screen, which holds when this runs from the dialog's own viewInMap button.
     */
    private void viewHelpOnTheMap() {
        if (requestaskdata != null) {
            if (acceptRejectPane != null) {
                acceptRejectPane.setVisibility(View.VISIBLE);
                // Dismisses the mission dialog first, then fetches the event.
                if (assignDialog != null && assignDialog.isShowing()) {
                    assignDialog.dismiss();
                    requestTheRequest();
                }
            }
        }
    }
    /**
     * Posts eventID and taskID to the event endpoint and hands the reply's "event" object to
     * plotTheEvent. The progress dialog is dismissed whether or not plotting succeeds.
     */
    private void requestTheRequest() {
        try{
            requestEventProgress = new ProgressDialog(getContext());
            requestEventProgress.setMessage("Verifying Request..");
            JSONObject params = new JSONObject();
            params.put("eventID", requestaskdata.getString("event_id"));
            params.put("taskID", requestaskdata.getString("task_id"));
            PostRequest.getInstance().Post(params, Splash.cs.getMresponse() + "getevent",
                    new PostRequestListener<String>() {
                @Override
                public void onStatusFalse() {
                    requestEventProgress.dismiss();
                }

                @Override
                public void onError(String object) {
                    requestEventProgress.dismiss();
                }

                @Override
                public void onResult(String object) {

                    try {
                        JSONObject event = new JSONObject(object);
                        plotTheEvent(event.getJSONObject("event"));
                    } catch (Exception e) {
                    }
                    requestEventProgress.dismiss();
                }

                @Override
                public void onPreRequest() {
                    requestEventProgress.show();
                }
            });
        }catch(Exception e){}
    }
    /**
     * Current mission. It is set by onResume or the requestask receiver, gains time_accepted in
     * AcceptTheTask and user_id in plotTheEvent, and updateTheTask sends both back.
     */
    private JSONObject requestaskdata = null;
    private JSONObject res;
    /**
     * Set by displayDialog and reset by reject, update and server cancel. onResume shows a
     * launch-intent mission only while it is false.
     */
    private boolean viewdAlready = false;
    private AudioManager audioManager;
    /**
     * Alarm player. displayDialog releases the previous one before creating a new one, and the
     * mission outcomes stop it.
     */
    private MediaPlayer thePlayer;

    /**
     * Posts the typed reason with asset_id, task_id and event_id to the reject endpoint. On
     * success, clears every trace of the mission: the pending preference, viewdAlready, the pane,
     * dialogs, alarm, vibration, help marker, pendingTask button and accepted.
     */
    private void submitTheReasonAndCancelTheTask(String rason) {
        try {
            requestEventProgress = new ProgressDialog(getContext());
            requestEventProgress.setMessage("Cancelling your assignment.");
            final JSONObject param = new JSONObject();
            param.put("reason",rason);
            param.put("asset_id",requestaskdata.getString("asset_id"));
            param.put("task_id",requestaskdata.getString("task_id"));
            param.put("event_id",requestaskdata.getString("event_id"));
            String url = Splash.cs.getMresponse() + "rejecttask";
            PostRequest.getInstance().Post(param, url,
                    new PostRequestListener<String>() {
                        @Override
                        public void onStatusFalse() {
                            requestEventProgress.dismiss();
                        }

                        @Override
                        public void onError(String object) {
                            requestEventProgress.dismiss();
                        }

                        @Override
                        public void onResult(String object) {
                            //get result to confirm and make necessary component to close
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // Writing null removes TASKPENDING, so getPendingTask is false and the
                            // pendingTask button stays hidden on the next onViewCreated.
                            editor.putString(AppConfig.TASKPENDING, null);
                            editor.commit();

                            // Lets a new mission from the launch intent show again on the next
                            // resume.
                            viewdAlready = false;
                            //close from this fragment
                            if (acceptRejectPane.getVisibility() == View.VISIBLE) {
                                acceptRejectPane.setVisibility(View.GONE);
                            }
                            if (assignDialog != null && assignDialog.isShowing()) {
                                assignDialog.dismiss();
                            }

                            //stop the alarm sound
                            if (thePlayer.isPlaying()) {
                                thePlayer.stop();
                            }

                            //off vibration
                            if (vib != null && vib.hasVibrator()) {
                                vib.cancel();
                            }
                            //remove marker
                            if (HelpMarker != null) {
                                HelpMarker.remove();
                                HelpMarker = null;
                                userPicture = null;
                            }

                            //dismiss
                            if (d != null && d.isShowing()) {
                                d.dismiss();
                            }
                            if (requestEventProgress != null && requestEventProgress.isShowing()) {
                                requestEventProgress.dismiss();
                            }

                            // pendingTask is checked for null before it is hidden.
                            if (pendingTask != null) {
                                if (pendingTask.getVisibility() == View.VISIBLE) {
                                    pendingTask.setVisibility(View.GONE);
                                }
                            }
                            accepted = false;



                        }

                        @Override
                        public void onPreRequest() {
                            //show ProgressDialog
                            requestEventProgress.show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Asks for a reason in an alert dialog with an EditText. Only a non-empty reason reaches
     * submitTheReasonAndCancelTheTask.
     */
    private void CancelTheTask() {
        //ask for a reason before rejecting
        try{
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
            alertDialog.setTitle("Do you want to reject the task?");
            alertDialog.setMessage("Please enter your reason.");

            final EditText reason = new EditText(getContext());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            reason.setLayoutParams(lp);
            alertDialog.setView(reason);

            alertDialog.setPositiveButton("YES",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String theReason = reason.getText().toString();
                            // On an empty reason only a toast appears. The alert closes as its
                            // buttons do by default, so the user has to press reject again.
                            if(theReason.isEmpty()){
                                Toast.makeText(getContext(),"You should indicate your reason why you were unable to do the Mission.",Toast.LENGTH_LONG).show();
                            }else{

                                submitTheReasonAndCancelTheTask(theReason);

                            }

                        }
                    });

            alertDialog.setNegativeButton("NO",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });


            alertDialog.show();
        }catch(Exception e){}
    }
    /**
     * Builds the help marker for the mission's event. It downloads the help icon and the person's
     * profile picture, puts the whole event JSON into the snippet so both help windows can read
     * it, centers on the marker, silences the alarm and copies user_id into requestaskdata for
     * updateTheTask.
     */
    private void plotTheEvent(final JSONObject event) throws Exception{

        Thread myThread;
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try{

                            // The help icon is resized to iconSize plus ten, so it stands out from
                            // the other markers.
                            Bitmap bmImg = Ion.with(getContext()).load(Splash.cs.request_help_img()+"ic_help_me_progress.png").withBitmap().resize(iconSize+10, iconSize+10).asBitmap().get();
                            JSONObject windowType = new JSONObject();
                            //getProfile Picture
                            userPicture = Ion.with(getContext()).load(Splash.cs.profile_picture()+"/"+event.getString("user_id")+"/"+event.getString("picture")).withBitmap().asBitmap().get();

                            windowType.put("type", "help");
                            // The whole event travels in the snippet. The "help" branches parse it
                            // back for name, address, phone, email and medical fields.
                            windowType.put("data",event.toString());

                            newMarker = new MarkerOptions()
                                    .position(new LatLng(event.getDouble("lat"), event.getDouble("lng")))
                                    .icon(BitmapDescriptorFactory.fromBitmap(bmImg))
                                    .snippet(windowType.toString());
                            //plot to map
                            HelpMarker = mMap.addMarker(newMarker);

                            //center to that person
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(HelpMarker.getPosition(), 15));
                            //we must stop playing the sound and vibration
                            if (thePlayer != null && thePlayer.isPlaying()) {
                                thePlayer.stop();
                            }
                            if (vib != null && vib.hasVibrator()) {
                                vib.cancel();
                            }
                            // updateTheTask reads user_id from requestaskdata, so it depends on
                            // this step.
                            if(requestaskdata!=null){
                                requestaskdata.put("user_id",event.getString("user_id"));
                            }


                        }catch(Exception e){}

                    }
                });
            }
        };
        myThread = new Thread(myRunnable);
        myThread.start();

    }
    /**
     * Installs an adapter that builds the contents of an info window from the marker's snippet
     * type, then installs the click listener through addMapEvent.
     */
    private void customInfoWindow() {
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null keeps the default window frame, so getInfoContents supplies only
                // the inner view.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View v = null;
                try {
                    // Each snippet is the JSON written when its marker was built: a type plus data
                    // that is either an id or a full JSON row.
                    JSONObject params = new JSONObject(marker.getSnippet());
                    if (params.getString("type").equals("w")) {
                        v = getActivity().getLayoutInflater().inflate(R.layout.base_infowindow, null);
                        // "w" markers carry base_ID as text. It is parsed to int and looked up in
                        // theMarkers.
                        MarkerList list = findMarker(Integer.parseInt(params.getString("data")));
                        JSONObject data = list.getbData();
                        TextView b_name = (TextView) v.findViewById(R.id.b_name);
                        b_name.setText("BASE NAME:" + data.getString("base_name"));
                        ImageView b_icon = (ImageView) v.findViewById(R.id.b_icon);
                        b_icon.setImageBitmap(list.getTheBitmap());
                        TextView pnum = (TextView) v.findViewById(R.id.pnum);
                        pnum.setText("CONTACT #:" + data.getString("base_contact_num1"));
                        TextView cat = (TextView) v.findViewById(R.id.cat);
                        cat.setText("CATEGORY:" + data.getString("base_cat_desc"));

                    }
                    if (params.getString("type").equals("assets")) {
                        v = getActivity().getLayoutInflater().inflate(R.layout.assets_info_window, null);
                        // "assets" markers carry aid. The holder's data can later be replaced by
                        // updateAssetInformation, so the window shows the latest profile.
                        AssetsMarkerList aml = findAssetMarker(Integer.parseInt(params.getString("data")));
                        JSONObject data = aml.getaData();
                        TextView a_name = (TextView) v.findViewById(R.id.a_name);
                        a_name.setText("ASSET NAME:" + data.getString("asset_name"));
                        ImageView a_icon = (ImageView) v.findViewById(R.id.a_icon);

                        a_icon.setImageBitmap(aml.getTheBitmap());

                        TextView a_address = (TextView) v.findViewById(R.id.a_address);
                        a_address.setText("Address:" + data.getString("asset_address"));
                    }
                    if (params.getString("type").equals("rc")) {
                        v = getActivity().getLayoutInflater().inflate(R.layout.rc_info_window, null);
                        // "rc" markers carry center_id, looked up in rcMarkerLists.
                        RcMarkerList rml = findRcMarker(Integer.parseInt(params.getString("data")));
                        JSONObject data = rml.getrData();
                        TextView r_name = (TextView) v.findViewById(R.id.r_name);
                        r_name.setText("Name:" + data.getString("center_name"));
                        ImageView r_icon = (ImageView) v.findViewById(R.id.r_icon);
                        r_icon.setImageBitmap(rml.getTheBitmap());
                        TextView r_address = (TextView) v.findViewById(R.id.r_address);
                        r_address.setText("Address:" + data.getString("center_address"));
                    }
                    //help
                    if (params.getString("type").equals("help")) {
                        v = getActivity().getLayoutInflater().inflate(R.layout.help_me_layout, null);
                        // "help" data is the event JSON as a string. It is parsed once more to
                        // read the person's fields.
                        JSONObject data = new JSONObject(params.toString());
                        JSONObject userdata = new JSONObject(data.getString("data"));
                        TextView user_name = (TextView) v.findViewById(R.id.user_name);
                        TextView user_address = (TextView) v.findViewById(R.id.user_address);
                        ImageView user_pic = (ImageView) v.findViewById(R.id.user_pic);
                        if(userPicture!=null){
                            user_pic.setImageBitmap(userPicture);
                        }
                        // Name is first, middle and last name, separated by single spaces.
                        user_name.setText("Name: " + userdata.getString("fname") + " " + userdata.getString("mname") + " " + userdata.getString("lname"));

                        user_address.setText("Home Address: " + userdata.getString("home_address"));

                    }
                    if(params.getString("type").equals("d")){
                        // For "d" and "amber" markers the snippet data is the full row as a
                        // string, so no list lookup is needed.
                        String disasterData = params.getString("data");
                        JSONObject obj = new JSONObject(disasterData);

                        v = getActivity().getLayoutInflater().inflate(R.layout.disaster_infowindow, null);
                        TextView dName = (TextView)v.findViewById(R.id.dName);
                        TextView dAddress = (TextView)v.findViewById(R.id.dAddress);
                        TextView dDesc = (TextView)v.findViewById(R.id.dDesc);

                        dName.setText(obj.getString("disaster_name"));
                        dAddress.setText(obj.getString("disaster_address"));
                        dDesc.setText(obj.getString("disaster_desc"));

                    }
                    if(params.getString("type").equals("amber")){
                        String disasterData = params.getString("data");
                        JSONObject obj = new JSONObject(disasterData);

                        v = getActivity().getLayoutInflater().inflate(R.layout.amber_infowindow, null);
                        TextView aName = (TextView)v.findViewById(R.id.aName);
                        TextView aAddress = (TextView)v.findViewById(R.id.aAddress);
                        TextView aDesc = (TextView)v.findViewById(R.id.aDesc);

                        aName.setText(obj.getString("amber_name"));
                        aAddress.setText(obj.getString("amber_address"));
                        aDesc.setText(obj.getString("amber_desc"));
                    }
                    if(params.getString("type").equals("building")){
                        String builingData = params.getString("data");
                        JSONObject obj = new JSONObject(builingData);

                        v = getActivity().getLayoutInflater().inflate(R.layout.building_layout, null);
                        TextView bName = (TextView)v.findViewById(R.id.bName);
                        TextView bAddress = (TextView)v.findViewById(R.id.bAddress);
                        TextView bDesc = (TextView)v.findViewById(R.id.bDesc);
                        bName.setText(obj.getString("bldg_name"));
                        bAddress.setText("Address: "+obj.getString("bldg_address"));
                        // The type line comes from the row's bCode.
                        bDesc.setText("Type: "+obj.getString("bCode"));
                    }
                    if(params.getString("type").equals("owp")){
                        String wid = params.getString("data");
                        // "owp" windows come from pwpLists and "mwp" windows from wpLists. Both
                        // use the same layout and show name, subject and creation date.
                        PWaypointMarkerProp pwp = findWayPoint(wid);
                        v = getActivity().getLayoutInflater().inflate(R.layout.wp_other_infowindow, null);
                        TextView staff_name = (TextView)v.findViewById(R.id.staff_name);
                        TextView wp_subject = (TextView)v.findViewById(R.id.wp_subject);
                        TextView sched = (TextView)v.findViewById(R.id.sched);
                        staff_name.setText("Staff Name:" + pwp.theData.getString("asset_name"));
                        wp_subject.setText("Subject: "+pwp.theData.getString("subject"));
                        sched.setText("Date Created: "+StringFormat(pwp.theData.getString("date_created")));
                    }
                    if(params.getString("type").equals("mwp")){
                        String wid = params.getString("data");
                        WaypointMarkerProp pwp = findMyWayPoint(wid);
                        v = getActivity().getLayoutInflater().inflate(R.layout.wp_other_infowindow, null);
                        TextView staff_name = (TextView)v.findViewById(R.id.staff_name);
                        TextView wp_subject = (TextView)v.findViewById(R.id.wp_subject);
                        TextView sched = (TextView)v.findViewById(R.id.sched);
                        staff_name.setText("Staff Name:" + pwp.theData.getString("asset_name"));
                        wp_subject.setText("Subject: "+pwp.theData.getString("subject"));
                        sched.setText("Date Created: "+StringFormat(pwp.theData.getString("date_created")));
                    }

                } catch (Exception e) {
                   e.printStackTrace();
                }

                // A null result, from an unknown type or a caught exception, makes the map fall
                // back to its default contents.
                return v;
            }
        });
        addMapEvent();

    }

    /**
     * Linear search by center_id. Returns null when no center matches.
     */
    private RcMarkerList findRcMarker(int rc_id) {

        RcMarkerList rml = null;
        for (RcMarkerList rcs : rcMarkerLists) {
            if (rc_id == rcs.getrc_id()) {
                rml = rcs;
                break;
            }
        }
        return rml;
    }
    /**
     * On an info-window click, opens a detail dialog chosen by the snippet type. The dialog is
     * stored in d, which later callbacks such as directions and building details read.
     */
    private void addMapEvent() {
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            public void onInfoWindowClick(Marker marker) {
                try {
                    // Each click makes a new dialog. Content is set inside the branch that matches
                    // the type.
                    d = new AppCompatDialog(getContext());
                    JSONObject params = new JSONObject(marker.getSnippet());

                    if (params.getString("type").equals("w")) {
                        d.setContentView(R.layout.dialog_additional_base_info);
                        MarkerList list = findMarker(Integer.parseInt(params.getString("data")));
                        try {

                            JSONObject data = list.getbData();

                            TextView base_name = (TextView) d.findViewById(R.id.base_name);
                            base_name.setText("BASE NAME:" + data.getString("base_name"));
                            final ImageView base_attachment = (ImageView) d.findViewById(R.id.base_attachment);
                            ProgressBar prog = (ProgressBar) d.findViewById(R.id.prog);
                            base_attachment.setImageResource(R.drawable.default_att);
                            try {
                                // noCache asks Ion to skip its cache for the attachment. The
                                // default image stays until the download lands and prog shows
                                // progress.
                                Ion.with(getContext()).load(Splash.cs.base_attx() + data.getString("base_att")).noCache().progressBar(prog).intoImageView(base_attachment);
                            } catch (Exception e) {
                            }
                            TextView base_address = (TextView) d.findViewById(R.id.base_address);
                            base_address.setText("Address: " + data.getString("base_address"));
                            TextView base_pnum = (TextView) d.findViewById(R.id.base_pnum);
                            // clickMe handles phone, email, website, directions and the later
                            // dismiss button, and tells them apart by view id.
                            base_pnum.setOnClickListener(clickMe);
                            base_pnum.setText("CONTACT #:" + data.getString("base_contact_num1"));
                            TextView the_email = (TextView) d.findViewById(R.id.the_email);
                            the_email.setOnClickListener(clickMe);
                            the_email.setText("EMAIL:" + data.getString("base_email"));
                            TextView website = (TextView) d.findViewById(R.id.website);
                            website.setText("Website:" + data.getString("base_website"));
                            website.setOnClickListener(clickMe);
                            Button getDirection = (Button) d.findViewById(R.id.getDirection);
                            // The base id rides on the button's tag. The directions branch of
                            // clickMe reads it back to find the base and its coordinates.
                            getDirection.setTag(params.getString("data"));
                            getDirection.setOnClickListener(clickMe);
                            d.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (params.getString("type").equals("assets")) {
                        d.setContentView(R.layout.assets_additional_info);
                        AssetsMarkerList list = findAssetMarker(Integer.parseInt(params.getString("data")));
                        try {
                            JSONObject data = list.getaData();
                            TextView asset_name = (TextView) d.findViewById(R.id.asset_name);
                            asset_name.setText("STAFF NAME:" + data.getString("asset_name"));
                            ImageView asset_attachment = (ImageView) d.findViewById(R.id.asset_attachment);
                            ProgressBar prog = (ProgressBar) d.findViewById(R.id.prog);
                            try {
                                Ion.with(getContext()).load(Splash.cs.asset_attx() + data.getString("asset_att")).noCache().progressBar(prog).intoImageView(asset_attachment);
                            } catch (Exception e) {
                            }

                            TextView asset_pnum = (TextView) d.findViewById(R.id.asset_pnum);
                            // clickMeAsset handles only the asset phone and email views.
                            asset_pnum.setOnClickListener(clickMeAsset);
                            asset_pnum.setText("CONTACT #:" + data.getString("asset_contact_num1"));
                            TextView the_email = (TextView) d.findViewById(R.id.the_email);
                            the_email.setOnClickListener(clickMeAsset);
                            the_email.setText("EMAIL:" + data.getString("asset_email"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        d.show();
                    }
                    if (params.getString("type").equals("rc")) {
                        d.setContentView(R.layout.rc_additional_info);
                        // Response-center dialog. Phone and email go to clickMeRc.
                        RcMarkerList list = findRcMarker(Integer.parseInt(params.getString("data")));
                        try {
                            JSONObject data = list.getrData();
                            TextView rc_name = (TextView) d.findViewById(R.id.rc_name);
                            TextView rc_address = (TextView) d.findViewById(R.id.rc_address);

                            rc_name.setText("CENTER NAME:" + data.getString("center_name"));
                            rc_address.setText("Address: " + data.getString("center_address"));

                            ImageView r_attachment = (ImageView) d.findViewById(R.id.r_attachment);
                            ProgressBar prog = (ProgressBar) d.findViewById(R.id.prog);
                            try {
                                Ion.with(getContext()).load(Splash.cs.rc_attx() + data.getString("center_att")).noCache().progressBar(prog).intoImageView(r_attachment);
                            } catch (Exception e) {
                            }

                            TextView rc_pnum = (TextView) d.findViewById(R.id.rc_pnum);
                            rc_pnum.setOnClickListener(clickMeRc);
                            rc_pnum.setText("CONTACT #:" + data.getString("center_contact"));

                            TextView rc_email = (TextView) d.findViewById(R.id.rc_email);
                            rc_email.setOnClickListener(clickMeRc);
                            rc_email.setText("EMAIL:" + data.getString("center_email"));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        d.show();

                    }

                    if (params.getString("type").equals("help")) {
                        // Fills the person's details from the event JSON in the snippet. The route
                        // button and, once accepted, the update button act on the current mission.
                        d.setContentView(R.layout.help_me_additional);
                        d.setTitle("USER INFORMATION");
                        JSONObject data = new JSONObject(params.toString());
                        JSONObject userdata = new JSONObject(data.getString("data"));

                        ImageView user_picture = (ImageView) d.findViewById(R.id.user_picture);
                        final TextView user_name_add = (TextView) d.findViewById(R.id.user_name_add);
                        TextView user_contact_add = (TextView) d.findViewById(R.id.user_contact_add);
                        TextView user_add_add = (TextView) d.findViewById(R.id.user_add_add);
                        TextView user_email_add = (TextView) d.findViewById(R.id.user_email_add);
                        TextView medcon_add = (TextView) d.findViewById(R.id.medcon_add);
                        TextView medneed_add = (TextView) d.findViewById(R.id.medneed_add);
                        TextView needkin_add = (TextView) d.findViewById(R.id.needkin_add);
                        TextView noknum = (TextView)d.findViewById(R.id.noknum);
                        Button routeBut = (Button)d.findViewById(R.id.routeBut);
                        // The update button appears only after AcceptTheTask has set accepted. It
                        // calls updateTheTask, which needs time_accepted and user_id in
                        // requestaskdata.
                        updateHelp = (Button)d.findViewById(R.id.updateBut);

                        if(accepted){
                            updateHelp.setVisibility(View.VISIBLE);
                            updateHelp.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                    updateTheTask();
                                }
                            });
                        }
                        routeBut.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try{
                                    // Locale.ENGLISH keeps a dot as the decimal mark in the
                                    // coordinates whatever the device locale, so the maps address
                                    // parses. The destination is the help marker's position and
                                    // the label is the name text.
                                    String uri = String.format(Locale.ENGLISH, "http://maps.google.com/maps?daddr=%f,%f (%s)", HelpMarker.getPosition().latitude, HelpMarker.getPosition().longitude, user_name_add.getText().toString());
                                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                            Uri.parse(uri));
                                    // Targets the Google Maps app activity. If it cannot be
                                    // started, the catch prints the error.
                                    intent.setClassName("com.google.android.apps.maps",
                                            "com.google.android.maps.MapsActivity");
                                    startActivity(intent);
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        if(userPicture!= null){
                            user_picture.setImageBitmap(userPicture);
                        }
                        user_name_add.setText("Name: " + userdata.getString("fname") + " " + userdata.getString("mname") + " " + userdata.getString("lname"));
                        user_add_add.setText("Complete Address:" + userdata.getString("home_address"));
                        user_contact_add.setText("Phone: " + userdata.getString("phone"));
                        user_email_add.setText("Email:" + userdata.getString("email"));
                        medcon_add.setText("Medical Condition: " + userdata.getString("medcon"));
                        medneed_add.setText("Medication Needed: " + userdata.getString("medneed"));
                        needkin_add.setText("Next of KIN: " + userdata.getString("nextkin"));
                        noknum.setText("KIN #: " + userdata.getString("nextkin"));

                        d.show();
                    }

                    if(params.getString("type").equals("d")){
                        JSONObject dData = new JSONObject(params.getString("data"));
                        // The disaster id goes to both the chat activity and the attachment fetch.
                        final String disaster_id = dData.getString("id");
                        d.setTitle("Disaster Information");
                        d.setContentView(R.layout.dialog_additional_disaster);
                        dia = new Disaster_image_adapter(getContext(),R.layout.disaster_images_row);
                        ListView attachmentList = (ListView)d.findViewById(R.id.attachmentList);
                        pbardDisaster = (ProgressBar)d.findViewById(R.id.pbardDisaster);
                        gotoChat = (Button)d.findViewById(R.id.gotoChat);
                        gotoChat.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try{
                                    Intent disaster = new Intent(getContext(),DisasterActivity.class);
                                    disaster.putExtra("disasterID", disaster_id);
                                    // NEW_TASK is set on this start.
                                    disaster.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(disaster);
                                }catch(Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                        attachmentList.setAdapter(dia);
                        // Starts the attachment fetch while the dialog opens, and rows arrive in
                        // dia as they download.
                        getTheDisasterAttachement(disaster_id);
                        d.show();
                    }
                    if(params.getString("type").equals("amber")){
                        JSONObject dData = new JSONObject(params.getString("data"));
                        String amber_id = dData.getString("id");
                        d.setTitle("Amber Information");
                        d.setContentView(R.layout.dialog_additional_amber);
                        // Amber dialog. Same list and progress bar ids as the disaster dialog,
                        // filled by getTheAmberAttachement.
                        aia = new Amber_image_adapter(getContext(),R.layout.amber_images_row);
                        ListView attachmentList = (ListView)d.findViewById(R.id.attachmentList);
                        pbardDisaster = (ProgressBar)d.findViewById(R.id.pbardDisaster);
                        attachmentList.setAdapter(aia);
                        getTheAmberAttachement(amber_id);
                        d.show();
                    }
                    if(params.getString("type").equals("building")){
                        JSONObject dData = new JSONObject(params.getString("data"));
                        // The building id comes from the row stored in the snippet.
                        final String bldgID = dData.getString("bldgID");
                        d.setTitle("Building Information");
                        d.setContentView(R.layout.dialog_additional_building);
                        bLoading = (ProgressBar)d.findViewById(R.id.bLoading);
                        holders = (LinearLayout)d.findViewById(R.id.holders);

                        // The dialog is shown only when the action finishes without an error.
                        // getTheBuildingInfo later writes into d's views, so d has to still be
                        // this dialog when the reply arrives.
                        dispatcher = new LongRunningActionDispatcher(
                                getContext(), new LongRunningActionCallback() {
                            @Override
                            public void onLongRunningActionFinished(String result, Exception error) {
                                if(error!=null){
                                    Toast.makeText(getContext(),"Something went wrong. Please try again.",Toast.LENGTH_SHORT).show();
                                }else{
                                    d.show();
                                }

                            }
                        });

                        dispatcher.startLongRunningAction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {

                                // Only queues the building request. The views are filled in its
                                // onResult.
                                getTheBuildingInfo(bldgID);
                                return null;
                            }
                        },"Please wait","Getting information.");

                    }
                    if(params.getString("type").equals("owp")){
                        // Other staff's waypoint notes. The attachment field is a JSON array
                        // stored as a string, and each item becomes a list row.
                        PWaypointMarkerProp pwp = findWayPoint(params.getString("data"));
                        d.setTitle("Notes");
                        d.setContentView(R.layout.wp_info_layout_others);
                        ArrayList<String> list = new ArrayList<String>();
                        try{
                            // If the attachment field is missing or not an array, the list stays
                            // empty and the rest of the dialog still fills.
                            JSONArray attxs = new JSONArray(pwp.theData.getString("attachment"));
                            for(int x =0;x<attxs.length();x++){
                                list.add(attxs.get(x).toString());
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        ArrayAdapter<String> tadapter = new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,list);
                        ListView attlist = (ListView)d.findViewById(R.id.attlist);
                        attlist.setAdapter(tadapter);
                        attlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                try{
                                    Intent ft = new Intent(Intent.ACTION_VIEW);
                                    // Opens the attachment at the base address plus "waypoint/"
                                    // and the list item. A failure to start shows a toast.
                                    ft.setData(Uri.parse(Splash.cs.getBaseUrl()+"waypoint/"+adapterView.getItemAtPosition(i)));
                                    startActivity(ft);
                                }catch(Exception e){
                                    Toast.makeText(getContext(),"Unable to open this link.", Toast.LENGTH_LONG).show();
                                }

                            }
                        });
                        TextView theName = (TextView)d.findViewById(R.id.staffname);
                        theName.setText("Name:"+pwp.theData.getString("asset_name"));
                        TextView schedule = (TextView)d.findViewById(R.id.schedule);
                        schedule.setText(StringFormat(pwp.theData.getString("date_created")));
                        TextView subjectadd = (TextView)d.findViewById(R.id.subjectadd);
                        subjectadd.setText(pwp.theData.getString("subject"));
                        TextView descadd = (TextView)d.findViewById(R.id.descadd);
                        descadd.setText(pwp.theData.getString("desc"));
                        TextView address = (TextView)d.findViewById(R.id.address);
                        address.setText(pwp.theData.getString("proxadd"));
                        d.show();
                    }
                    if(params.getString("type").equals("mwp")){
                        // Same dialog as "owp", but for this user's own waypoints from wpLists.
                        WaypointMarkerProp pwp = findMyWayPoint(params.getString("data"));
                        d.setTitle("Notes");
                        d.setContentView(R.layout.wp_info_layout_others);
                        ArrayList<String> list = new ArrayList<String>();
                        try{
                            JSONArray attxs = new JSONArray(pwp.theData.getString("attachment"));
                            for(int x =0;x<attxs.length();x++){
                                list.add(attxs.get(x).toString());
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        ArrayAdapter<String> tadapter = new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,list);
                        ListView attlist = (ListView)d.findViewById(R.id.attlist);
                        attlist.setAdapter(tadapter);
                        attlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                try{
                                    Intent ft = new Intent(Intent.ACTION_VIEW);
                                    ft.setData(Uri.parse(Splash.cs.getBaseUrl()+"waypoint/"+adapterView.getItemAtPosition(i)));
                                    startActivity(ft);
                                }catch(Exception e){
                                    Toast.makeText(getContext(),"Unable to open this link.", Toast.LENGTH_LONG).show();
                                }

                            }
                        });
                        TextView theName = (TextView)d.findViewById(R.id.staffname);
                        theName.setText("Name:"+pwp.theData.getString("asset_name"));
                        TextView schedule = (TextView)d.findViewById(R.id.schedule);
                        schedule.setText(StringFormat(pwp.theData.getString("date_created")));
                        TextView subjectadd = (TextView)d.findViewById(R.id.subjectadd);
                        subjectadd.setText(pwp.theData.getString("subject"));
                        TextView descadd = (TextView)d.findViewById(R.id.descadd);
                        descadd.setText(pwp.theData.getString("desc"));
                        TextView address = (TextView)d.findViewById(R.id.address);
                        address.setText(pwp.theData.getString("proxadd"));
                        d.show();
                    }
                } catch (Exception e) {
                      e.printStackTrace();
                }

            }
        });
    }
   /**
    * Returns the text after the last dot. "scan.final.JPG" gives "JPG". A name without a dot comes
    * back whole, because split then returns a single element.
    */
   private  String getExtension(String filename){
       String[] filenameArray = filename.split("\\.");
       String extension = filenameArray[filenameArray.length - 1];
       return extension;
   }
    /**
     * Parses text in the pattern yyyy-MM-dd HH:mm and returns Date.toString of it. Text that does
     * not start in that pattern gives "NOT AVAILABLE".
     */
    private String StringFormat(String dtStart) {
        String theFormat = null;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            // parse reads from the start of the text and may stop before the end, so a trailing
            // seconds field is ignored.
            Date date = format.parse(dtStart);
            theFormat = date.toString();
        } catch (ParseException e) {
            e.printStackTrace();
            theFormat = "NOT AVAILABLE";
        }
        return theFormat;
    }
    /**
     * Chat button of the disaster dialog, reassigned each time that dialog opens.
     */
    private Button gotoChat;
    /**
     * Posts disaster_id to the attachment endpoint. Image files are downloaded as bitmaps, and any
     * other file gets a generic preview icon. Each row goes into dia with its full link, and
     * pbardDisaster is hidden once the loop ends or the status is false.
     */
    private void getTheDisasterAttachement(final String disaster_id) {
        try{
            JSONObject para = new JSONObject();
            para.put("disaster_id",disaster_id);
            RequestManagerPost.getInstance().Request(para,"getdisasteratt",new RequestResultListener<String>() {
                @Override
                public void getResult(String object) {
                    // Replaces the shared handler with one that hides pbardDisaster on any
                    // message. addOnMainThread posts through the field, so later adapter updates
                    // also go through this handler.
                    handler = new Handler() {
                        @Override
                        public void handleMessage(Message msg) {

                            pbardDisaster.setVisibility(View.GONE);
                        }
                    };
                    final Bitmap[] bmImg = new Bitmap[1];
                    try{
                        JSONObject obj = new JSONObject(object);

                        // With a false status the worker is skipped, and message 0 hides the
                        // progress bar at once.
                        if(obj.getBoolean("status")){
                            final JSONArray dAtt = obj.getJSONArray("disaster_attr");

                            new Thread() {
                                @Override
                                public void run() {
                                    Looper.prepare(); //For Preparing Message Pool for the child Thread
                                    //the downloads run here, on this thread's own looper; the list is filled on the main thread
                                    new Handler().post(new Runnable() {

                                        @Override
                                        public void run() {
                                            for(int i = 0;i<dAtt.length();i++){
                                                try{
                                                    // Example: "report.pdf" gives "PDF", which is not in
                                                    // imaging, so the row gets the preview icon and
                                                    // isImage false. "site.png" gives "PNG" and is
                                                    // downloaded.
                                                    String extension = getExtension(dAtt.getJSONObject(i).getString("disaster_attachment"));
                                                    if(Arrays.asList(imaging).contains(extension.toUpperCase())){
                                                        try{
                                                            // Path form: base address, "disaster_att/",
                                                            // disaster_id, "/", disaster_id again, "/", file
                                                            // name. The same string is stored as dataLink.
                                                            bmImg[0] = Ion.with(getContext()).load(Splash.cs.getBaseUrl()+"disaster_att/"+dAtt.getJSONObject(i).getString("disaster_id")+"/"+dAtt.getJSONObject(i).getString("disaster_id")+"/"+dAtt.getJSONObject(i).getString("disaster_attachment")).asBitmap().get();
                                                            AttachmentData ad = new AttachmentData(bmImg[0],dAtt.getJSONObject(i),true,Splash.cs.getBaseUrl()+"disaster_att/"+dAtt.getJSONObject(i).getString("disaster_id")+"/"+dAtt.getJSONObject(i).getString("disaster_id")+"/"+dAtt.getJSONObject(i).getString("disaster_attachment"));
                                                            addOnMainThread(dia, ad);
                                                        }catch(Exception e){
                                                            e.printStackTrace();
                                                        }
                                                    }else{

                                                        // Non-image files are not downloaded. They show a
                                                        // bundled preview icon and keep the link for
                                                        // opening.
                                                        Bitmap icon = BitmapFactory.decodeResource(getContext().getResources(),R.drawable.ic_vid_prev);
                                                        AttachmentData ad = new AttachmentData(icon,dAtt.getJSONObject(i),false,Splash.cs.getBaseUrl()+"disaster_att/"+dAtt.getJSONObject(i).getString("disaster_id")+"/"+dAtt.getJSONObject(i).getString("disaster_id")+"/"+dAtt.getJSONObject(i).getString("disaster_attachment"));
                                                        addOnMainThread(dia, ad);
                                                    }
                                                }catch(Exception e){}

                                            }
                                            // Sent after the last row, whether or not each row
                                            // succeeded, so the progress bar goes away.
                                            handler.sendEmptyMessage(0);
                                            // Quitting the looper ends Looper.loop below, so the
                                            // worker thread finishes.
                                            Looper.myLooper().quit();
                                        }
                                    });

                                    Looper.loop(); //Loop in the message queue
                                }
                            }.start();

                        }else{
                            handler.sendEmptyMessage(0);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPreExecute() {
                    pbardDisaster.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(String object) {
                    pbardDisaster.setVisibility(View.GONE);
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts amber_id to the amber attachment endpoint and downloads every listed file as a bitmap
     * into aia. Unlike the disaster list, there is no extension check.
     */
    private void getTheAmberAttachement(final String amber_id) {
        try{
            JSONObject para = new JSONObject();
            para.put("amber_id",amber_id);
            RequestManagerPost.getInstance().Request(para,"getamberatt",new RequestResultListener<String>() {
                @Override
                public void getResult(String object) {
                    final Bitmap[] bmImg = new Bitmap[1];
                    try{
                        JSONObject obj = new JSONObject(object);

                        if(obj.getBoolean("status")){
                            final JSONArray dAtt = obj.getJSONArray("amber_attr");

                            new Thread() {
                                @Override
                                public void run() {
                                    Looper.prepare(); //For Preparing Message Pool for the child Thread
                                    //the downloads run here, on this thread's own looper; the list is filled on the main thread
                                    new Handler().post(new Runnable() {

                                        @Override
                                        public void run() {
                                            for(int i = 0;i<dAtt.length();i++){
                                                try{
                                                    // Path form: base address, "amber_att/", amber_id
                                                    // twice, then the file name. A failed row is
                                                    // skipped.
                                                    bmImg[0] = Ion.with(getContext()).load(Splash.cs.getBaseUrl()+"amber_att/"+dAtt.getJSONObject(i).getString("amber_id")+"/"+dAtt.getJSONObject(i).getString("amber_id")+"/"+dAtt.getJSONObject(i).getString("amber_attachment")).asBitmap().get();
                                                    addOnMainThread(aia, bmImg[0]);
                                                }catch(Exception e){
                                                    e.printStackTrace();
                                                }
                                            }
                                            // Ends the worker's loop after the last row.
                                            Looper.myLooper().quit();
                                        }
                                    });

                                    Looper.loop(); //Loop in the message queue
                                }
                            }.start();
                            // The bar is hidden as soon as the worker starts, while its downloads
                            // can still be running.
                            pbardDisaster.setVisibility(View.GONE);
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPreExecute() {
                    pbardDisaster.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(String object) {
                    pbardDisaster.setVisibility(View.GONE);

                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    /** Adds the item to the adapter on the main thread, the one its list is drawn on. */
    private <T> void addOnMainThread(final ArrayAdapter<T> adapter, final T item) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                adapter.add(item);
            }
        });
    }
    /**
     * Row of the disaster attachment list: the preview bitmap, the JSON row, whether it is an
     * image by extension, and the full link.
     */
    public class AttachmentData{
        public Bitmap img;
        public JSONObject data;
        public boolean isImage;
        public String dataLink;
        public AttachmentData(Bitmap img,JSONObject data,boolean isImage,String dataLink){
            this.img = img;
            this.data = data;
            this.isImage = isImage;
            this.dataLink = dataLink;

        }
    }
    /**
     * Progress dialog of a direction search, shown in onDirectionFinderStart and dismissed in the
     * success and failure callbacks.
     */
    private ProgressDialog progressDialog;

    /**
     * Posts task_id, event_id, asset_id, user_id and time_accepted. On success it clears the
     * mission the same way a reject does. On failure, the error dialog offers a retry.
     */
    private void updateTheTask(){
        try{
            requestEventProgress = new ProgressDialog(getContext());
            requestEventProgress.setMessage("updating task..");
            final JSONObject param = new JSONObject();
            param.put("task_id",requestaskdata.getString("task_id"));
            param.put("event_id",requestaskdata.getString("event_id"));
            param.put("asset_id",requestaskdata.getString("asset_id"));
            // user_id comes from plotTheEvent and time_accepted from AcceptTheTask. If either is
            // missing, getString throws and the empty catch drops the update without any request.
            param.put("user_id",requestaskdata.getString("user_id"));
            param.put("time_accepted",requestaskdata.getString("time_accepted"));
            String url = Splash.cs.getMresponse() + "updatetask";
            PostRequest.getInstance().Post(param, url,
                    new PostRequestListener<String>() {
                        @Override
                        public void onStatusFalse() {
                            // error shows a non-cancelable dialog whose only button calls this
                            // method again.
                            error("Something went Wrong.. Please try again.");
                            requestEventProgress.dismiss();
                        }

                        @Override
                        public void onError(String object) {
                            error("Something went Wrong.. Please try again.");
                            requestEventProgress.dismiss();
                        }

                        @Override
                        public void onResult(String object) {
                            // Clearing TASKPENDING hides the pending state from the next
                            // onViewCreated.
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(AppConfig.TASKPENDING, null);
                            editor.commit();

                            viewdAlready = false;
                            //close from this fragment
                            if (acceptRejectPane.getVisibility() == View.VISIBLE) {
                                acceptRejectPane.setVisibility(View.GONE);
                            }
                            if (assignDialog != null && assignDialog.isShowing()) {
                                assignDialog.dismiss();
                            }

                            //stop the alarm sound
                            if (thePlayer.isPlaying()) {
                                thePlayer.stop();
                            }

                            //off vibration
                            if (vib != null && vib.hasVibrator()) {
                                vib.cancel();
                            }
                            //remove marker
                            if (HelpMarker != null) {
                                HelpMarker.remove();
                                HelpMarker = null;
                                userPicture = null;
                            }

                            //dismiss
                            if (d != null && d.isShowing()) {
                                d.dismiss();
                            }

                            if (pendingTask != null) {
                                if (pendingTask.getVisibility() == View.VISIBLE) {
                                    pendingTask.setVisibility(View.GONE);
                                }
                            }
                            accepted = false;
                            requestEventProgress.dismiss();
                        }

                        @Override
                        public void onPreRequest() {
                            //show ProgressDialog
                            requestEventProgress.show();
                        }
                    });
        }catch (Exception e){}
    }
    /**
     * The dialog cannot be dismissed with back, and its only button is RETRY, which calls
     * updateTheTask again.
     */
    private void error(String message){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setCancelable(false);
        builder.setTitle("Error");
        builder.setMessage(message);
        builder.setPositiveButton("RETRY", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int id) {
                updateTheTask();
            }
        });
        // Create the AlertDialog object and show it
        builder.create().show();
    }
    /**
     * Linear search of theMarkers by base id. Returns null when no base matches.
     */
    private MarkerList findMarker(int base_id){
        MarkerList list  = null;
        for(MarkerList lists: theMarkers){
            if(base_id == lists.getBase_id()){
                list = lists;
                break;
            }
        }
        return list;
    }
    /**
     * Linear search of assetsMarkers by aid. Returns null for assets filtered out at load, such as
     * other response centers or category 6.
     */
    private AssetsMarkerList findAssetMarker(int asset_id) {

        AssetsMarkerList aml = null;
        for (AssetsMarkerList amls: assetsMarkers){
            if(asset_id == amls.getAsset_id()){
                aml = amls;
                break;
            }
        }
        return aml;
    }
    /**
     * Click handler for the base dialog views and the directions dismiss button. The branches test
     * the clicked view's id.
     */
    private View.OnClickListener clickMe = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.base_pnum) {
                //make call
                try {
                    //check permissions if premission is accepted
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getContext(), "This application is not permitted to commit calls", Toast.LENGTH_SHORT).show();
                    }
                    // findViewById on a view returns the view itself when the id matches, so this
                    // reads the clicked text. The label is stripped, so "CONTACT #:12345" gives
                    // "12345".
                    String phone_no = ((TextView) view.findViewById(R.id.base_pnum)).
                            getText().toString().replaceAll("CONTACT #:", "");
                    if (!phone_no.isEmpty()) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        // A missing CALL_PHONE grant only raises a toast above. The call is still
                        // attempted, and a failure lands in the catch.
                        callIntent.setData(Uri.parse("tel:" + phone_no));
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(callIntent);
                    } else {
                        Toast.makeText(getContext(), "No number call", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Sorry but this device don't support calls.", Toast.LENGTH_LONG).show();

                }
            }
            if (view.getId() == R.id.the_email) {
                //email address
                String the_email = ((TextView) view.findViewById(R.id.the_email)).getText().
                        toString().replaceAll("EMAIL:", "");
                if (!the_email.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("mailto:" + the_email));
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), "No email recipient", Toast.LENGTH_SHORT).show();
                }
            }
            if (view.getId() == R.id.website) {
                //website
                String website = ((TextView) view.findViewById(R.id.website)).getText().
                        toString().replaceAll("Website:", "");
                if (!website.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // parseToUrl adds a scheme when the text has none.
                    intent.setData(Uri.parse(parseToUrl(website)));
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), "No url to parse!", Toast.LENGTH_SHORT).show();
                }
            }
            if (view.getId() == R.id.getDirection) {
                try {

                    // Reads the base id stored on the button's tag in addMapEvent.
                    String bID = view.getTag().toString();
                    MarkerList theMarker = findMarker(Integer.parseInt(bID));
                    //get current location
                    Location theLoc = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                    if (theLoc != null) {
                        String from = theLoc.getLatitude() + "," + theLoc.getLongitude();
                        // Origin and destination are "lat,lng" strings. The destination uses the
                        // base row's base_lat and base_lang.
                        String to = theMarker.getbData().getString("base_lat") + "," + theMarker.getbData().getString("base_lang");
                        // If neither the fused provider nor getMyLastLocation has a fix, no
                        // request is sent.
                        sendRequest(from, to, Integer.parseInt(bID));
                    } else {
                        Location theLoc1 = getMyLastLocation();
                        if (theLoc1 != null) {
                            String from = theLoc1.getLatitude() + "," + theLoc1.getLongitude();
                            String to = theMarker.getbData().getString("base_lat") + "," + theMarker.getbData().getString("base_lang");
                            sendRequest(from, to, Integer.parseInt(bID));
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG,"SOMETHING WRONG:onClick:"+e.getMessage());
                }

            }
            // The dismiss button lives in the fragment's result panel. onDirectionFinderSuccess
            // points it at this listener.
            if (view.getId() == R.id.dismissDirection) {
                dismissTheDirection();
            }
        }

    };
    /**
     * Phone and email handling for the asset dialog, the same as clickMe but with the asset view
     * ids.
     */
    private View.OnClickListener clickMeAsset = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.asset_pnum) {
                //make call
                try {
                    //check permissions if premission is accepted
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getContext(), "This application is not permitted to commit calls", Toast.LENGTH_SHORT).show();
                    }
                    String phone_no = ((TextView) view.findViewById(R.id.asset_pnum)).
                            getText().toString().replaceAll("CONTACT #:", "");
                    if (!phone_no.isEmpty()) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + phone_no));
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(callIntent);
                    } else {
                        Toast.makeText(getContext(), "No number call", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Sorry but this device don't support calls.", Toast.LENGTH_LONG).show();

                }
            }
            if (view.getId() == R.id.the_email) {
                //email address
                String the_email = ((TextView) view.findViewById(R.id.the_email)).getText().
                        toString().replaceAll("EMAIL:", "");
                if (!the_email.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("mailto:" + the_email));
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), "No email recipient", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };
    /**
     * Phone and email handling for the response-center dialog, with the center's view ids.
     */
    private View.OnClickListener clickMeRc = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.rc_pnum) {
                //make call
                try {
                    //check permissions if premission is accepted
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getContext(), "This application is not permitted to commit calls", Toast.LENGTH_SHORT).show();
                    }
                    String phone_no = ((TextView) view.findViewById(R.id.rc_pnum)).
                            getText().toString().replaceAll("CONTACT #:", "");
                    if (!phone_no.isEmpty()) {
                        Intent callIntent = new Intent(Intent.ACTION_CALL);
                        callIntent.setData(Uri.parse("tel:" + phone_no));
                        callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(callIntent);
                    } else {
                        Toast.makeText(getContext(), "No number call", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getContext(), "Sorry but this device don't support calls.", Toast.LENGTH_LONG).show();

                }
            }
            if (view.getId() == R.id.rc_email) {
                //email address
                String the_email = ((TextView) view.findViewById(R.id.rc_email)).getText().
                        toString().replaceAll("EMAIL:", "");
                if (!the_email.isEmpty()) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("mailto:" + the_email));
                    startActivity(intent);
                } else {
                    Toast.makeText(getContext(), "No email recipient", Toast.LENGTH_SHORT).show();
                }
            }
        }
    };

    /**
     * Route polylines on the map. A new list replaces it in onDirectionFinderSuccess, and the
     * start and dismiss paths remove the lines it holds.
     */
    private List<Polyline> polylinePaths = new ArrayList<>();

    /**
     * Removes the drawn route lines and hides the result panel. Removing a polyline again is
     * allowed by the map library.
     */
    private void dismissTheDirection() {
        //removeRoute
        if (polylinePaths != null) {
            for (Polyline line : polylinePaths) {
                line.remove();
            }
        }
        //removeTheView
        if (view.findViewById(R.id.resultLayoutDirection).getVisibility() == View.VISIBLE) {
            view.findViewById(R.id.resultLayoutDirection).setVisibility(View.GONE);
        }

    }

    /**
     * Starts a DirectionFinder for the given "lat,lng" strings. It reports through the
     * DirectionFinderListener methods of this class, and bId comes back in the success callback
     * for the base name.
     */
    private void sendRequest(String origin, String destination, int bId) {
        if (origin.isEmpty()) {
            Toast.makeText(getContext(), "Please enter origin address!", Toast.LENGTH_SHORT).show();
            return;
        }
        if (destination.isEmpty()) {
            Toast.makeText(getContext(), "Please enter destination address!", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // An UnsupportedEncodingException from building the request is only printed.
            new DirectionFinder(this, origin, destination, getContext(), bId).execute();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    private String parseToUrl(String url) {
        String parsedUrl;
        if (url.startsWith("http://") || url.startsWith("https://")) {
            parsedUrl = url;
        } else {
            parsedUrl = "http://" + url;
        }
        return parsedUrl;
    }
    /**
     * Shows a non-cancelable progress dialog and clears any earlier route before the new one
     * arrives.
     */
    @Override
    public void onDirectionFinderStart() {
        progressDialog = ProgressDialog.show(getContext(), "Please wait..",
                "Detecting direction..", true);

        if (polylinePaths != null) {
            for (Polyline polyline : polylinePaths) {
                polyline.remove();
            }
        }
    }

    /**
     * Dismisses the progress dialog and shows a plain alert.
     */
    @Override
    public void onDirectionFinderFail() {
        progressDialog.dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("Direction failed").
                setMessage("No route posible.");
        AlertDialog alert = builder.create();
        alert.show();
    }
    private List<Marker> destinationMarkers;
    /**
     * Dismisses the base dialog, draws each route in blue with width 10, moves the camera to its
     * start at zoom 16 and fills the result panel. With several routes, each one rewrites the
     * texts, so the panel shows the last route while every route keeps its line.
     */
    @Override
    public void onDirectionFinderSuccess(List<Route> routes, int bId) {
        progressDialog.dismiss();
        // d is the base dialog whose directions button started the search, unless another info
        // window was opened since.
        if (d.isShowing()) {
            d.dismiss();
        }
        // A fresh list replaces the old one. onDirectionFinderStart has already removed the
        // earlier lines.
        polylinePaths = new ArrayList<>();
        destinationMarkers = new ArrayList<>();

        try {
            for (Route route : routes) {
                // Zoom 16 is one step closer than the zoom 15 used elsewhere.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(route.startLocation, 16));
                ((TextView) view.findViewById(R.id.tvDuration)).setText(route.duration.text);
                ((TextView) view.findViewById(R.id.tvDistance)).setText(route.distance.text);
                ((TextView) view.findViewById(R.id.toTheBaseName)).setText("TO:" + findMarker(bId).getbData().getString("base_name"));
                ((TextView) view.findViewById(R.id.fromYourLocation)).setText("FROM: Your current location ");

                view.findViewById(R.id.resultLayoutDirection).setVisibility(View.VISIBLE);
                view.findViewById(R.id.dismissDirection).setOnClickListener(clickMe);

                // geodesic makes each segment follow the earth's curve between the route points.
                PolylineOptions polylineOptions = new PolylineOptions().
                        geodesic(true).
                        color(Color.BLUE).
                        width(10);
                for (int i = 0; i < route.points.size(); i++) {
                    polylineOptions.add(route.points.get(i));
                }

                polylinePaths.add(mMap.addPolyline(polylineOptions));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //updates the location
    private void updateMyLocation(final JSONObject location){
        try{
            // Reads aid and login_id from the stored resource JSON rather than res. The lat and
            // lng texts come from the caller: onMapReady or the updatemylocation receiver.
            JSONObject asset = new JSONObject(sharedPreferences.getString(AppConfig.RES_SHARED_PREF, null));
            final JSONObject param = new JSONObject();
            param.put("aid",asset.getString("aid"));
            param.put("lat",location.getString("lat"));
            param.put("lng",location.getString("lng"));
            param.put("login_id",asset.getString("login_id"));
            PostRequest.getInstance().Post(param, Splash.cs.getMresponse()+"updatemylocation",
                    new PostRequestListener<String>() {
                        @Override
                        public void onStatusFalse() {
                            mapProgress.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError(String object) {
                            //save to offline location so it can be sent when network back
                            PemsResponderService.offlineLocation.addOfflineLocation(param.toString());
                            mapProgress.setVisibility(View.GONE);

                        }
                        @Override
                        public void onResult(String object) {
                            mapProgress.setVisibility(View.GONE);
                            // After a successful send, offline positions queued earlier by the
                            // error branch are flushed.
                            PemsResponderService.offlineLocation.sendTheOffLineLocation();

                        }

                        @Override
                        public void onPreRequest() {
                            mapProgress.setVisibility(View.VISIBLE);

                        }
                    });

        }catch(Exception e){
            e.printStackTrace();
        }

    }



    /**
     * Moves an asset's marker to the position in the "assetData" extra through updateMyAss.
     */
    private BroadcastReceiver assetupdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String Data = intent.getStringExtra("assetData");
                JSONObject AData = new JSONObject(Data);
                updateMyAss(AData);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    //animate Marker
    private void updateMyAss(JSONObject data) {
        try {
            // Assets without a holder, such as those filtered out at load, are ignored.
            AssetsMarkerList myAss = findAssetMarker(data.getInt("aid"));
            if (myAss != null) {
                LatLng newPos = new LatLng(data.getDouble("lat"), data.getDouble("lng"));
                // Marks the asset as this user's when its aid equals res aid. Only then may
                // animateMarker move the camera.
                if (myAss.getAsset_id() == Integer.parseInt(res.getString("aid"))) {
                    animateMarker(myAss.getTheMarker(), newPos, false, true);
                } else {
                    animateMarker(myAss.getTheMarker(), newPos, false, false);
                }
            }

        } catch (Exception e) {
        }
    }
    /**
     * Slides marker from its position to toPosition over 1000 ms, in steps about 16 ms apart. At
     * the end, hides it when hideMarker is set, otherwise shows it and, for this user's marker
     * with followCamera on, recenters at zoom 15.
     */
    private void animateMarker(final Marker marker, final LatLng toPosition, final boolean hideMarker,final boolean mine) {
        // This local handler hides the field and belongs to the calling thread's looper, which
        // runs each step.
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        final Projection proj = mMap.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        // The start goes through screen pixels and back, so it is rounded to the nearest pixel of
        // the current view.
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 1000;

        final LinearInterpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // t is elapsed time over duration, capped at 1. At 500 ms t is 0.5 and the marker
                // sits halfway. At 1000 ms or later t is 1 and the loop stops.
                long elapsed = SystemClock.uptimeMillis() - start;
                float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed
                        / duration));
                // Plain linear blend of latitude and longitude. Across the 180 degree line it goes
                // the long way round.
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                // Reposting until t reaches 1 gives about 60 steps per second.
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        // The camera follows only this user's own marker, and only while
                        // followCamera is true.
                        if (followCamera) {
                            if (mine) {
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 15));
                            }
                        }

                        marker.setVisible(true);
                    }
                }
            }
        });
    }

    /**
     * Runs tangtangunAngMission with the "cancel_mission" extra. Parse errors are swallowed.
     */
    private BroadcastReceiver tangtanga = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try{
                String cancel_mission = intent.getStringExtra("cancel_mission");

                tangtangunAngMission(new JSONObject(cancel_mission));

            }catch (Exception e){}
        }
    };
    //cancels the current mission
    private void tangtangunAngMission(JSONObject dataNgaTangGun)throws Exception {
        // Posts the task_id to the mission cancel endpoint. On success it clears the mission the
        // same way reject and update do, checking thePlayer for null because no mission may have
        // played yet. Failures do nothing.
        JSONObject palaman = new JSONObject();
        palaman.put("task_id",dataNgaTangGun.getString("task_id"));
        String asaPadung = Splash.cs.getMresponse() + "cancelthemission";
        PostRequest.getInstance().Post(palaman, asaPadung,
                new PostRequestListener<String>() {
                    @Override
                    public void onStatusFalse() {}

                    @Override
                    public void onError(String object) {}

                    @Override
                    public void onResult(String object) {
                        //get result to confirm and make necessary component to close
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString(AppConfig.TASKPENDING, null);
                        editor.commit();

                        // Resetting viewdAlready lets the next mission from the launch intent
                        // appear.
                        viewdAlready = false;
                        //close from this fragment
                        if (acceptRejectPane.getVisibility() == View.VISIBLE) {
                            acceptRejectPane.setVisibility(View.GONE);
                        }
                        if (assignDialog != null && assignDialog.isShowing()) {
                            assignDialog.dismiss();
                        }

                        //stop the alarm sound
                        if (thePlayer != null && thePlayer.isPlaying()) {
                            thePlayer.stop();
                        }

                        //off vibration
                        if (vib != null && vib.hasVibrator()) {
                            vib.cancel();
                        }
                        //remove marker

                        if (HelpMarker != null) {
                            HelpMarker.remove();
                            HelpMarker = null;
                            userPicture = null;
                        }


                        //dismiss
                        if (d != null && d.isShowing()) {
                            d.dismiss();
                        }
                        if (pendingTask != null) {
                            pendingTask.setVisibility(View.GONE);
                        }
                        accepted = false;
                    }

                    @Override
                    public void onPreRequest() {}
                });
    }



    /**
     * The "assetneed" extra switches that asset's marker to its need icon.
     */
    private BroadcastReceiver reqassistance = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                String Data = intent.getStringExtra("assetneed");
                JSONObject AData = new JSONObject(Data);
                updateMyAssReq(AData, true);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    };
    /**
     * Set in onCreate. Holds RSENT, TASKPENDING and the resource JSON.
     */
    private SharedPreferences sharedPreferences;
    //ask for assistance marker
    private void updateMyAssReq(JSONObject data, boolean help) {
        try {
            // Swaps an asset's icon: help true loads asset_cat_need_icon and help false loads
            // asset_cat_icon, both resized to iconSize. If the download fails, the cross icon is
            // used.
            AssetsMarkerList myAss = findAssetMarker(data.getInt("aid"));
            // If the asset has no holder or no marker, the exception reaches the outer catch and
            // the icon is left as it was.
            if (help) {
                try {
                    Bitmap bmImg = Ion.with(this).load(Splash.cs.imagehostAssets() + myAss.getaData().getString("asset_cat_need_icon")).withBitmap().resize(iconSize, iconSize).asBitmap().get();
                    myAss.getTheMarker().setIcon(BitmapDescriptorFactory.fromBitmap(bmImg));
                } catch (Exception e) {
                    myAss.getTheMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_cross));
                }
            } else {
                try {
                    Bitmap bmImg = Ion.with(this).load(Splash.cs.imagehostAssets() + myAss.getaData().getString("asset_cat_icon")).withBitmap().resize(iconSize, iconSize).asBitmap().get();
                    myAss.getTheMarker().setIcon(BitmapDescriptorFactory.fromBitmap(bmImg));
                } catch (Exception e) {
                    myAss.getTheMarker().setIcon(BitmapDescriptorFactory.fromResource(R.drawable.ic_cross));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The "canassetneed" extra puts the asset's normal icon back.
     */
    private BroadcastReceiver canassistance = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String Data = intent.getStringExtra("canassetneed");
                JSONObject AData = new JSONObject(Data);
                updateMyAssReq(AData, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Raises a mission dialog from the "requestask" extra.
     */
    private BroadcastReceiver requestask = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                //only show a new mission when none is on the map
                if (HelpMarker == null) {
                    requestaskdata = new JSONObject(intent.getStringExtra("requestask"));
                    displayDialog();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Shows the non-cancelable mission dialog, saves the mission under TASKPENDING, starts a
     * looping alarm and starts repeating vibration. The mission outcome handlers undo each of
     * these.
     */
    private void displayDialog() {
        // Marks the mission as shown so onResume does not raise the launch-intent mission again.
        viewdAlready = true;
        assignDialog = new AppCompatDialog(getContext());
        assignDialog.setTitle("Mission");
        assignDialog.setContentView(R.layout.dialog_requestask_layout);
        viewInMap = (Button) assignDialog.findViewById(R.id.viewInMap);
        viewInMap.setOnClickListener(this);
        assignDialog.setCancelable(false);
        assignDialog.show();
        audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        // Releasing the old player first means only one alarm plays when missions arrive back to
        // back.
        if (thePlayer != null) {
            thePlayer.release();
        }
        thePlayer = MediaPlayer.create(getContext(), R.raw.responderalarm);
        try {
            //keep the task so it can be reopened later
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The saved JSON is what the pendingTask button broadcasts and what getPendingTask
            // detects.
            editor.putString(AppConfig.TASKPENDING, requestaskdata.toString());
            editor.commit();
            float ringVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            thePlayer.setVolume(ringVol, ringVol);
            // Looping makes the alarm play until a mission handler stops it.
            thePlayer.setLooping(true);
            thePlayer.start();
            // Pattern entries alternate off and on, starting with off: wait 2 s, buzz 0.5 s, three
            // times, then wait 2 s. Repeat index 0 loops the whole 9.5 s cycle.
            long[] pattern = {2000L, 500L, 2000L, 500L, 2000L, 500L, 2000L};
            vib = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (vib.hasVibrator()) {
                vib.vibrate(pattern, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts this user's aid to the assistance endpoint. The progress dialog becomes the result:
     * its spinner drawable is replaced by a check or cross icon at the same bounds and it becomes
     * cancelable.
     */
    private void requestAssistance() {
        try {
            pdb = new ProgressDialog(getContext());
            pdb.setMessage("Sending your emergency Request.. Please wait while we process..");
            pdb.setCancelable(false);
            JSONObject param = new JSONObject();
            param.put("aid", res.getString("aid"));
            String url = Splash.cs.getMresponse() + "requestassistance";
            PostRequest.getInstance().Post(param, url,
                    new PostRequestListener<String>() {
                        @Override
                        public void onStatusFalse() {
                            // Reuses the spinner's bounds so the icon sits where the spinner was.
                            ProgressBar bar = (ProgressBar) pdb.findViewById(android.R.id.progress);
                            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_cross);
                            Drawable indeterminateDrawable = bar.getIndeterminateDrawable();
                            Rect bounds = indeterminateDrawable.getBounds();
                            drawable.setBounds(bounds);
                            bar.setIndeterminateDrawable(drawable);
                            pdb.setCancelable(true);
                            pdb.setMessage(lang.Translate("Request failed. Please try again!"));
                        }

                        @Override
                        public void onError(String object) {
                            ProgressBar bar = (ProgressBar) pdb.findViewById(android.R.id.progress);
                            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_cross);
                            Drawable indeterminateDrawable = bar.getIndeterminateDrawable();
                            Rect bounds = indeterminateDrawable.getBounds();
                            drawable.setBounds(bounds);
                            bar.setIndeterminateDrawable(drawable);
                            pdb.setCancelable(true);
                            pdb.setMessage(lang.Translate("Request failed. Please try again!"));
                        }

                        @Override
                        public void onResult(String object) {
                            ProgressBar bar = (ProgressBar) pdb.findViewById(android.R.id.progress);
                            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_check);
                            Drawable indeterminateDrawable = bar.getIndeterminateDrawable();
                            Rect bounds = indeterminateDrawable.getBounds();
                            drawable.setBounds(bounds);
                            bar.setIndeterminateDrawable(drawable);
                            pdb.setCancelable(true);
                            pdb.setMessage(lang.Translate("Please wait while we process your request."));
                            // Switches the button to the cancel path and stores RSENT "1" so
                            // onClick sends a cancel next time.
                            reqAss.setText("CANCEL REQUEST");
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(AppConfig.RSENT, "1");
                            editor.commit();
                            try {
                                JSONObject obj = new JSONObject(object);
                                // The reply's data names the asset, and its marker gets the need
                                // icon.
                                updateMyAssReq(obj.getJSONObject("data"), true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPreRequest() {
                            pdb.show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            ProgressBar bar = (ProgressBar) pdb.findViewById(android.R.id.progress);
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_cross);
            Drawable indeterminateDrawable = bar.getIndeterminateDrawable();
            Rect bounds = indeterminateDrawable.getBounds();
            drawable.setBounds(bounds);
            bar.setIndeterminateDrawable(drawable);
            pdb.setCancelable(true);
            pdb.setMessage(lang.Translate("Request failed. Please try again!"));
        }
    }

    /**
     * Reverse of requestAssistance: posts aid to the cancel endpoint, and on success stores RSENT
     * "0", sets the request wording and puts the normal icon back.
     */
    private void requestCancel() {
        try {
            pdb = new ProgressDialog(getContext());
            pdb.setMessage("Cancelling your request..");
            pdb.setCancelable(false);
            JSONObject param = new JSONObject();
            param.put("aid", res.getString("aid"));
            String url = Splash.cs.getMresponse() + "cancelrequestassistance";
            PostRequest.getInstance().Post(param, url,
                    new PostRequestListener<String>() {
                        @Override
                        public void onStatusFalse() {
                            ProgressBar bar = (ProgressBar) pdb.findViewById(android.R.id.progress);
                            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_cross);
                            Drawable indeterminateDrawable = bar.getIndeterminateDrawable();
                            Rect bounds = indeterminateDrawable.getBounds();
                            drawable.setBounds(bounds);
                            bar.setIndeterminateDrawable(drawable);
                            pdb.setCancelable(true);
                            pdb.setMessage(lang.Translate("Cancel failed. Please try again!"));
                        }

                        @Override
                        public void onError(String object) {
                            ProgressBar bar = (ProgressBar) pdb.findViewById(android.R.id.progress);
                            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_cross);
                            Drawable indeterminateDrawable = bar.getIndeterminateDrawable();
                            Rect bounds = indeterminateDrawable.getBounds();
                            drawable.setBounds(bounds);
                            bar.setIndeterminateDrawable(drawable);
                            pdb.setCancelable(true);
                            pdb.setMessage(lang.Translate("Cancel failed. Please try again!"));
                        }

                        @Override
                        public void onResult(String object) {
                            ProgressBar bar = (ProgressBar) pdb.findViewById(android.R.id.progress);
                            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_check);
                            Drawable indeterminateDrawable = bar.getIndeterminateDrawable();
                            Rect bounds = indeterminateDrawable.getBounds();
                            drawable.setBounds(bounds);
                            bar.setIndeterminateDrawable(drawable);
                            pdb.setCancelable(true);
                            pdb.setMessage(lang.Translate("Your emergency request has been cancelled"));
                            // After this, onClick reads RSENT "0" and sends a new request.
                            reqAss.setText("REQUEST ASSISTANCE");
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            editor.putString(AppConfig.RSENT, "0");
                            editor.commit();
                            try {
                                JSONObject obj = new JSONObject(object);
                                updateMyAssReq(obj.getJSONObject("data"), false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPreRequest() {
                            pdb.show();
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            ProgressBar bar = (ProgressBar) pdb.findViewById(android.R.id.progress);
            Drawable drawable = ContextCompat.getDrawable(getContext(), R.drawable.ic_cross);
            Drawable indeterminateDrawable = bar.getIndeterminateDrawable();
            Rect bounds = indeterminateDrawable.getBounds();
            drawable.setBounds(bounds);
            bar.setIndeterminateDrawable(drawable);
            pdb.setCancelable(true);
            pdb.setMessage(lang.Translate("Cancel failed. Please try again!"));
        }
    }

    /**
     * The "asset_logged" extra shows or hides an asset marker on login or logout.
     */
    private BroadcastReceiver asset_logged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String Ldata = intent.getStringExtra("asset_logged");
                JSONObject AData = new JSONObject(Ldata);
                LoginUpdateAsset(AData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    //login

    private void LoginUpdateAsset(JSONObject aData) throws Exception {
        // Login: an asset stored without a marker at load gets one now, built from its stored row
        // and bitmap. An asset that already has a marker is shown again.
        if (aData.getString("action").equals("login")) {
            AssetsMarkerList myAss = findAssetMarker(aData.getJSONObject("logs").getInt("aid"));
            if (myAss != null) {
                // A null marker means the asset was not connected when the map loaded, since
                // loadTheMap adds markers only for connected assets with a token.
                if(myAss.getTheMarker() == null){
                    JSONObject windowType = new JSONObject();
                    windowType.put("type", "assets");
                    windowType.put("data", myAss.getaData().getString("aid"));


                    newMarker = new MarkerOptions()
                            .position(new LatLng(myAss.getaData().getDouble("asset_lat"), myAss.getaData().getDouble("asset_lang")))
                            .icon(BitmapDescriptorFactory.fromBitmap(myAss.theBitmap))
                            .snippet(windowType.toString());
                    // mMap.addMarker is called directly here, unlike the background loaders that
                    // use addMarker.
                    Marker m = mMap.addMarker(newMarker);
                    myAss.updateaMarker(m);
                }else{
                    myAss.getTheMarker().setVisible(true);
                }
            }
        }
        // Logout hides the marker but keeps it, so a later login can show it again.
        if (aData.getString("action").equals("logout")) {
            AssetsMarkerList myAss = findAssetMarker(aData.getJSONObject("logs").getInt("aid"));
            if (myAss != null) {
                if(myAss.getTheMarker()!=null){
                    myAss.getTheMarker().setVisible(false);
                }
            }
        }
    }

    //update from Profile Updates
    private BroadcastReceiver updateassetdata = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String data = intent.getStringExtra("data");
                updateAssetInformation(new JSONObject(data));
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    };

    /**
     * Replaces the asset's stored row. The marker is not moved, but the next info window or dialog
     * shows the new fields.
     */
    private void updateAssetInformation(JSONObject data) {
        try{
            AssetsMarkerList myAss = findAssetMarker(data.getInt("aid"));
            if(myAss!=null){
                myAss.updateData(data);
            }
        }catch(Exception e){e.printStackTrace();}
    }

    /**
     * Holder of an asset marker, keyed by aid. The marker may be null until LoginUpdateAsset
     * creates it. The row may be replaced by updateAssetInformation.
     */
    public class AssetsMarkerList {
        private int asset_id;
        private Marker theMarker;
        private Bitmap theBitmap;
        private JSONObject adata;

        public AssetsMarkerList(Marker m, int asset_id, Bitmap bm, JSONObject adata) {
            this.asset_id = asset_id;
            this.theMarker = m;
            this.theBitmap = bm;
            this.adata = adata;
        }

        /**
         * Used by LoginUpdateAsset to attach a marker created after the map loaded.
         */
        protected void updateaMarker(Marker m) {
            this.theMarker = m;
        }
        protected int getAsset_id() {
            return asset_id;
        }
        protected Marker getTheMarker() {
            return theMarker;
        }
        protected Bitmap getTheBitmap() {
            return theBitmap;
        }
        protected JSONObject getaData() {
            return adata;
        }
        protected void updateData(JSONObject data) {adata = data;}
    }
    /**
     * Holder of a response-center marker, its icon and its row, keyed by center_id.
     */
    public class RcMarkerList {
        private int rc_id;
        private Marker theMarker;
        private Bitmap theBitmap;
        private JSONObject rData;
        public RcMarkerList(Marker m, int rc_id, Bitmap bm, JSONObject rdata) {
            this.rc_id = rc_id;
            this.theMarker = m;
            this.theBitmap = bm;
            this.rData = rdata;
        }
        protected int getrc_id() {
            return rc_id;
        }
        protected Marker getTheMarker() {return theMarker;}
        protected Bitmap getTheBitmap() {
            return theBitmap;
        }
        protected JSONObject getrData() {
            return rData;
        }
    }
    /**
     * Holder of a base marker, its icon and its row, keyed by base_ID.
     */
    public class MarkerList {
        private int base_id;
        private Marker theMarker;
        private Bitmap theBitmap;
        private JSONObject bData;
        public MarkerList(Marker m, int bid, Bitmap bm, JSONObject bdata) {
            this.base_id = bid;
            this.theMarker = m;
            this.theBitmap = bm;
            this.bData = bdata;
        }
        protected int getBase_id() {
            return base_id;
        }
        protected Marker getTheMarker() {return theMarker;}
        protected Bitmap getTheBitmap() {
            return theBitmap;
        }
        protected JSONObject getbData() {
            return bData;
        }
    }
    /**
     * Returns the most accurate last known fix among the enabled providers, or null without a
     * location grant or when no provider has a fix.
     */
    private Location getMyLastLocation() {
        if (mLocationManager == null) {
            mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        }
        Location bestLocation = null;
        // If neither location grant is present, this branch is empty and null is returned.
        if ((ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {

        } else {
            List<String> providers = mLocationManager.getProviders(true);
            for (String provider : providers) {
                Location l = mLocationManager.getLastKnownLocation(provider);
                if (l == null) {
                    continue;
                }
                // Lower getAccuracy is better: a 20 m GPS fix wins over a 500 m network fix.
                if (bestLocation == null || l.getAccuracy() < bestLocation.getAccuracy()) {
                    bestLocation = l;
                }
            }

        }

        return bestLocation;
    }



    /**
     * Forwards the "locationdata" extra to updateMyLocation, which posts it or queues it offline.
     */
    private BroadcastReceiver updatemylocation = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                JSONObject locationData = new JSONObject(intent.getStringExtra("locationdata"));
                updateMyLocation(locationData);

            } catch (Exception e) {
            }
        }
    };

    //Amber and Disaster fetching
    private void getTheWarningAndAmber() {
        // Posts aid to the disaster and amber endpoint. The "amber" and "disaster" arrays are
        // handled independently, so one missing array does not stop the other.
        try{
            JSONObject para = new JSONObject();
            para.put("aid",res.getString("aid"));
            String url = Splash.cs.getMresponse()+"getdisasteramber";
            PostRequest.getInstance().Post(para, url,
                    new PostRequestListener<String>() {
                        @Override
                        public void onStatusFalse() {}

                        @Override
                        public void onError(String object) {}

                        @Override
                        public void onResult(String object) {
                            try{
                                JSONObject obj = new JSONObject(object);
                                try{
                                    JSONArray ambers = obj.getJSONArray("amber");
                                    implementAmber(ambers);
                                }catch(Exception am){
                                    am.printStackTrace();
                                }
                                try{
                                    JSONArray disaster = obj.getJSONArray("disaster");
                                    implementDisaster(disaster);
                                }catch(Exception da){
                                    da.printStackTrace();
                                }
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onPreRequest() {
                            Log.e(TAG,"ON REQUEST DISASTER");
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Draws disaster markers tagged "d" with the full row as data and keeps the holders in
     * disMarkers.
     */
    private void implementDisaster(final JSONArray disasters)throws Exception {
        Thread myThread;
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                //the icons are downloaded here, on this thread's own looper, and the markers added on the main thread
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            JSONObject windowType = new JSONObject();
                            windowType.put("type", "d");
                            for (int i = 0; i < disasters.length(); i++) {
                                // Only disasters whose rc_id equals this user's asset_rcId get a
                                // marker.
                                if(disasters.getJSONObject(i).getString("rc_id").equals(res.getString("asset_rcId"))){
                                    windowType.put("data", disasters.getJSONObject(i).toString());
                                    Bitmap bmImg=null;
                                    try{
                                        // The same warning icon address is fetched for each row. A
                                        // failed fetch skips that row.
                                        bmImg = Ion.with(getContext()).load(Splash.cs.getBaseUrl()+"assets/img/warning_icon.png").withBitmap().resize(iconSize, iconSize).asBitmap().get();
                                        MarkerOptions markerOption = new MarkerOptions()
                                                .position(new LatLng(disasters.getJSONObject(i).getDouble("lat"), disasters.getJSONObject(i).getDouble("lng")))
                                                .icon(BitmapDescriptorFactory.fromBitmap(bmImg)).snippet(windowType.toString());
                                        Marker marker = addMarker(mMap, markerOption);
                                        DisMarkerList disInfo = new DisMarkerList(marker,disasters.getJSONObject(i).getInt("id"),bmImg,disasters.getJSONObject(i));
                                        disMarkers.add(disInfo);
                                    }catch(Exception e){e.printStackTrace();}
                                }
                            }
                        }catch(Exception e){}
                        Looper.myLooper().quit();
                    }
                });
                Looper.loop();
            }
        };
        myThread = new Thread(myRunnable);
        myThread.start();

    }

    /**
     * Draws amber markers tagged "amber". Unlike disasters, there is no response-center filter, so
     * each row is plotted.
     */
    private void implementAmber(final JSONArray amber)throws Exception {
        Thread myThread;
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                //the icons are downloaded here, on this thread's own looper, and the markers added on the main thread
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            JSONObject windowType = new JSONObject();
                            windowType.put("type", "amber");
                            // The shared windowType has its data overwritten per row, and each
                            // marker keeps the text taken when its options were built.
                            for (int i = 0; i < amber.length(); i++) {
                                windowType.put("data", amber.getJSONObject(i).toString());
                                Bitmap bmImg=null;
                                try{
                                    bmImg = Ion.with(getContext()).load(Splash.cs.getBaseUrl()+"assets/img/amber_icon.png").withBitmap().resize(iconSize, iconSize).asBitmap().get();
                                    MarkerOptions markerOption = new MarkerOptions()
                                            .position(new LatLng(amber.getJSONObject(i).getDouble("lat"), amber.getJSONObject(i).getDouble("lng")))
                                            .icon(BitmapDescriptorFactory.fromBitmap(bmImg)).snippet(windowType.toString());
                                    Marker marker = addMarker(mMap, markerOption);
                                    AmberMarkerList amberInfo = new AmberMarkerList(marker,amber.getJSONObject(i).getInt("id"),bmImg,amber.getJSONObject(i));
                                    ambMarkers.add(amberInfo);
                                }catch(Exception e){e.printStackTrace();}
                            }
                        }catch(Exception e){}
                        Looper.myLooper().quit();
                    }
                });
                Looper.loop();
            }
        };
        myThread = new Thread(myRunnable);
        myThread.start();
    }

    /**
     * The "amber" extra adds or removes an amber marker through updateAmber.
     */
    private BroadcastReceiver amber = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                String amber = intent.getStringExtra("amber");
                updateAmber(new JSONObject(amber));

            }catch(Exception e){
            }
        }

    };

    /**
     * When update is "add", builds an amber marker from amberdata the same way implementAmber
     * does. Any other value removes the marker whose id matches.
     */
    private void updateAmber(JSONObject amber) throws Exception{

        if(amber.getJSONObject("amberdata").getString("update").equals("add")){
            JSONObject windowType = new JSONObject();
            windowType.put("type", "amber");
            windowType.put("data", amber.getJSONObject("amberdata").toString());
            Bitmap bmImg=null;
            try{
                bmImg = Ion.with(getContext()).load(Splash.cs.getBaseUrl()+"assets/img/amber_icon.png").withBitmap().resize(iconSize, iconSize).asBitmap().get();
                MarkerOptions markerOption = new MarkerOptions()
                        .position(new LatLng(amber.getJSONObject("amberdata").getDouble("lat"), amber.getJSONObject("amberdata").getDouble("lng")))
                        .icon(BitmapDescriptorFactory.fromBitmap(bmImg)).snippet(windowType.toString());
                Marker marker = mMap.addMarker(markerOption);
                AmberMarkerList amberInfo = new AmberMarkerList(marker,amber.getJSONObject("amberdata").getInt("id"),bmImg,amber.getJSONObject("amberdata"));
                ambMarkers.add(amberInfo);
            }catch(Exception e){e.printStackTrace();}

        }else{
            // An unknown id finds nothing, so nothing is removed.
            AmberMarkerList mb = findAmberbyId(amber.getJSONObject("amberdata").getInt("id"));
            if(mb!=null){
                mb.getTheMarker().remove();
            }
        }

    }
    /**
     * Linear search of ambMarkers by id. Returns null when none matches.
     */
    private AmberMarkerList findAmberbyId(int amberId){
        AmberMarkerList list = null;
        for(AmberMarkerList a: ambMarkers){
            if(a.getAmberId() == amberId){
                list = a;
                break;
            }
        }
        return list;
    }
    /**
     * Linear search of disMarkers by id. Returns null when none matches.
     */
    private DisMarkerList findDisasterbyId(int disasterId){
        DisMarkerList list = null;
        for(DisMarkerList a: disMarkers){
            if(a.getDisasterId() == disasterId){
                list = a;
                break;
            }
        }
        return list;
    }
    /**
     * The "dnotification" extra adds or removes a disaster marker through updateDisaster.
     */
    private BroadcastReceiver dnotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                String dnotification = intent.getStringExtra("dnotification");
                updateDisaster(new JSONObject(dnotification));
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    };

    /**
     * When update is "add", adds a disaster marker only for this user's response center. Any other
     * value removes the marker with the matching id.
     */
    private void updateDisaster(JSONObject adata) throws Exception{
        if(adata.getJSONObject("d").getString("update").equals("add")){
            // Same rc filter as implementDisaster, so live additions follow the load rules.
            if(adata.getJSONObject("d").getString("rc_id").equals(res.getString("asset_rcId"))){
                JSONObject windowType = new JSONObject();
                windowType.put("type", "d");
                windowType.put("data",adata.getJSONObject("d").toString());
                Bitmap bmImg=null;
                try{
                    bmImg = Ion.with(getContext()).load(Splash.cs.getBaseUrl()+"assets/img/warning_icon.png").withBitmap().resize(iconSize, iconSize).asBitmap().get();
                    MarkerOptions markerOption = new MarkerOptions()
                            .position(new LatLng(adata.getJSONObject("d").getDouble("lat"), adata.getJSONObject("d").getDouble("lng")))
                            .icon(BitmapDescriptorFactory.fromBitmap(bmImg)).snippet(windowType.toString());
                    Marker marker = mMap.addMarker(markerOption);
                    DisMarkerList disInfo = new DisMarkerList(marker,adata.getJSONObject("d").getInt("id"),bmImg,adata.getJSONObject("d"));
                    disMarkers.add(disInfo);
                }catch(Exception e){e.printStackTrace();}

            }
        }else{
            DisMarkerList mb = findDisasterbyId(adata.getJSONObject("d").getInt("id"));
            if(mb!=null){
                mb.getTheMarker().remove();
            }
        }
    }

    /**
     * The "asset" extra changes an asset marker's visibility through updateAssetsMarker.
     */
    private BroadcastReceiver isconnected = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            try{
                JSONObject asset = new JSONObject(intent.getStringExtra("asset"));
                updateAssetsMarker(asset);
            }catch(Exception e){}
        }
    };
    /**
     * Assets without a holder or without a marker are left alone.
     */
    private void updateAssetsMarker(JSONObject theAsset) {
    try{
        AssetsMarkerList myAss = findAssetMarker(theAsset.getInt("aid"));
        if(myAss!= null){
            if(myAss.getTheMarker()!= null){
                // A thestatus of "0" hides the marker. Any other value shows it.
                if(theAsset.getString("thestatus").equals("0")){
                    if(myAss.getTheMarker()!=null){
                        myAss.getTheMarker().setVisible(false);
                    }
                }else{
                    if(myAss.getTheMarker()!=null){
                        myAss.getTheMarker().setVisible(true);
                    }
                }
            }
        }


    }catch (Exception e){}
    }

    /**
     * Sets the map type from the checked radio button. Before onMapReady, mMap is null and the
     * change is ignored.
     */
    private RadioGroup.OnCheckedChangeListener radChanged = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, @IdRes int i) {
            int checkedId = radioGroup.getCheckedRadioButtonId();
            if(checkedId == R.id.normal){
                if(mMap!=null){
                    mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }

            }
            if(checkedId == R.id.sat){
                if(mMap!=null){
                    mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
            }
            if(checkedId == R.id.ter){
                if(mMap!=null){
                    mMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                }
            }
        }
    };

    //amber updates
    private List<AmberMarkerList> ambMarkers = new CopyOnWriteArrayList<>();
    /**
     * Filled from background threads by implementDisaster and from the receivers by
     * updateDisaster.
     */
    private List<DisMarkerList> disMarkers = new CopyOnWriteArrayList<>();

    /**
     * Holder of a disaster marker with its icon and row, found by id in findDisasterbyId.
     */
    public class DisMarkerList{
        private int disaster_id;

        private Marker d_marker;
        private Bitmap icon;
        private JSONObject adata;
        public DisMarkerList(Marker m, int disaster_id, Bitmap icon, JSONObject adata) {

            this.disaster_id = disaster_id;
            this.d_marker = m;
            this.icon = icon;
            this.adata = adata;
        }
        protected void updateaMarker(Marker m) {
            this.d_marker = m;
        }
        protected int getDisasterId() {
            return disaster_id;
        }
        protected Marker getTheMarker(){
            return d_marker;
        }
        protected Bitmap getTheBitmap(){
            return icon;
        }
        protected JSONObject getaData(){
            return adata;
        }
    }
    /**
     * Holder of an amber marker with its icon and row, found by id in findAmberbyId.
     */
    public class AmberMarkerList{
        private int amber_id;

        private Marker amber_marker;
        private Bitmap icon;
        private JSONObject adata;
        public AmberMarkerList(Marker m, int amber_id, Bitmap icon, JSONObject adata) {

            this.amber_id = amber_id;
            this.amber_marker = m;
            this.icon = icon;
            this.adata = adata;
        }
        protected void updateaMarker(Marker m) {
            this.amber_marker = m;
        }
        protected int getAmberId() {
            return amber_id;
        }
        protected Marker getTheMarker(){
            return amber_marker;
        }
        protected Bitmap getTheBitmap(){
            return icon;
        }
        protected JSONObject getaData(){
            return adata;
        }

    }

    //Building fetching
    private List<theBuilding> bList = new ArrayList<theBuilding>();
    private ProgressBar bLoading;
    private RadioGroup butgroup;
    /**
     * Buttons looked up in onViewCreated, except updateHelp, which is the update button of the
     * help dialog opened last.
     */
    private Button followMe, reqAss, updateHelp, hideasset;
    private Button pendingTask;


    /**
     * Posts to the buildings endpoint and plots the reply's data array on a new thread. A failure
     * at any step is silent.
     */
    private void getBuildings(){
        try{
            JSONObject para = new JSONObject();
            para.put("rt","ajax");
            String url = Splash.cs.getBaseUrl()+"ajax/getBuildings";
            PostRequest.getInstance().Post(para, url,
                    new PostRequestListener<String>() {
                @Override
                public void onStatusFalse() { }

                @Override
                public void onError(String object) {}

                @Override
                public void onResult(String object) {
                    try{
                        final JSONObject obj = new JSONObject(object);
                        //the icons are downloaded off the main thread
                        new Thread() {
                            @Override
                            public void run() {
                                try{
                                    // plotTheBuildings has to run on this thread, because it calls
                                    // addMarker, which may not be called from the main thread.
                                    plotTheBuildings(obj.getJSONArray("data"));
                                }catch(Exception e){}
                            }
                        }.start();
                    }catch(Exception e){}
                }

                @Override
                public void onPreRequest() { }
            });
        }catch(Exception e){}
    }
    /**
     * Adds one "building" marker per row, with the full row as snippet data, and keeps each in
     * bList. A row whose icon or fields fail is skipped.
     */
    private void plotTheBuildings(final JSONArray buildings){
        for(int i = 0; i<buildings.length(); i++){
            theBuilding bInfo;
            try {
                JSONObject windowType = new JSONObject();
                windowType.put("type", "building");
                windowType.put("data", buildings.getJSONObject(i).toString());
                Bitmap bmImg = null;
                try {
                    // Buildings with bldg_dangerous_goods equal to 1 use the bzMarker icon file,
                    // and others use bMarker.
                    if (buildings.getJSONObject(i).getInt("bldg_dangerous_goods") == 1) {
                        bmImg = Ion.with(getContext()).load(Splash.cs.getBaseUrl()+"assets/building_type/" + buildings.getJSONObject(i).getString("bzMarker")).withBitmap().resize(iconSize, iconSize).asBitmap().get();
                    } else {
                        bmImg = Ion.with(getContext()).load(Splash.cs.getBaseUrl()+"assets/building_type/" + buildings.getJSONObject(i).getString("bMarker")).withBitmap().resize(iconSize, iconSize).asBitmap().get();
                    }
                    MarkerOptions markerOption = new MarkerOptions()
                            .position(new LatLng(buildings.getJSONObject(i).getDouble("bldg_address_lat"), buildings.getJSONObject(i).getDouble("bldg_address_lang")))
                            .icon(BitmapDescriptorFactory.fromBitmap(bmImg)).snippet(windowType.toString());

                    Marker marker = addMarker(mMap, markerOption);
                    // The holder keeps the marker, the row, the icon, the name and the numeric
                    // bldgID.
                    bInfo = new theBuilding(marker, buildings.getJSONObject(i), bmImg,buildings.getJSONObject(i).getString("bldg_name"),buildings.getJSONObject(i).getInt("bldgID"));
                    bList.add(bInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }catch(Exception e){}
        }
    }
    /**
     * Holder of a building marker, its row, icon, name and id.
     */
    private class theBuilding{
        private Marker theMarker;
        private JSONObject data;
        private Bitmap icon;
        private String buildingName;
        private int buildingId;

        public theBuilding(Marker m, JSONObject data, Bitmap icon,String bName, int bId){
            this.theMarker = m;
            this.data = data;
            this.icon = icon;
            this.buildingName = bName;
            this.buildingId = bId;
        }

        protected Marker getTheMarker(){
            return theMarker;
        }
        protected JSONObject getData(){
            return data;
        }
        protected Bitmap getIcon(){
            return icon;
        }
        private String getBuildingName(){
            return  buildingName;
        }
    }

    /**
     * Posts bldgID to the building info endpoint. Its onResult fills the building, attachment,
     * vehicle and hazardous-goods sections of d, then shows holders and hides bLoading.
     */
    private void getTheBuildingInfo(String buildingId){
        try{
            JSONObject param = new JSONObject();
            param.put("bldgID",buildingId);
            String url = Splash.cs.getMresponse()+"getbuildinginfo";
            PostRequest.getInstance().Post(param, url,
                    new PostRequestListener<String>() {
                        @Override
                        public void onStatusFalse() {}

                        @Override
                        public void onError(String object) {}

                        @Override
                        public void onResult(String object) {
                            try{
                                JSONObject obj = new JSONObject(object);

                                JSONObject theData = obj.getJSONObject("data");
                                try{
                                    JSONObject building = theData.getJSONObject("bldg");
                                    //buildinginfo
                                    TextView uidText = (TextView)d.findViewById(R.id.uidText);
                                    // Each field is written into d, so d has to be the building
                                    // dialog opened by addMapEvent.
                                    uidText.setText(building.getString("bldg_id"));
                                    TextView dBNameText = (TextView)d.findViewById(R.id.dBNameText);
                                    dBNameText.setText(building.getString("bldg_name"));
                                    TextView dbAddressText = (TextView)d.findViewById(R.id.dbAddressText);
                                    dbAddressText.setText(building.getString("bldg_address"));
                                    TextView dbcyText = (TextView)d.findViewById(R.id.dbcyText);
                                    dbcyText.setText(building.getString("bldg_construction_date"));
                                    TextView dbtcText = (TextView)d.findViewById(R.id.dbtcText);
                                    dbtcText.setText(building.getString("bldg_construction_type"));
                                    TextView dbBuildingContractText = (TextView)d.findViewById(R.id.dbBuildingContractText);
                                    dbBuildingContractText.setText(building.getString("bldg_cantact_name"));
                                    TextView dBboafsText = (TextView)d.findViewById(R.id.dBboafsText);
                                    dBboafsText.setText(building.getString("bldg_owner_address"));
                                    TextView dboccupantbname = (TextView)d.findViewById(R.id.dboccupantbname);
                                    dboccupantbname.setText(building.getString("bldg_occupant_name"));
                                    TextView dbbodc = (TextView)d.findViewById(R.id.dbbodc);
                                    dbbodc.setText(building.getString("bldg_occupant_designated_contact"));
                                    TextView dbdhlockboxText = (TextView)d.findViewById(R.id.dbdhlockboxText);
                                    // Flag fields hold "1" for yes, and any other value shows
                                    // "NO".
                                    dbdhlockboxText.setText(building.getString("bldg_lockbox").equals("1")?"YES":"NO");
                                    // With a lockbox, its location and contents rows become
                                    // visible and are filled.
                                    if(building.getString("bldg_lockbox").equals("1")){
                                        TextView wlocklocatedlab = (TextView)d.findViewById(R.id.wlocklocatedlab);
                                        wlocklocatedlab.setVisibility(View.VISIBLE);
                                        TextView wlocklocated = (TextView)d.findViewById(R.id.wlocklocated);
                                        wlocklocated.setVisibility(View.VISIBLE);
                                        wlocklocated.setText(building.getString("bldg_lockbox_loc"));

                                        TextView winsidelockboxlab = (TextView)d.findViewById(R.id.winsidelockboxlab);
                                        winsidelockboxlab.setVisibility(View.VISIBLE);
                                        TextView winsidelockbox = (TextView)d.findViewById(R.id.winsidelockbox);
                                        winsidelockbox.setVisibility(View.VISIBLE);
                                        winsidelockbox.setText(building.getString("bldg_lockbox_val"));
                                    }
                                    TextView dbdobaText = (TextView)d.findViewById(R.id.dbdobaText);
                                    dbdobaText.setText(building.getString("bldg_activity"));
                                    TextView dbadgsiboavText = (TextView)d.findViewById(R.id.dbadgsiboavText);
                                    dbadgsiboavText.setText(building.getString("bldg_dangerous_goods").equals("1")?"YES":"NO");
                                    TextView abNtoResponderText = (TextView)d.findViewById(R.id.abNtoResponderText);
                                    abNtoResponderText.setText(building.getString("bldg_responders_note"));
                                    TextView dbaswhText = (TextView)d.findViewById(R.id.dbaswhText);
                                    dbaswhText.setText(building.getString("bldg_staff"));
                                    TextView dbnwdText = (TextView)d.findViewById(R.id.dbnwdText);
                                    dbnwdText.setText(building.getString("bldg_working_days"));
                                    TextView dbpsibText = (TextView)d.findViewById(R.id.dbpsibText);
                                    dbpsibText.setText(building.getString("bldg_stayin").equals("1")?"YES":"NO");
                                    // Stay-in details are shown only when bldg_stayin is "1".
                                    if(building.getString("bldg_stayin").equals("1")){
                                        TextView stayingLab = (TextView)d.findViewById(R.id.stayingLab);
                                        stayingLab.setVisibility(View.VISIBLE);
                                        TextView stayingText = (TextView)d.findViewById(R.id.stayingText);
                                        stayingText.setText(building.getString("bldg_stayin_loc"));
                                        stayingText.setVisibility(View.VISIBLE);
                                    }
                                    TextView dbalcText = (TextView)d.findViewById(R.id.dbalcText);
                                    dbalcText.setText(building.getString("bldg_animals").equals("1")?"YES":"NO");
                                    // Animal description and location rows are shown only when
                                    // bldg_animals is "1".
                                    if(building.getString("bldg_animals").equals("1")){
                                        TextView stayingAnimalsLab = (TextView)d.findViewById(R.id.stayingAnimalsLab);
                                        stayingAnimalsLab.setVisibility(View.VISIBLE);
                                        TextView stayingAnimalsText = (TextView)d.findViewById(R.id.stayingAnimalsText);
                                        stayingAnimalsText.setVisibility(View.VISIBLE);
                                        stayingAnimalsText.setText(building.getString("bldg_animals_desc"));

                                        TextView animalfoundlab = (TextView)d.findViewById(R.id.animalfoundlab);
                                        animalfoundlab.setVisibility(View.VISIBLE);
                                        TextView animalfoundtext = (TextView)d.findViewById(R.id.animalfoundtext);
                                        animalfoundtext.setVisibility(View.VISIBLE);
                                        animalfoundtext.setText(building.getString("bldg_animals_loc"));
                                    }

                                }catch(Exception e){e.printStackTrace();}

                                try{
                                    // The attachment list gets a fresh adapter, and each file is
                                    // downloaded with a blocking get and added as a bitmap. A
                                    // failed file is skipped.
                                    JSONArray attachment = theData.getJSONArray("attachment");
                                    //attachment
                                    ListView dbAttachment = (ListView)d.findViewById(R.id.dbAttachment);
                                    if(attachment!=null){

                                        baa = new BuildingAttachmentAdapter(getContext(),R.layout.building_att_row);
                                        dbAttachment.setAdapter(baa);
                                        for(int a = 0; a<attachment.length(); a++){
                                            try{

                                                Bitmap bmImg = Ion.with(getContext()).load(Splash.cs.getBaseUrl()+"assets/attachment/"+attachment.getJSONObject(a).getString("aFilename")).asBitmap().get();
                                                baa.add(bmImg);
                                            }catch(Exception e){}
                                        }
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();

                                }

                                try{
                                    JSONArray vehicles = theData.getJSONArray("vehicle");
                                    //vehicles
                                    if(vehicles!=null){
                                        // One inflated row per vehicle: quantity, type, contents
                                        // and comment.
                                        TableLayout vdgoods = (TableLayout)d.findViewById(R.id.vdgoods);
                                        for(int v = 0; v<vehicles.length();v++){
                                            LayoutInflater inflaterbody = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
                                            LinearLayout rowbody = (LinearLayout)inflaterbody.inflate(R.layout.vehicle_table_row,null);
                                            TextView nocountbody = (TextView)rowbody.findViewById(R.id.nocount);
                                            TextView vtypebody = (TextView)rowbody.findViewById(R.id.vtype);
                                            TextView vcontentsbody = (TextView)rowbody.findViewById(R.id.vcontents);
                                            TextView vcommentsbody  = (TextView)rowbody.findViewById(R.id.vcomments);
                                            nocountbody.setText(vehicles.getJSONObject(v).getString("vQty"));
                                            vtypebody.setText(vehicles.getJSONObject(v).getString("vType"));
                                            vcontentsbody.setText(vehicles.getJSONObject(v).getString("vContent"));
                                            vcommentsbody.setText(vehicles.getJSONObject(v).getString("vComment"));
                                            // Inserting at index v keeps the rows in array order
                                            // from the top of the table.
                                            vdgoods.addView(rowbody,v);
                                        }
                                    }
                                }catch(Exception e){
                                    e.printStackTrace();
                                }

                                try{
                                    // Joins hazards to materials where hazard did equals material
                                    // hId. For example, hazard did 3 with two materials whose hId
                                    // is 3 gives two rows, each carrying that hazard's dDesc.
                                    JSONArray hazardInfs = theData.getJSONArray("hazardInf");
                                    JSONArray materials = theData.getJSONArray("material");
                                    ListView dbgoodslist = (ListView)d.findViewById(R.id.dbgoodslist);
                                    mpg = new MaterialperGoods(getContext(),R.layout.goods_name);
                                    dbgoodslist.setAdapter(mpg);
                                    if(hazardInfs!=null && materials!= null){
                                        for(int h = 0; h<hazardInfs.length();h++){
                                            for(int m = 0; m<materials.length();m++){
                                                if(hazardInfs.getJSONObject(h).getInt("did")==materials.getJSONObject(m).getInt("hId")){
                                                    GoodsMaterials gms = new GoodsMaterials(hazardInfs.getJSONObject(h).getString("dDesc"),materials.getJSONObject(m));
                                                    mpg.add(gms);
                                                }
                                            }
                                        }
                                        // Sets the list's height to fit every row, so the whole
                                        // list shows at once.
                                        setListViewHeightBasedOnChildren(dbgoodslist);
                                    }

                                }catch(Exception e){
                                    e.printStackTrace();
                                }

                                // The sections become visible only after all three parts have been
                                // attempted.
                                holders.setVisibility(View.VISIBLE);
                            }catch(Exception e){
                                e.printStackTrace();
                            }
                            // Hidden when the reply has been handled, whether it parsed or not.
                            bLoading.setVisibility(View.GONE);

                        }

                        @Override
                        public void onPreRequest() {
                                    bLoading.setVisibility(View.VISIBLE);
                                }
                    });

        }catch(Exception e){e.printStackTrace();}
    }
    private BuildingAttachmentAdapter baa;
    private MaterialperGoods mpg;
    private LinearLayout holders;
    /**
     * Sets a ListView's height to the sum of its rows' measured heights plus the dividers between
     * them. With 3 rows of 40 px and a 2 px divider, the height is 120 + 2 × 2 = 124.
     */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null)
            return;

        // Width keeps the list's width with UNSPECIFIED mode, so each row measures at its own
        // preferred width.
        int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // Each call passes the previous row back as the convertView. An adapter that reuses it
            // keeps the layout params set on the first row.
            view = listAdapter.getView(i, view, listView);
            if (i == 0)
                view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

            view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // A list of n rows has n − 1 dividers between them.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Linear search of wpLists, this user's waypoints, by wid. Returns null when none matches.
     */
    private WaypointMarkerProp findMyWayPoint(String wid) {
        WaypointMarkerProp pwp = null;
        for(WaypointMarkerProp pwps: wpLists){
            if(pwps.wid.equals(wid)){
                pwp = pwps;
                break;
            }
        }
        return pwp;

    }
    //Recent Waypoint Updates
    private List<WaypointMarkerProp> wpLists = new CopyOnWriteArrayList<>();

    /**
     * The "waypoint" extra carries an action plus waypointdata and goes to processwaypoint.
     */
    private BroadcastReceiver waypoint = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try{
                JSONObject data = new JSONObject(intent.getStringExtra("waypoint"));
                processwaypoint(data);
            }catch(Exception e){
                e.printStackTrace();
            }

        }
    };

    /**
     * Applies live waypoint changes. "add" draws a broadcast waypoint of this user's response
     * center. "edit" updates, creates or removes another asset's waypoint. "remove" deletes
     * another asset's waypoint.
     */
    private void processwaypoint(JSONObject data) throws Exception{
        String action = data.getString("action");
        if(action.equals("add")){
            JSONObject waypointdata = data.getJSONObject("waypointdata");
            // Added only when broadcast is "yes" and the rc matches. The icon follows the same
            // color rules as at load.
            if (waypointdata.getString("broadcast").equals("yes")) {
                if (waypointdata.getString("asset_rcId").equals(res.getString("asset_rcId"))) {
                    JSONObject windowType = new JSONObject();
                    windowType.put("type", "owp");
                    BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.red_waymarker);
                    if(waypointdata.getString("wcolor").equalsIgnoreCase("Black")){
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.black_waymarker);
                    }
                    if(waypointdata.getString("wcolor").equalsIgnoreCase("Blue")){
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.blue_waymarker);
                    }
                    if(waypointdata.getString("wcolor").equalsIgnoreCase("Gray")){
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.gray_waymarker);
                    }
                    if(waypointdata.getString("wcolor").equalsIgnoreCase("Red")){
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.red_waymarker);
                    }
                    if(waypointdata.getString("wcolor").equalsIgnoreCase("Yellow")){
                        icon = BitmapDescriptorFactory.fromResource(R.drawable.yello_waymarker);
                    }
                    try {
                        windowType.put("data", waypointdata.getString("wid"));
                        newMarker = new MarkerOptions()
                                .position(new LatLng(waypointdata.getDouble("lat"), waypointdata.getDouble("lng")))
                                .icon(icon).snippet(windowType.toString());
                        // The marker is added directly on the map here. The holder goes into
                        // pwpLists as another staff member's waypoint.
                        Marker m = mMap.addMarker(newMarker);
                        PWaypointMarkerProp pwml = new PWaypointMarkerProp(waypointdata, m,waypointdata.getString("wid"),waypointdata.getString("login_id"));
                        pwpLists.add(pwml);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // Edits concern only waypoints of other assets, since waypoints whose aid equals res aid
        // are skipped.
        if(action.equals("edit")){
            JSONObject waypointdata = data.getJSONObject("waypointdata");
            String wid = waypointdata.getString("wid");
            String aid = waypointdata.getString("aid");
            // An own waypoint is left alone.
            if (!aid.equals(res.getString("aid"))) {

                PWaypointMarkerProp pwp = findWayPoint(wid);
                if (waypointdata.getString("broadcast").equals("yes")) {
                    if (pwp != null) {
                        // The old coordinates are compared before updateTheData replaces the row,
                        // so this check has to come first.
                        if ((pwp.theData.getDouble("lat") != waypointdata.getDouble("lat")) || ((pwp.theData.getDouble("lng") != waypointdata.getDouble("lng")))) {
                            pwp.setNewLatLng(new LatLng(waypointdata.getDouble("lat"), waypointdata.getDouble("lng")));
                        }
                        // Replacing the row also recolors the marker through editIcon.
                        pwp.updateTheData(waypointdata);
                    } else {
                        JSONObject windowType = new JSONObject();
                        windowType.put("type", "owp");
                        try {
                            windowType.put("data", waypointdata.getString("wid"));
                            // An edited waypoint not yet known is created with the pwaymarker
                            // icon, not a color-based one.
                            newMarker = new MarkerOptions()
                                    .position(new LatLng(waypointdata.getDouble("lat"), waypointdata.getDouble("lng")))
                                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.pwaymarker)).snippet(windowType.toString());
                            Marker m = mMap.addMarker(newMarker);
                            PWaypointMarkerProp pwml = new PWaypointMarkerProp(waypointdata, m,waypointdata.getString("wid"),waypointdata.getString("login_id"));
                            pwpLists.add(pwml);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    // A waypoint no longer broadcast is taken off the map.
                    PRemovewpinwplist(wid);
                }

            }
        }
        // Removal also skips this user's own waypoints.
        if(action.equals("remove")){
            JSONObject waypointdata = data.getJSONObject("waypointdata");
            String wid = waypointdata.getString("wid");
            String aid = waypointdata.getString("aid");

            if(!aid.equals(res.getString("aid"))){
                PRemovewpinwplist(wid);
            }
        }

    }

    /**
     * Holder of one of this user's waypoints, found by wid in findMyWayPoint.
     */
    private class WaypointMarkerProp{
        public JSONObject theData;
        public Marker theMarker;
        public String wid, login_id;
        public WaypointMarkerProp(JSONObject theData, Marker theMarker,String wid, String login_id){
            this.theData = theData;
            this.theMarker = theMarker;
            this.wid = wid;
            this.login_id = login_id;
        }
        /**Updates the stored position of the waypoint*/
        public void setNewLatLng(LatLng theLL){
            try{
                theData.put("lat",theLL.latitude);
                theData.put("lng",theLL.longitude);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        public void updateTheMarker(Marker newMarker){
            this.theMarker = newMarker;
        }
        /**
         * Replaces the row only. The marker's icon is not refreshed here.
         */
        public void updateTheData(JSONObject Newdata){
            this.theData = Newdata;
        }
        public void updateTheProxAddress(String newAddress){
            try{
                theData.put("proxadd",newAddress);
            }catch (Exception e){}
        }
    }

    /**
     * Holder of another staff member's waypoint, found by wid in findWayPoint. Unlike the
     * own-waypoint holder, it moves its marker and recolors it when its data changes.
     */
    private class PWaypointMarkerProp{
        public JSONObject theData;
        public Marker theMarker;
        public String wid, login_id;
        public PWaypointMarkerProp(JSONObject theData, Marker theMarker,String wid, String login_id){
            this.theData = theData;
            this.theMarker = theMarker;
            this.wid = wid;
            this.login_id = login_id;
        }
        /**Updates the stored position of the waypoint and moves its marker*/
        public void setNewLatLng(LatLng theLL){
            try{
                theData.put("lat",theLL.latitude);
                theData.put("lng",theLL.longitude);
                theMarker.setPosition(theLL);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        public void updateTheMarker(Marker newMarker){
            this.theMarker = newMarker;
        }
        /**
         * Recolors right away, so a changed wcolor shows on the map.
         */
        public void updateTheData(JSONObject Newdata){
            this.theData = Newdata;
            editIcon();
        }
        /**
         * Same color rules as at load: red by default, then the last matching color, ignoring
         * case.
         */
        public void editIcon(){
            try{
                BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.red_waymarker);
                if(theData.getString("wcolor").equalsIgnoreCase("Black")){
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.black_waymarker);
                }
                if(theData.getString("wcolor").equalsIgnoreCase("Blue")){
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.blue_waymarker);
                }
                if(theData.getString("wcolor").equalsIgnoreCase("Gray")){
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.gray_waymarker);
                }
                if(theData.getString("wcolor").equalsIgnoreCase("Red")){
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.red_waymarker);
                }
                if(theData.getString("wcolor").equalsIgnoreCase("Yellow")){
                    icon = BitmapDescriptorFactory.fromResource(R.drawable.yello_waymarker);
                }
                theMarker.setIcon(icon);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        public void updateTheProxAddress(String newAddress){
            try{
                theData.put("proxadd",newAddress);
            }catch (Exception e){}
        }
        /**
         * Writes a new broadcast value into the stored row.
         */
        public void updateBroadCast(String what){
            try{
                theData.put("broadcast",what);
            }catch (Exception e){}
        }
    }
}
