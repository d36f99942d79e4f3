/*
 * Shows a map of bases, centers and waypoints loaded from a server, and lets the user add, drag,
 * edit, hide or show and remove waypoints. onCreate prepares shared preferences, the progress
 * dialog and the request singletons. onCreateView parses the stored login JSON into res, which
 * supplies login_id, aid and asset_rcId to every request. onMapReady calls loadTheMap, which
 * builds the markers and then calls customInfoWindow, which in turn calls addMapEvent, so click
 * and drag handling starts only after the map data has been processed. Each marker's snippet is a
 * JSON object with a type ("w", "wp" or "rc") and an id, which the handlers use to find the
 * matching record in theMarkers, wpLists or rcMarkerLists.
 */
package ca.solredor.staffapp;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ca.solredor.staffapp.CustomGallery.CustomGallery;
import ca.solredor.staffapp.CustomGallery.GalleryAdapter;
import ca.solredor.staffapp.LongRunning.LongRunningActionCallback;
import ca.solredor.staffapp.LongRunning.LongRunningActionDispatcher;
import ca.solredor.staffapp.RequestManager.PostRequest;
import ca.solredor.staffapp.RequestManager.PostRequestListener;
import ca.solredor.staffapp.SelectImageAndVideo.ActionBoth;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.json.JSONArray;
import org.json.JSONObject;

public class WayPoints extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerDragListener {
    private SharedPreferences sharedPreferences;
    private Handler handler;
    /**
     * Login data parsed in onCreateView. If that parse throws, res stays null. Each request
     * builder then throws inside its own try block, and that exception is caught there.
     */
    private JSONObject res;
    /**
     * Replaced every time a long-running action starts, so it only refers to the most recent map
     * load or dialog image download.
     */
    private LongRunningActionDispatcher dispatcher;
    /**
     * One progress dialog shared by every post request. Each request's onPreRequest shows it, and
     * each outcome dismisses it. Once a failure path calls setCancelable(true), nothing shown here
     * sets it back to false.
     */
    private ProgressDialog prog;
    /**
     * Assigned in onMapReady. The marker-building code, the info window adapter and the listeners
     * all require it to be set.
     */
    protected GoogleMap mMap;
    protected Location location;
    private SupportMapFragment supportMapFragment;
    /**
     * Detail dialog for the last clicked info window. It is recreated on each click, and the
     * update, remove and broadcast callbacks dismiss it when they succeed.
     */
    private AppCompatDialog dialog;
    /**
     * Scratch MarkerOptions that every marker-building path overwrites before each use.
     */
    private MarkerOptions newMarker;
    /**
     * Add-waypoint dialog. addWayPointMarker calls isShowing on it, so it must have been created
     * before a waypoint is added.
     */
    private AppCompatDialog waypointadd;
    /**
     * Set only by the waypoint detail dialog and read by editThePoint. The add dialog uses a local
     * spinner with the same name instead.
     */
    private Spinner waypoint_color;
    private TextView address;
    private GridView gridGallery;
    /**
     * Holds the attachments picked for a new waypoint. When its count is above zero, saving goes
     * through the multipart upload instead of the plain JSON post.
     */
    private GalleryAdapter adapter;
    private String TAG="WAYPOINT";
    ImageLoader imageLoader;
    /**
     * Request code for which onActivityResult clears the attachment adapter when the result is
     * RESULT_OK.
     */
    private static final int CLEAR_ADAPTER = 100;
    /**
     * Request code for the picker that executeTheBrowser starts. onActivityResult matches it
     * before reading the picked paths.
     */
    private static final int PICK_IMAGE_MULTIPLE = 569;
    private AppCompatDialog uploadDialog;
    private Button butCancel;
    private TextView upload_percent;
    private TextView upload_text;
    private ProgressBar upload_progress;
    private MultipartUploadRequest mup;
    /**
     * Id returned by startUpload. The cancel button passes it to UploadService.stopUpload.
     */
    private String uploadId;
    /**
     * These two fields point at the edit views of the last waypoint detail dialog, which
     * editThePoint reads. The add dialog uses locals with the same names.
     */
    private EditText subjectadd;
    private EditText descadd;
    /**
     * Base markers built by loadTheMap and searched by findMarker through the id stored in each
     * snippet.
     */
    private ArrayList<MarkerList> theMarkers = new ArrayList<MarkerList>();
    private ArrayList<RcMarkerList> rcMarkerLists = new ArrayList<>();
    private String[] yesNo = new String[]{"yes", "no"};
    /**
     * Taken from ScreenSize.theSize() and passed to Ion's resize as both the width and the height
     * of downloaded base and center icons.
     */
    private int iconSize;
    private ScreenSize screenSize;
    /**
     * Waypoints currently on the map, keyed by their wid string. Loaded waypoints appear here only
     * if their asset_rcId matches the user's.
     */
    private ArrayList<WaypointMarkerProp> wpLists = new ArrayList<WaypointMarkerProp>();
    private List<LatLng> points = new ArrayList<>();



    /**
     * Runs before the view exists. It sets up the request singletons with a context, so the
     * no-argument PostRequest.getInstance() used later refers to an instance created here.
     */
    @Override
    public void onCreate(Bundle saveInstanceState)
    {
        super.onCreate(saveInstanceState);
        RequestManagerPost.getInstance(getContext());
        sharedPreferences=getContext().getSharedPreferences(AppConfig.SHARED_PREF_NAME,Context.MODE_PRIVATE);
        screenSize=new ScreenSize(getActivity());
        iconSize=screenSize.theSize();
        dialog=new AppCompatDialog(getContext());
        PostRequest.getInstance(getContext());
        prog =new ProgressDialog(getContext());
        // The dialog is not cancellable, so the user cannot dismiss it while a request runs. Only
        // the failure paths make it cancellable.
        prog.setMessage("Working..");
        prog.setCancelable(false);
    }

    /**
     * Builds the default display options and initializes the shared ImageLoader that the gallery
     * adapter and the scroll listener use. The no_media drawable covers both an empty URI and a
     * failed load. delayBeforeLoading waits 1000 ms. Power-of-two sampling and RGB_565 (2 bytes
     * per pixel instead of 4 for ARGB_8888) keep the decoded thumbnails small.
     */
    private void initImageLoader() {
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.progress_animation)
                .showImageForEmptyUri(R.drawable.no_media).showImageOnFail(R.drawable.no_media)
                .resetViewBeforeLoading(false).delayBeforeLoading(1000)
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2).displayer(new SimpleBitmapDisplayer())
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(
                getContext()).defaultDisplayImageOptions(defaultOptions);

        ImageLoaderConfiguration config = builder.build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v=inflater.inflate(R.layout.waypoint_fragment_layout,container,false);
        // The map fragment is declared inside this fragment's layout, so it is looked up through
        // the child fragment manager rather than the activity's.
        supportMapFragment=(SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.waypointmap);
        try {
            // The stored login JSON may be missing or invalid. The exception is caught, and res
            // then stays null.
            res=new JSONObject(sharedPreferences.getString(AppConfig.RES_SHARED_PREF,null));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return v;
    }



    @Override
    public void onViewCreated(View v, Bundle savedInstanceState)
    {
        // The map is requested only while the static Google API client is connected. Otherwise
        // onMapReady never runs, and no markers or listeners are installed.
        if(PemsResponderService.mGoogleApiClient.isConnected())
        {
            supportMapFragment.getMapAsync(this);
        }

        // The image loader must be initialized before the GalleryAdapter is built, because the
        // adapter receives it.
        initImageLoader();
        adapter = new GalleryAdapter(getContext(), imageLoader);

    }


    /**
     * Posts to the broadcaster endpoint whether waypoint wid should be broadcast ("yes" or "no").
     * Every outcome dismisses the progress dialog. Failures, a status of false and a body that
     * cannot be parsed show an alert. A success also closes the open detail dialog.
     */
    private void broadcastnot(String what, String wid)
    {
        try{
            JSONObject obj=new JSONObject();
            obj.put("login_id",res.getString("login_id"));
            obj.put("aid",res.getString("aid"));
            obj.put("broadcast",what);
            obj.put("wid",wid);

            // onPreRequest shows the progress dialog before the post is sent, and each of the
            // other three callbacks is expected to dismiss it.
            PostRequest.getInstance().Post(obj, Splash.cs.getMresponse()+"broadcaster", new PostRequestListener<String>() {
                @Override
                public void onStatusFalse() {

                    if(prog.isShowing()){ prog.dismiss(); }
                    if(dialog!=null && dialog.isShowing()){ dialog.dismiss(); }
                    ErrorMessage("Opps!! Something went wrong while we proccess your request.");
                }

                @Override
                public void onError(String object) {
                    if(prog.isShowing()){ prog.dismiss(); }
                    if(dialog!=null && dialog.isShowing()){ dialog.dismiss(); }
                    ErrorMessage("Opps!! Something went wrong while we proccess your request.");
                }

                @Override
                public void onResult(String object) {
                    try{
                        JSONObject result=new JSONObject(object);
                        if(result.getBoolean("status"))
                        {
                            if(prog.isShowing()){ prog.dismiss(); }
                            if(dialog!=null && dialog.isShowing()){ dialog.dismiss(); }
                        }
                        else{
                            if(dialog!=null && dialog.isShowing()){ dialog.dismiss(); }
                            if(prog.isShowing()){ prog.dismiss(); }
                            ErrorMessage("Opps!! Something went wrong while we proccess your request.");
                        }
                    }
                    catch (Exception e)
                    {
                        // A body that cannot be parsed dismisses the progress dialog but leaves
                        // the detail dialog open behind the alert.
                        e.printStackTrace();
                        if(prog.isShowing()){ prog.dismiss(); }
                        ErrorMessage("Opps!! Something went wrong while we proccess your request.");
                    }
                }

                @Override
                public void onPreRequest() {
                    prog.show();
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Either fine or coarse location permission is enough. Without both, the method does nothing.
     * loadTheMap then never runs, so the info window adapter and the click and drag listeners are
     * never installed.
     */
    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        mMap=googleMap;
        if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            mMap.setBuildingsEnabled(true);
            // setMyLocationEnabled needs a location permission, which is why it sits inside the
            // permission check.
            mMap.setMyLocationEnabled(true);
            location=LocationServices.FusedLocationApi.getLastLocation(PemsResponderService.mGoogleApiClient);
            // no last known location yet: keep the default camera position
            if(location!=null)
            {
                LatLng loc=new LatLng(location.getLatitude(),location.getLongitude());
                // Zoom level 14 is a street-level view around the last known position.
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(loc, 14.0f));
            }
            // loadTheMap runs even when no last location is available, so markers still load with
            // the default camera position.
            loadTheMap();
        }
    }



    /**
     * Linear search over rcMarkerLists. It returns the first entry whose center id equals rc_id,
     * or null when no entry matches.
     */
    private RcMarkerList findRcMarker(int rc_id) {
        RcMarkerList list=null;
        Iterator<RcMarkerList> iterator=rcMarkerLists.iterator();
        while (iterator.hasNext())
        {
            list=iterator.next();
            if(rc_id==list.getrc_id())
            {
                return  list;
            }
        }
        return null;
    }


    /**
     * Posts the login fields to the getmap endpoint. When the response has status true, the three
     * marker sets are built inside a long-running action, and customInfoWindow runs when that
     * action finishes. A status of false does nothing, and a network error shows a toast, so in
     * both cases no click or drag handling is installed.
     */
    private void loadTheMap()
    {
        String url= Splash.cs.gethostmapi()+"/getmap";
        final StringRequest stringRequest=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    final JSONObject obj=new JSONObject(response);
                    if(obj.getBoolean("status"))
                    {
                        // The callback ignores both the result and the error, so the info window
                        // adapter and the listeners are installed whatever happened inside the
                        // callable.
                        dispatcher=new LongRunningActionDispatcher<>(getContext(), new LongRunningActionCallback() {
                            @Override
                            public void onLongRunningActionFinished(String result, Exception error) {
                                customInfoWindow();
                            }
                        });

                        // The callable handles bases, waypoints and centers, each in its own try
                        // block, so a missing or malformed array skips only that section. Ion's
                        // get() waits for each icon download to finish before the marker is added.
                        dispatcher.startLongRunningAction(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {

                                obj.getJSONArray("da");
                                try {
                                    JSONArray mapData=obj.getJSONArray("mapData");
                                    // windowType is reused across iterations. Each pass overwrites
                                    // "data" before toString() copies it into the snippet, so each
                                    // marker still gets its own id.
                                    JSONObject windowType=new JSONObject();
                                    windowType.put("type","w");
                                    for(int x=0; x < mapData.length(); x++)
                                    {
                                        Bitmap bmImg=null;
                                        try {
                                            // A failed icon download leaves bmImg null and is not
                                            // reported. iconSize sets both the width and the height
                                            // of the icon.
                                            bmImg=Ion.with(getContext()).load(Splash.cs.imagehost()+mapData.getJSONObject(x).getString("base_cat_icon")).withBitmap().resize(iconSize,iconSize).asBitmap().get();
                                        } catch (Exception e) {

                                        }

                                        try {

                                            // The base id is stored in the snippet as a string.
                                            // findMarker's callers turn it back into an int with
                                            // Integer.parseInt.
                                            windowType.put("data",mapData.getJSONObject(x).getString("base_ID"));

                                            newMarker=new MarkerOptions()
                                                    .position(new LatLng(mapData.getJSONObject(x).getDouble("base_lat"),mapData.getJSONObject(x).getDouble("base_lang")))
                                                    .icon(BitmapDescriptorFactory.fromBitmap(bmImg))
                                                    .snippet(windowType.toString());
                                            Marker m=TheHome.addMarker(mMap, newMarker);

                                            // The record keeps the downloaded bitmap and the raw
                                            // JSON, so the info window can show the icon and
                                            // details without another request.
                                            MarkerList ml=new MarkerList(m,mapData.getJSONObject(x).getInt("base_ID"),bmImg,mapData.getJSONObject(x));
                                            theMarkers.add(ml);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }



                                try {
                                    // Waypoints are drawn with a colored marker drawable. Red is
                                    // the default, so any wcolor other than Black, Blue, Gray or
                                    // Yellow stays red. The match ignores case, so "BLUE" gives
                                    // the blue marker.
                                    JSONArray wp=obj.getJSONArray("wp");
                                    JSONObject windowType=new JSONObject();
                                    windowType.put("type","w");
                                    for(int x=0; x < wp.length(); x++)
                                    {

                                        try {
                                            BitmapDescriptor icon=BitmapDescriptorFactory.fromResource(R.drawable.red_waymarker);

                                            if(wp.getJSONObject(x).getString("wcolor").equalsIgnoreCase("Black"))
                                                icon=BitmapDescriptorFactory.fromResource(R.drawable.black_waymarker);
                                            if(wp.getJSONObject(x).getString("wcolor").equalsIgnoreCase("Blue"))
                                                icon=BitmapDescriptorFactory.fromResource(R.drawable.blue_waymarker);
                                            if(wp.getJSONObject(x).getString("wcolor").equalsIgnoreCase("Gray"))
                                                icon=BitmapDescriptorFactory.fromResource(R.drawable.gray_waymarker);
                                            if(wp.getJSONObject(x).getString("wcolor").equalsIgnoreCase("Red"))
                                                icon=BitmapDescriptorFactory.fromResource(R.drawable.red_waymarker);
                                            if(wp.getJSONObject(x).getString("wcolor").equalsIgnoreCase("Yellow"))
                                                icon=BitmapDescriptorFactory.fromResource(R.drawable.yello_waymarker);
                                            // The type is set to "wp" on each iteration,
                                            // overwriting the "w" set when the object was created.
                                            windowType.put("type","wp");
                                            windowType.put("data",wp.getJSONObject(x).getString("wid"));

                                            // Only waypoints whose asset_rcId equals the logged-in
                                            // user's asset_rcId are drawn, and those markers are
                                            // draggable. For example, with a user asset_rcId of 7,
                                            // a waypoint with 9 gets no marker and no wpLists
                                            // entry.
                                            if(wp.getJSONObject(x).getInt("asset_rcId") == res.getInt("asset_rcId"))
                                            {
                                                newMarker=new MarkerOptions()
                                                        .position(new LatLng(wp.getJSONObject(x).getDouble("lat"),wp.getJSONObject(x).getDouble("lng")))
                                                        .draggable(true)
                                                        .icon(icon)
                                                        .snippet(windowType.toString());
                                                Marker m=TheHome.addMarker(mMap, newMarker);

                                                // The record is keyed by the wid string.
                                                // findWayPoint and the snippet lookups compare it
                                                // with String.equals.
                                                WaypointMarkerProp wml=new WaypointMarkerProp(wp.getJSONObject(x),m,wp.getJSONObject(x).getString("wid"),wp.getJSONObject(x).getString("login_id"));
                                                wpLists.add(wml);
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }





                                try {

                                    // Every center uses the same icon URL, imagehostRc() with
                                    // nothing appended, and it is downloaded once per center.
                                    JSONArray rc=obj.getJSONArray("rc");
                                    JSONObject windowType=new JSONObject();
                                    windowType.put("type","rc");
                                    for(int x=0; x < rc.length(); x++)
                                    {
                                        Bitmap bmImg=null;
                                        try {
                                            bmImg=Ion.with(getContext()).load(Splash.cs.imagehostRc()).withBitmap().resize(iconSize,iconSize).asBitmap().get();
                                        } catch (Exception e) {

                                        }
                                        try {
                                            // An exception for one center is swallowed silently,
                                            // and that center gets no marker or record.
                                            windowType.put("data",rc.getJSONObject(x).getString("center_id"));
                                            newMarker=new MarkerOptions()
                                                    .position(new LatLng(rc.getJSONObject(x).getDouble("center_lat"),rc.getJSONObject(x).getDouble("center_lang")))
                                                    .icon(BitmapDescriptorFactory.fromBitmap(bmImg))
                                                    .snippet(windowType.toString());
                                            Marker m=TheHome.addMarker(mMap, newMarker);

                                            RcMarkerList rml=new RcMarkerList(m,rc.getJSONObject(x).getInt("center_id"),bmImg,rc.getJSONObject(x));
                                            rcMarkerLists.add(rml);


                                        } catch (Exception e) {
                                        }

                                    }

                                } catch (Exception e) {
                                    Log.e(TAG,"ERROR:"+e.getMessage());
                                }

                                return null;
                            }
                        }, "Please wait", "Please wait while we are preparing your map.");
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getContext(),"Something went wrong..",Toast.LENGTH_LONG).show();
            }
        })
        {
            @Override
            protected Map<String, String> getParams() {
                // Volley sends these entries as form fields. username and user_id are the literal
                // "nothing". If res lacks login_id or aid, the exception is logged and the map
                // returned so far is sent as is.
                Map<String,String> params=new HashMap<String, String>();
                try{
                    params.put("username","nothing");
                    params.put("user_id","nothing");
                    params.put("login_id",res.getString("login_id"));
                    params.put("aid",res.getString("aid"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return params;
            }
        };

        // The request is queued on the Volley queue owned by the PostRequest singleton rather than
        // on a queue of its own.
        PostRequest.getInstance().requestQueue.add(stringRequest);

    }

    /**
     * Linear search over theMarkers that returns the first match or null. Callers parse the id out
     * of the snippet first, so a non-numeric id throws NumberFormatException before this runs.
     */
    private MarkerList findMarker(int base_id) {

        Iterator<MarkerList> iterator=theMarkers.iterator();
        MarkerList list=null;
        while (iterator.hasNext())
        {
            list=iterator.next();
            if(base_id==list.getBase_id())
            {
                return list;
            }
        }
        return null;
    }


    /**
     * Installs an adapter that fills only the body of the default info window frame, chosen by the
     * snippet type. If no type matches, or a lookup throws, v stays null, and Google Maps then
     * uses its default info window content. It then calls addMapEvent, so the listeners are
     * registered only after the adapter exists.
     */
    private void customInfoWindow()
    {
        mMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {
            @Override
            public View getInfoWindow(Marker marker) {
                // Returning null here keeps the default window frame and lets getInfoContents
                // supply only the content.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker)
            {
                View v=null;
                try {
                    // the snippet holds a JSON object with the marker type and its id
                    JSONObject params=new JSONObject(marker.getSnippet());
                    if(params.getString("type").equals("w"))
                    {
                        // Base window: the snippet id is parsed to an int, and the base's name,
                        // cached icon, first contact number and category are read from its stored
                        // JSON.
                        v=getActivity().getLayoutInflater().inflate(R.layout.base_infowindow,null);
                        MarkerList ml=findMarker(Integer.parseInt(params.getString("data")));
                        JSONObject data=ml.getbData();

                        TextView b_name=(TextView)v.findViewById(R.id.b_name);
                        b_name.setText("BASE NAME:"+data.getString("base_name"));

                        ImageView b_icon=(ImageView)v.findViewById(R.id.b_icon);
                        b_icon.setImageBitmap(ml.getTheBitmap());

                        TextView pnum=(TextView)v.findViewById(R.id.pnum);
                        pnum.setText("CONTACT #:"+data.getString("base_contact_num1"));

                        TextView cat=(TextView)v.findViewById(R.id.cat);
                        cat.setText("CATEGORY:"+data.getString("base_cat_desc"));

                    }






                    if(params.getString("type").equals("wp"))
                    {

                        // Waypoint window: if findWayPoint finds no record, the inflated layout is
                        // returned with its labels left unfilled.
                        v=getActivity().getLayoutInflater().inflate(R.layout.wp_info_window, null);
                        WaypointMarkerProp wp=findWayPoint(params.getString("data"));
                        TextView wp_subject=(TextView)v.findViewById(R.id.wp_subject);
                        TextView sched=(TextView)v.findViewById(R.id.sched);
                        if(wp!=null)
                        {
                            wp_subject.setText("Subject:"+wp.theData.getString("subject"));
                            // date_created is reformatted through StringFormat, which returns "NOT
                            // AVAILABLE" when the value does not match yyyy-MM-dd HH:mm.
                            sched.setText("Date Time:"+StringFormat(wp.theData.getString("date_created")));
                        }

                    }

                    if(params.getString("type").equals("rc"))
                    {

                        v=getActivity().getLayoutInflater().inflate(R.layout.rc_info_window,null);

                        // Center window: the snippet id is parsed to an int, and the center's
                        // name, cached icon and address are read from rcMarkerLists.
                        RcMarkerList rml=findRcMarker(Integer.parseInt(params.getString("data")));
                        JSONObject data=rml.getrData();

                        TextView r_name=(TextView)v.findViewById(R.id.r_name);
                        r_name.setText("Name:"+data.getString("center_name"));

                        ImageView r_icon=(ImageView)v.findViewById(R.id.r_icon);
                        r_icon.setImageBitmap(rml.getTheBitmap());

                        TextView r_address=(TextView)v.findViewById(R.id.r_address);
                        r_address.setText("Address:"+data.getString("center_address"));

                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                return v;

            }
        });



        addMapEvent();


    }

    /**
     * Parses dtStart with the pattern yyyy-MM-dd HH:mm and returns Date.toString(), which uses the
     * default time zone and the "EEE MMM dd HH:mm:ss zzz yyyy" layout. DateFormat.parse reads from
     * the start of the string, so trailing text such as seconds is ignored. A string that does not
     * start with the pattern returns "NOT AVAILABLE".
     */
    private String StringFormat(String dtStart) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String s;
        try {
            Date date = format.parse(dtStart);
            s = date.toString();
        } catch (ParseException e) {
            e.printStackTrace();
            return "NOT AVAILABLE";
        }
        return s;
    }

    /**
     * Wires three interactions. Tapping an info window opens a detail dialog for its marker type,
     * tapping the map opens the add-waypoint dialog at that point, and dragging a waypoint is
     * handled by this fragment's onMarkerDragEnd.
     */
    private void addMapEvent()
    {
        mMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
            @Override
            @RequiresApi(api = Build.VERSION_CODES.M)
            public void onInfoWindowClick(Marker marker)
            {
                try{
                    // A new dialog is built on every click, so the dialog field always refers to
                    // the detail dialog opened last.
                    dialog=new AppCompatDialog(getContext());
                    JSONObject params=new JSONObject(marker.getSnippet());
                    if(params.getString("type").equals("w"))
                    {
                        // Base branch: the text fields are filled right away, but the dialog is
                        // shown only in the dispatcher's callback, and only if no error reached
                        // it. The directions button is hidden.
                        dialog.setContentView(R.layout.dialog_additional_base_info);
                        final MarkerList list=findMarker(Integer.parseInt(params.getString("data")));
                        try {
                            final JSONObject data=list.getbData();
                            TextView base_name=(TextView)dialog.findViewById(R.id.base_name);
                            base_name.setText("BASE NAME:"+data.getString("base_name"));

                            final ImageView base_attachment=(ImageView)dialog.findViewById(R.id.base_attachment);
                            Button getDirection=(Button)dialog.findViewById(R.id.getDirection);

                            getDirection.setVisibility(View.GONE);

                            dispatcher=new LongRunningActionDispatcher<>(getContext(), new LongRunningActionCallback() {
                                @Override
                                public void onLongRunningActionFinished(String result, Exception error) {
                                    if(error!=null)
                                    {
                                        Toast.makeText(getContext(),"Opps Something went wrong.",Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        dialog.show();
                                    }
                                }
                            });

                            dispatcher.startLongRunningAction(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    try {
                                        // get() waits for the image callback, so the attachment or
                                        // the no_media fallback is set before the action finishes.
                                        // Download exceptions are swallowed, so the dialog still
                                        // shows.
                                        Ion.with(getContext()).load(Splash.cs.base_attx()+data.getString("base_att")).withBitmap().fadeIn(true).asBitmap().setCallback(new FutureCallback<Bitmap>() {
                                            @Override
                                            public void onCompleted(Exception e, Bitmap result) {
                                                if(result!=null)
                                                {
                                                    base_attachment.setImageBitmap(result);
                                                }
                                                else
                                                {
                                                    base_attachment.setImageResource(R.drawable.no_media);
                                                }
                                            }
                                        }).get();
                                    } catch (Exception e) {

                                    }
                                    return null;
                                }
                            }, "Please wait", "Please wait while we are preparing your map.");





                            TextView base_address=(TextView)dialog.findViewById(R.id.base_address);
                            base_address.setText("Address: "+data.getString("base_address"));

                            TextView base_pnum=(TextView)dialog.findViewById(R.id.base_pnum);
                            base_pnum.setText("CONTACT #:"+data.getString("base_contact_num1"));

                            TextView the_email=(TextView)dialog.findViewById(R.id.the_email);
                            the_email.setText("EMAIL:"+data.getString("base_email"));

                            TextView website=(TextView)dialog.findViewById(R.id.website);
                            website.setText("Website:"+data.getString("base_website"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    if(params.getString("type").equals("wp"))
                    {
                        dialog.setTitle("Map Waypoint Data");
                        // Waypoint branch: the dialog is filled from the record in wpLists, and
                        // show() is called only when that record exists.
                        dialog.setContentView(R.layout.wp_info_layout);
                        WaypointMarkerProp wp=findWayPoint(params.getString("data"));

                        ArrayList<String> list =new ArrayList<>();

                        if(wp!=null)
                        {
                            try{
                                // The attachment field is a JSON array encoded as a string. Each
                                // element becomes one list row. If the field cannot be parsed, the
                                // list stays empty.
                                JSONArray attxs=new JSONArray(wp.theData.getString("attachment"));
                                for(int x=0; x < attxs.length(); x++)
                                {
                                    list.add(attxs.get(x).toString());
                                }
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            ArrayAdapter<String> tadapter=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,list);


                            address=(TextView)dialog.findViewById(R.id.address);
                            Button editbut=(Button)dialog.findViewById(R.id.editbut);

                            ListView attlist=(ListView)dialog.findViewById(R.id.attlist);
                            attlist.setAdapter(tadapter);
                            attlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    try{
                                        Intent ft=new Intent(Intent.ACTION_VIEW);
                                        // Tapping a row opens the base URL plus "waypoint/" plus
                                        // the row's text with ACTION_VIEW. If no activity can open
                                        // it, the user gets a toast.
                                        ft.setData(Uri.parse(Splash.cs.getBaseUrl()+"waypoint/"+adapterView.getItemAtPosition(i)));
                                        startActivity(ft);
                                    }
                                    catch (Exception e)
                                    {
                                        Toast.makeText(getContext(),"Unable to open this link.",Toast.LENGTH_LONG).show();
                                    }

                                }
                            });
                            // Each of the three buttons carries the wid in its tag, and
                            // wpbuttonactions reads the tag to know which waypoint to act on.
                            editbut.setTag(params.getString("data"));

                            Button removebut=(Button)dialog.findViewById(R.id.removebut);
                            removebut.setTag(params.getString("data"));
                            Button showwp=(Button)dialog.findViewById(R.id.showwp);
                            showwp.setTag(params.getString("data"));

                            editbut.setOnClickListener(wpbuttonactions);
                            removebut.setOnClickListener(wpbuttonactions);
                            showwp.setOnClickListener(wpbuttonactions);

                            // The button label reflects the stored broadcast flag. Any value other
                            // than "yes" shows HIDDEN.
                            if(wp.theData.getString("broadcast").equals("yes"))
                            {
                                showwp.setText("VISIBLE");
                            }
                            else
                            {
                                showwp.setText("HIDDEN");
                            }


                            // The stored color is matched to the spinner entries from
                            // R.array.waypoint_color, ignoring case. The last match wins, and a
                            // color with no match selects index 0.
                            String[] col=getResources().getStringArray(R.array.waypoint_color);
                            int position=0;
                            String thecolor=wp.theData.getString("wcolor");
                            for(int x=0; x < col.length; x++)
                            {
                                if(thecolor.equalsIgnoreCase(col[x]))
                                {
                                    position=x;
                                }
                            }
                            waypoint_color=(Spinner)dialog.findViewById(R.id.waypoint_color);
                            waypoint_color.setSelection(position);


                            // These go into fields rather than locals because editThePoint reads
                            // them later, when the edit button is clicked.
                            subjectadd=(EditText)dialog.findViewById(R.id.subjectadd);
                            descadd=(EditText)dialog.findViewById(R.id.descadd);


                            address.setText(wp.theData.getString("proxadd"));
                            subjectadd.setText(wp.theData.getString("subject"));
                            descadd.setText(wp.theData.getString("desc"));

                                dialog.show();

                        }

                    }

                    if(params.getString("type").equals("rc"))
                    {

                        // Center branch: it downloads the attachment like the base branch, but
                        // unlike that branch it also calls show() directly after starting the
                        // download.
                        dialog.setContentView(R.layout.rc_additional_info);

                        RcMarkerList list=findRcMarker(Integer.parseInt(params.getString("data")));
                        try {
                            final JSONObject data=list.getrData();
                            TextView rc_name=(TextView)dialog.findViewById(R.id.rc_name);
                            TextView rc_address=(TextView)dialog.findViewById(R.id.rc_address);
                            rc_name.setText("CENTER NAME:"+data.getString("center_name"));
                            rc_address.setText("Address: "+data.getString("center_address"));

                            final ImageView r_attachment=(ImageView)dialog.findViewById(R.id.r_attachment);

                            dispatcher=new LongRunningActionDispatcher<>(getContext(), new LongRunningActionCallback() {
                                @Override
                                public void onLongRunningActionFinished(String result, Exception error) {
                                    if(error!=null)
                                    {
                                        Toast.makeText(getContext(),"Opps Something went wrong.",Toast.LENGTH_SHORT).show();
                                    }
                                    else
                                    {
                                        dialog.show();
                                    }
                                }
                            });

                            dispatcher.startLongRunningAction(new Callable<Void>() {
                                @Override
                                public Void call() throws Exception {
                                    try {
                                        Ion.with(getContext()).load(Splash.cs.rc_attx()+data.getString("center_att")).withBitmap().asBitmap().setCallback(new FutureCallback<Bitmap>() {
                                            @Override
                                            public void onCompleted(Exception e, Bitmap result) {
                                                if(result!=null)
                                                {
                                                    r_attachment.setImageBitmap(result);
                                                }
                                                else
                                                {
                                                    r_attachment.setImageResource(R.drawable.no_media);
                                                }
                                            }
                                        }).get();
                                    } catch (Exception e) {

                                    }
                                    return null;
                                }
                            }, "Please wait", "Please wait while we are preparing your map.");


                            TextView rc_pnum=(TextView)dialog.findViewById(R.id.rc_pnum);
                            rc_pnum.setText("CONTACT #:"+data.getString("center_contact"));

                            TextView rc_email=(TextView)dialog.findViewById(R.id.rc_email);
                            rc_email.setText("EMAIL:"+data.getString("center_email"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dialog.show();
                    }



                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                // The info window is hidden after the click is handled, so it does not remain
                // above the dialog.
                if(marker.isInfoWindowShown())
                {
                    marker.hideInfoWindow();
                }

            }
        });


        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(final LatLng ll) {
                executeAddWaypoints(ll);
            }
        });
        // Only waypoint markers are created draggable, so only they can trigger drag callbacks.
        mMap.setOnMarkerDragListener(this);
    }

    /**
     * Builds and shows the add-waypoint dialog for the tapped point on the UI thread. The dialog
     * is new each time, but it reuses the shared attachment adapter, so attachments picked earlier
     * stay in the grid until the dismiss listener or a CLEAR_ADAPTER result clears them.
     */
    private void executeAddWaypoints(final LatLng ll) {

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try{
                    waypointadd=new AppCompatDialog(getContext());
                    waypointadd.setContentView(R.layout.addwaypoints_layout);
                    waypointadd.setTitle("Map Waypoint Data");

                    final Spinner broadcast=(Spinner)waypointadd.findViewById(R.id.broadcast);

                    final Spinner waypoint_color=(Spinner)waypointadd.findViewById(R.id.waypoint_color);


                    final TextView address=(TextView)waypointadd.findViewById(R.id.address);

                    Button setbut=(Button)waypointadd.findViewById(R.id.setbut);
                    Button addtt=(Button)waypointadd.findViewById(R.id.addtt);


                    final EditText subjectadd=(EditText)waypointadd.findViewById(R.id.subjectadd);
                    final EditText descadd=(EditText)waypointadd.findViewById(R.id.descadd);

                    gridGallery = (GridView) waypointadd.findViewById(R.id.gridGallery);
                    gridGallery.setFastScrollEnabled(true);
                    gridGallery.setHorizontalScrollBarEnabled(true);

                    PauseOnScrollListener listener = new PauseOnScrollListener(
                            imageLoader, true, true);
                    gridGallery.setOnScrollListener(listener);

                    gridGallery.setAdapter(adapter);

                    adapter.setMultiplePick(false);

                    waypointadd.show();

                    // getTheAddress runs after show(), so the dialog appears first and the address
                    // text is filled in afterwards.
                    final JSONObject addresstr=getTheAddress(ll);
                    if(addresstr !=null)
                    {
                        // The four parts are joined with single spaces, and missing parts are
                        // empty strings. For example, parts "A", "", "S", "C" give "A  S C" with a
                        // double space.
                        address.setText(
                                addresstr.getString("address")+" "+
                                        addresstr.getString("city")+" "+
                                        addresstr.getString("state")+" "+
                                        addresstr.getString("country")
                        );
                    }
                    else {
                        address.setText("Can not determine the address.");
                    }




                    setbut.setOnClickListener(new View.OnClickListener() {
                        @RequiresApi(api = Build.VERSION_CODES.M)
                        @Override
                        public void onClick(View view) {

                            // The subject is checked before the description, so only one toast
                            // appears per click.
                            if(subjectadd.getText().toString().isEmpty())
                            {
                                Toast.makeText(getContext(),"Please enter a subject for your waypoint.",Toast.LENGTH_SHORT).show();
                            }
                            else if(descadd.getText().toString().isEmpty())
                            {
                                Toast.makeText(getContext(),"Please enter a description for your waypoint.",Toast.LENGTH_SHORT).show();
                            }
                            else {
                                try {


                                    // Both branches send the same fields. center_id comes from the
                                    // user's asset_rcId, and lat and lng are the tapped
                                    // coordinates.
                                    if(adapter.getCount() > 0)
                                    {
                                        ArrayList<CustomGallery> theData=adapter.getAllData();
                                        sendTheWayPointWithAttachment(new JSONObject().put(
                                                "subject", subjectadd.getText().toString())
                                                .put("desc",descadd.getText().toString())
                                                .put("proxadd",address.getText().toString())
                                                .put("lat",ll.latitude)
                                                .put("lng",ll.longitude)
                                                .put("broadcast",broadcast.getSelectedItem().toString())
                                                .put("center_id",res.getString("asset_rcId"))
                                                .put("wcolor",waypoint_color.getSelectedItem().toString())
                                                ,theData
                                        );
                                    }
                                    else{
                                        sendTheWayPoint(new JSONObject().put(
                                                "subject", subjectadd.getText().toString())
                                                .put("desc",descadd.getText().toString())
                                                .put("proxadd",address.getText().toString())
                                                .put("lat",ll.latitude)
                                                .put("lng",ll.longitude)
                                                .put("broadcast",broadcast.getSelectedItem().toString())
                                                .put("center_id",res.getString("asset_rcId"))
                                                .put("wcolor",waypoint_color.getSelectedItem().toString()));
                                    }



                                } catch (Exception e)
                                {
                                   e.printStackTrace();
                                }
                            }

                        }
                    });

                    // Opens the image and video picker. The chosen paths arrive in
                    // onActivityResult and are added to the grid.
                    addtt.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            executeTheBrowser();
                        }
                    });




                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

            }
        });



    }

    /**
     * Reverse-geocodes one result and returns its address line, city, state, country and postal
     * code, with any null or empty part turned into an empty string. Returns null when the
     * geocoder throws or returns no result, because get(0) then throws and the exception is
     * caught.
     */
    private JSONObject getTheAddress(final LatLng ll)
    {

        JSONObject object=null;
        try {
            Geocoder geocoder;
            List<Address> addresses;
            geocoder = new Geocoder(getContext(), Locale.getDefault());

            // 1 = maximum number of results
            addresses = geocoder.getFromLocation(ll.latitude, ll.longitude, 1);


            String address=(addresses.get(0).getAddressLine(0)==null || addresses.get(0).getAddressLine(0).isEmpty())?"":addresses.get(0).getAddressLine(0);
            String city=(addresses.get(0).getLocality()==null || addresses.get(0).getLocality().isEmpty())?"":addresses.get(0).getLocality();
            String state=(addresses.get(0).getAdminArea()==null || addresses.get(0).getAdminArea().isEmpty())?"":addresses.get(0).getAdminArea();
            String country=(addresses.get(0).getCountryName()==null || addresses.get(0).getCountryName().isEmpty())?"":addresses.get(0).getCountryName();
            String postalCode=(addresses.get(0).getPostalCode()==null || addresses.get(0).getPostalCode().isEmpty())?"":addresses.get(0).getPostalCode();

            object=new JSONObject().put("address",address)
                    .put("city",city)
                    .put("state",state)
                    .put("country",country)
                    .put("postalCode",postalCode);

        } catch (Exception e) {

        }

        return  object;

    }

    /**
     * Adds aid and login_id to the waypoint fields and posts them to cwaypoint. When the response
     * has status true, addWayPointMarker draws the returned waypoint and closes both the progress
     * dialog and the add dialog.
     */
    private void sendTheWayPoint(JSONObject theData) {
        try{
            theData.put("aid",res.getString("aid"));
            theData.put("login_id",res.getString("login_id"));
            PostRequest.getInstance().Post(theData, Splash.cs.getMresponse() + "cwaypoint", new PostRequestListener<String>() {
                @Override
                public void onStatusFalse() {
                    // Re-enables cancelling so the dialog can be dismissed after an error.
                    prog.setCancelable(true);
                    if(prog.isShowing())
                    {
                        prog.dismiss();
                    }
                    ErrorMessage("Something is wrong while we add the waypoint. Please try again.");
                }

                @Override
                public void onError(String object) {
                    prog.setCancelable(true);
                    if(prog.isShowing())
                    {
                        prog.dismiss();
                    }
                    ErrorMessage("Something is wrong while we add the waypoint. Please try again.");
                }

                @Override
                public void onResult(String object) {
                    try {
                        JSONObject obj=new JSONObject(object);
                        if(obj.getBoolean("status"))
                        {
                            addWayPointMarker(obj.getJSONObject("waypoint"));
                        }
                    }
                    catch (Exception e)
                    {
                        if(prog.isShowing())
                        {
                            prog.dismiss();
                        }
                        // A body that cannot be parsed is routed through this listener's own
                        // onError, which shows the standard waypoint error alert.
                        onError("Something is wrong with the server. Please try again.");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPreRequest() {
                    prog.show();
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Shows a modal alert with the given text and an OK button that only dismisses it.
     */
    private void ErrorMessage(String errorString) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setMessage(errorString).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                });


        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }


    /**
     * Linear search over wpLists that returns the first record whose wid equals the given string,
     * or null when none matches.
     */
    private WaypointMarkerProp findWayPoint(String wid) {

        WaypointMarkerProp prop=null;
        Iterator<WaypointMarkerProp> iterator=wpLists.iterator();
        while (iterator.hasNext())
        {
            prop=iterator.next();
            if(prop.wid.equals(wid))
            {
                return prop;
            }
        }
        return null;

    }

    /**
     * For each record whose wid matches, removes the marker from the map and then removes the
     * record from wpLists.
     */
    private void Removewpinwplist(String wid) {

        for(int x=0; x < wpLists.size(); x++)
        {
            if(wpLists.get(x).wid.equals(wid))
            {
                wpLists.get(x).theMarker.remove();
                wpLists.remove(x);
            }
        }



    }

    /**
     * Draws a waypoint returned by the server, using the same color-to-drawable mapping as
     * loadTheMap, and stores it in wpLists. It then dismisses the progress dialog and the add
     * dialog. Missing fields throw, and the exception goes to the caller.
     */
    private void addWayPointMarker(JSONObject data) throws Exception
    {
        JSONObject windowType=new JSONObject();
        windowType.put("type","wp");
        windowType.put("data",data.getString("wid"));

        BitmapDescriptor icon=BitmapDescriptorFactory.fromResource(R.drawable.red_waymarker);

        if(data.getString("wcolor").equalsIgnoreCase("Black"))
            icon=BitmapDescriptorFactory.fromResource(R.drawable.black_waymarker);
        if(data.getString("wcolor").equalsIgnoreCase("Blue"))
            icon=BitmapDescriptorFactory.fromResource(R.drawable.blue_waymarker);
        if(data.getString("wcolor").equalsIgnoreCase("Gray"))
            icon=BitmapDescriptorFactory.fromResource(R.drawable.gray_waymarker);
        if(data.getString("wcolor").equalsIgnoreCase("Red"))
            icon=BitmapDescriptorFactory.fromResource(R.drawable.red_waymarker);
        if(data.getString("wcolor").equalsIgnoreCase("Yellow"))
            icon=BitmapDescriptorFactory.fromResource(R.drawable.yello_waymarker);


        newMarker=new MarkerOptions()
                .position(new LatLng(data.getDouble("lat"),data.getDouble("lng")))
                .icon(icon)
                .draggable(true)
                .snippet(windowType.toString());
        Marker m=mMap.addMarker(newMarker);

        WaypointMarkerProp wml=new WaypointMarkerProp(data,m,data.getString("wid"),data.getString("login_id"));
        wpLists.add(wml);
        if(prog.isShowing())
        {
            prog.dismiss();
        }

        if(waypointadd.isShowing())
        {
            waypointadd.dismiss();
        }
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    @Override
    public void onMarkerDrag(Marker marker) {

    }

    /**
     * When a waypoint drag ends, the stored lat and lng are updated, the nearest address is
     * recomputed, and the full record is sent to the server. Only markers whose snippet id is
     * found in wpLists are handled.
     */
    @Override
    public void onMarkerDragEnd(Marker marker)
    {
        try{
            WaypointMarkerProp wpm= findWayPoint(new JSONObject(marker.getSnippet()).getString("data"));
            if(wpm!=null)
            {
                // The new position is written into the record's JSON first, because
                // updateTheWaypointServer sends the subject, description and address from that
                // JSON.
                wpm.setNewLatLng(marker.getPosition());
                wpm.updateTheMarker(marker);

                JSONObject addresstr=getTheAddress(marker.getPosition());
                String address="";

                if(addresstr !=null)
                {
                    address=addresstr.getString("address")+" "+
                            addresstr.getString("city")+" "+
                            addresstr.getString("state")+" "+
                            addresstr.getString("country");
                }
                else {
                    address="Can not determine the address.";
                }

                wpm.updateTheProxAddress(address);
                updateTheWaypointServer(wpm,marker.getPosition());
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sends the waypoint's full record to cwaypoint with update set to "yes". The position is
     * passed separately, so a drag can send the new point while an edit resends the stored one. If
     * any listed field is missing from theData, the JSONException is caught and nothing is sent.
     */
    private void updateTheWaypointServer(WaypointMarkerProp newWpm, LatLng newPosition)
    {


        try
        {
            JSONObject theUpdate=new JSONObject();
            theUpdate.put("aid",res.getString("aid"));
            theUpdate.put("login_id",res.getString("login_id"));
            theUpdate.put("wid",newWpm.wid);
            theUpdate.put("lat",newPosition.latitude);
            theUpdate.put("lng",newPosition.longitude);
            theUpdate.put("subject", newWpm.theData.getString("subject"));
            theUpdate.put("desc", newWpm.theData.getString("desc"));
            theUpdate.put("proxadd", newWpm.theData.getString("proxadd"));
            theUpdate.put("timesched", newWpm.theData.getString("timesched"));
            theUpdate.put("datesched", newWpm.theData.getString("datesched"));
            theUpdate.put("wcolor", newWpm.theData.getString("wcolor"));
            theUpdate.put("update","yes");

            PostRequest.getInstance().Post(theUpdate, Splash.cs.getMresponse()+"cwaypoint", new PostRequestListener<String>() {
                @Override
                public void onStatusFalse() {
                    prog.setCancelable(true);
                    if(prog.isShowing())
                    {
                        prog.dismiss();
                    }
                    ErrorMessage("Something is wrong while we add the waypoint. Please try again.");
                }

                @Override
                public void onError(String object) {
                    prog.setCancelable(true);
                    if(prog.isShowing())
                    {
                        prog.dismiss();
                    }
                    ErrorMessage("Something is wrong while we add the waypoint. Please try again.");
                }

                @Override
                public void onResult(String object) {
                    try
                    {
                        JSONObject obj=new JSONObject(object);
                        if(obj.getBoolean("status"))
                        {
                            // On success, the server's copy of the waypoint replaces the local
                            // JSON, and the icon is refreshed from its color.
                            WaypointMarkerProp wp=findWayPoint(obj.getJSONObject("waypoint").getString("wid"));
                            wp.updateTheData(obj.getJSONObject("waypoint"));
                        }

                        if(prog.isShowing())
                        {
                            prog.dismiss();
                        }

                        // A successful update closes the detail dialog that started an edit. After
                        // a drag, it closes whatever detail dialog is still open.
                        if(dialog!=null && dialog.isShowing()){ dialog.dismiss(); }

                    }
                    catch (Exception e)
                    {
                        if(prog.isShowing())
                        {
                            prog.dismiss();
                        }
                        onError("Something is wrong with the server. Please try again.");
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPreRequest() {
                    prog.show();
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Links a waypoint's server JSON to its map marker, its wid and its login_id. The update
     * methods change theData in place, so the info windows, dialogs and update requests all read
     * the latest local values.
     */
    private class WaypointMarkerProp
    {
        public JSONObject theData;
        public Marker theMarker;
        public String wid;
        public String login_id;

        public WaypointMarkerProp(JSONObject theData, Marker theMarker, String wid, String login_id) {
            this.theData = theData;
            this.theMarker = theMarker;
            this.wid = wid;
            this.login_id = login_id;
        }

        /**
         * Stores the coordinates as doubles under the same lat and lng keys that the server JSON
         * uses.
         */
        public void setNewLatLng(LatLng theLL)
        {
            try{
                theData.put("lat",theLL.latitude);
                theData.put("lng",theLL.longitude);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        /**
         * Applies the same color-to-drawable mapping as loadTheMap, with red as the default, to
         * the marker that already exists.
         */
        public void editIcon()
        {
            try{
                BitmapDescriptor icon=BitmapDescriptorFactory.fromResource(R.drawable.red_waymarker);

                if(theData.getString("wcolor").equalsIgnoreCase("Black"))
                    icon=BitmapDescriptorFactory.fromResource(R.drawable.black_waymarker);
                if(theData.getString("wcolor").equalsIgnoreCase("Blue"))
                    icon=BitmapDescriptorFactory.fromResource(R.drawable.blue_waymarker);
                if(theData.getString("wcolor").equalsIgnoreCase("Gray"))
                    icon=BitmapDescriptorFactory.fromResource(R.drawable.gray_waymarker);
                if(theData.getString("wcolor").equalsIgnoreCase("Red"))
                    icon=BitmapDescriptorFactory.fromResource(R.drawable.red_waymarker);
                if(theData.getString("wcolor").equalsIgnoreCase("Yellow"))
                    icon=BitmapDescriptorFactory.fromResource(R.drawable.yello_waymarker);

                theMarker.setIcon(icon);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        public void updateTheMarker(Marker newMarker)
        {
            this.theMarker=newMarker;
        }


        /**
         * Replaces the whole JSON and refreshes the icon. The marker's position is not changed
         * here.
         */
        public void updateTheData(JSONObject Newdata)
        {
            this.theData=Newdata;
            editIcon();
        }

        /**
         * Errors from put are swallowed, and the old address is kept.
         */
        public void updateTheProxAddress(String newAddress) {
            try{
                theData.put("proxadd",newAddress);
            }
            catch (Exception e){}


        }
        public void updateBroadCast(String what) {
            try{
                theData.put("broadcast",what);
            }
            catch (Exception e){}

        }

    }


    /**
     * Saves the edit dialog's subject, description and color for waypoint wid. It requires the
     * edit dialog to have been opened, so that subjectadd, descadd and waypoint_color point at its
     * views. The local JSON is changed before the request is sent.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void editThePoint(String wid)
    {
        try {
            WaypointMarkerProp wp=findWayPoint(wid);
            if(subjectadd.getText().toString().isEmpty())
            {
                Toast.makeText(getContext(),"Please enter a subject for your waypoint.",Toast.LENGTH_SHORT).show();
            }
            else if(descadd.getText().toString().isEmpty())
            {
                Toast.makeText(getContext(),"Please enter a description for your waypoint.",Toast.LENGTH_SHORT).show();
            }
            else
            {
                wp.theData.put("subject",subjectadd.getText().toString());
                wp.theData.put("desc",descadd.getText().toString());
                wp.theData.put("wcolor",waypoint_color.getSelectedItem().toString());
                // The position sent is the one already stored, so an edit never moves the
                // waypoint.
                updateTheWaypointServer(wp,new LatLng(wp.theData.getDouble("lat"),wp.theData.getDouble("lng")));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts remove "yes" for waypoint wid to cwaypoint. In onResult the body is not read: the
     * dialogs are closed and the waypoint's marker and record are removed.
     */
    private void removeThePoint(final String wid)
    {
        try {
            JSONObject param=new JSONObject();
            param.put("aid",res.getString("aid"));
            param.put("login_id",res.getString("login_id"));
            param.put("wid",wid);
            param.put("remove","yes");

            PostRequest.getInstance().Post(param, Splash.cs.getMresponse() + "cwaypoint", new PostRequestListener<String>() {
                @Override
                public void onStatusFalse()
                {
                    prog.setCancelable(true);
                    if(prog.isShowing())
                    {
                        prog.dismiss();
                    }
                    ErrorMessage("Something is wrong while we remove the waypoint. Please try again.");
                }

                @Override
                public void onError(String object) {
                    prog.setCancelable(true);
                    if(prog.isShowing())
                    {
                        prog.dismiss();
                    }
                    ErrorMessage("Something is wrong while we remove the waypoint. Please try again.");
                }

                @Override
                public void onResult(String object)
                {
                    try {

                        if(prog.isShowing()){ prog.dismiss(); }
                        if(dialog!=null && dialog.isShowing()){ dialog.dismiss(); }
                        Removewpinwplist(wid);
                    }
                    catch (Exception e)
                    {
                        prog.setCancelable(true);
                        if(prog.isShowing())
                        {
                            prog.dismiss();
                        }
                        ErrorMessage("Oppss!! Something is wrong with the server. Please try again.");
                    }
                }

                @Override
                public void onPreRequest() {
                    prog.show();
                }
            });

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Flips the broadcast flag based on the local value. "yes" becomes "no", and any other value
     * becomes "yes". The button label and the local JSON change at once, without waiting for
     * broadcastnot's response.
     */
    private void updateBroadcast(String wid, View v)
    {
        try {
            WaypointMarkerProp wp=findWayPoint(wid);
            if(wp.theData.getString("broadcast").equals("yes"))
            {
                broadcastnot("no",wid);
                ((Button)v).setText("HIDDEN");
                wp.updateBroadCast("no");

            }
            else
            {
                broadcastnot("yes",wid);
                ((Button)v).setText("VISIBLE");
                wp.updateBroadCast("yes");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shared handler for the three buttons in the waypoint dialog. It chooses the action from the
     * view id and reads the wid from the view tag set when the dialog was built.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private  View.OnClickListener wpbuttonactions=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId())
            {
                case R.id.editbut:
                    editThePoint(view.getTag().toString());
                    break;

                case R.id.removebut:
                    removeThePoint(view.getTag().toString());
                    break;

                case R.id.showwp:
                    updateBroadcast(view.getTag().toString(),view);
                    break;

            }
        }
    };

    /**
     * Starts the image and video picker through its custom action. The result comes back under
     * PICK_IMAGE_MULTIPLE.
     */
    private void executeTheBrowser() {
        Intent i = new Intent(ActionBoth.ACTION_MULTIPLE_PICK);
        startActivityForResult(i, PICK_IMAGE_MULTIPLE);


    }

    /**
     * For a successful pick, each path in the "all_path" extra is wrapped in a CustomGallery item
     * and appended to the shared adapter. Results that are not OK leave the adapter unchanged.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CLEAR_ADAPTER && resultCode == Activity.RESULT_OK) {
            adapter.clear();
        } else if (requestCode == PICK_IMAGE_MULTIPLE && resultCode == Activity.RESULT_OK) {
            String[] all_path = data.getStringArrayExtra("all_path");

            ArrayList<CustomGallery> dataT = new ArrayList<CustomGallery>();

            for (String string : all_path) {
                CustomGallery item = new CustomGallery();
                item.sdcardPath = string;

                dataT.add(item);
            }

            adapter.addAll(dataT);
        }
    }

    /**
     * Creates the new waypoint through a multipart upload. It sends the same fields as
     * sendTheWayPoint, and each picked file goes under the repeated "uploaded[]" part. The
     * progress dialog cannot be cancelled until the delegate reports an error or a completion.
     * Exceptions before startUpload are swallowed, and the dialog stays open.
     */
    private void sendTheWayPointWithAttachment(JSONObject data, ArrayList<CustomGallery> att) {
        try{
            uploadDialog=new AppCompatDialog(getContext());
            uploadDialog.setContentView(R.layout.upload_progress);
            uploadDialog.setCancelable(false);
            uploadDialog.setTitle("Processing your notes..");
            uploadDialog.show();

            upload_progress=(ProgressBar)uploadDialog.findViewById(R.id.upload_progress);
            upload_text=(TextView)uploadDialog.findViewById(R.id.upload_text);
            upload_percent=(TextView)uploadDialog.findViewById(R.id.upload_percent);
            butCancel=(Button)uploadDialog.findViewById(R.id.butCancel);
            butCancel.setOnClickListener(cancelUpload);

            mup=new MultipartUploadRequest(getContext(), Splash.cs.getMresponse() + "cwaypoint");
            mup.addParameter("aid",res.getString("aid"));
            mup.addParameter("login_id",res.getString("login_id"));
            mup.addParameter("subject", data.getString("subject"));
            mup.addParameter("proxadd", data.getString("proxadd"));
            mup.addParameter("desc", data.getString("desc"));
            // lat and lng were stored as doubles. getString returns their decimal text, so the
            // form field is a plain number such as 45.5.
            mup.addParameter("lat", data.getString("lat"));
            mup.addParameter("lng", data.getString("lng"));
            mup.addParameter("center_id", data.getString("center_id"));
            mup.addParameter("broadcast", data.getString("broadcast"));
            mup.addParameter("wcolor", data.getString("wcolor"));

            for(CustomGallery atts : att) {
                mup.addFileToUpload(atts.sdcardPath, "uploaded[]");
            }

            mup.setDelegate(new UploadStatusDelegate() {
                @Override
                public void onProgress(Context context, UploadInfo uploadInfo) {
                    // getProgressPercent runs from 0 to 100 and fills the bar directly. The label
                    // adds the retry count.
                    upload_progress.setProgress(uploadInfo.getProgressPercent());
                    upload_text.setText("Time Elapse:"+uploadInfo.getElapsedTimeString()+" Upload Speed:"+uploadInfo.getUploadRateString());
                    upload_percent.setText(uploadInfo.getProgressPercent()+" %  Attemp:"+uploadInfo.getNumberOfRetries());
                }

                @Override
                public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                    exception.printStackTrace();
                    uploadDialog.setCancelable(true);
                    uploadDialog.setTitle("Notes Process failed");
                    upload_text.setText("Sorry! We are unable to process your report. Please try again!");
                    upload_percent.setVisibility(View.GONE);
                    upload_progress.setVisibility(View.GONE);
                }

                @Override
                public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {

                    try{
                        // The dismiss listener is attached only on completion, so the attachment
                        // grid is cleared only after a completed upload. After an error or a
                        // cancel, the picked files remain.
                        uploadDialog.setOnDismissListener(dismissListener);
                        butCancel.setText("CLOSE");
                        JSONObject obj=new JSONObject(serverResponse.getBodyAsString());
                        if(obj.getBoolean("status"))
                        {
                            // addWayPointMarker also dismisses the add dialog and the progress
                            // dialog, so only the upload dialog remains to show the outcome.
                            addWayPointMarker(obj.getJSONObject("waypoint"));
                        }
                        if(obj.getBoolean("status"))
                        {
                            uploadDialog.setCancelable(true);
                            uploadDialog.setTitle("Note");
                            upload_text.setText("Note added!");
                            upload_percent.setVisibility(View.GONE);
                            upload_progress.setVisibility(View.GONE);
                        }
                        else
                        {
                            uploadDialog.setCancelable(true);
                            uploadDialog.setTitle("Error");
                            upload_text.setText("The file you submit is too large, Please upload only atleast 64MB.");
                            upload_percent.setVisibility(View.GONE);
                            upload_progress.setVisibility(View.GONE);
                        }




                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        uploadDialog.setCancelable(true);
                        uploadDialog.setTitle("Note");
                        // A response body that cannot be parsed shows the same size message as a
                        // status of false.
                        upload_text.setText("The file you submit is too large, Please upload only atleast 64MB.");
                        upload_percent.setVisibility(View.GONE);
                        upload_progress.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onCancelled(Context context, UploadInfo uploadInfo) {
                    Log.e(TAG,"UPLOAD WAS CANCELLED:"+uploadInfo.toString());
                }
            });

            uploadId=mup.startUpload();
        }
        catch (Exception e)
        {

        }
    }

    /**
     * Stops the upload, if it still runs, and dismisses the progress dialog.
     */
    private View.OnClickListener cancelUpload=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // null until an upload has started
            if(uploadId!=null)
            {
                UploadService.stopUpload(uploadId);
            }
            if(uploadDialog!=null && uploadDialog.isShowing())
            {
                uploadDialog.dismiss();
            }
        }
    };


    /**
     * Empties the attachment adapter when the upload dialog closes, so the next add-waypoint
     * dialog starts with no attachments.
     */
    private DialogInterface.OnDismissListener dismissListener=new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            adapter.clear();
            adapter.notifyDataSetInvalidated();
        }
    };


    /**
     * A base marker together with its numeric id, its downloaded icon and its JSON. The bitmap is
     * null if the icon download failed.
     */
    public class MarkerList{

        private int base_id;
        private Marker theMarker;
        private Bitmap theBitmap;
        private JSONObject bData;

        public MarkerList(Marker m, int bid, Bitmap bm, JSONObject bdata)
        {
            this.base_id=bid;
            theMarker=m;
            theBitmap=bm;
            this.bData=bdata;

        }
        protected int getBase_id()
        {
            return base_id;
        }

        protected Marker getTheMarker()
        {
            return theMarker;
        }

        protected Bitmap getTheBitmap()
        {
            return theBitmap;
        }

        protected JSONObject getbData()
        {
            return bData;
        }
    }


    /**
     * A center marker together with its numeric center id, its downloaded icon and its JSON, read
     * by the center info window and the center detail dialog.
     */
    private class RcMarkerList{

        private int rc_id;
        private Marker theMarker;
        private Bitmap theBitmap;
        private JSONObject rData;

        public RcMarkerList(Marker m, int rcid, Bitmap bm, JSONObject rdata)
        {
            this.rc_id=rcid;
            theMarker=m;
            theBitmap=bm;
            this.rData=rdata;

        }
        protected int getrc_id()
        {
            return rc_id;
        }

        protected Marker getTheMarker()
        {
            return theMarker;
        }

        protected Bitmap getTheBitmap()
        {
            return theBitmap;
        }

        protected JSONObject getrData()
        {
            return rData;
        }
    }

}
