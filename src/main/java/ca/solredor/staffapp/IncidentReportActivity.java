/*
 * Collects an incident report made of a subject, a description and optional media files, and sends
 * it to the server. It adds the device's last known location and identifiers read from the stored
 * response JSON in shared preferences. File paths arrive either from the launching intent or from
 * a pick activity's result, and a GalleryAdapter holds them and shows them in a grid. Submission
 * first validates both text fields, then takes one of two paths: with files, a multipart upload
 * reports its progress into a custom dialog; with none, a JSON post through RequestManagerPost
 * drives a ProgressDialog. Once the upload completes, or the plain post reports success,
 * dismissing the dialog runs the shared dismiss listener, which clears the form and finishes the
 * activity.
 */
package ca.solredor.staffapp;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ca.solredor.staffapp.CustomGallery.CustomGallery;
import ca.solredor.staffapp.CustomGallery.GalleryAdapter;
import ca.solredor.staffapp.SelectImageAndVideo.ActionBoth;

import com.google.android.gms.location.LocationServices;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;

import net.gotev.uploadservice.MultipartUploadRequest;
import net.gotev.uploadservice.ServerResponse;
import net.gotev.uploadservice.UploadInfo;
import net.gotev.uploadservice.UploadService;
import net.gotev.uploadservice.UploadStatusDelegate;

import org.json.JSONObject;

/**
 * Handles clicks for its own add-file and submit buttons, so onClick switches on the clicked
 * view's id.
 */
public class IncidentReportActivity extends AppCompatActivity implements View.OnClickListener {

    private String TAG = IncidentReportActivity.class.getSimpleName();

    // INITIALIZE IMAGE LOADER
    ImageLoader imageLoader;
    /**
     * Multipart request of the file path, set only in sendNow; while it is non-null, the cancel
     * button also stops UploadService before it dismisses the dialog.
     */
    private MultipartUploadRequest mup;

    // LOAD PHONE IMAGE ADAPTER
    private GridView gridGallery;
    private Handler handler;
    /**
     * Holds the selected files; its count decides which submission path sendNow takes and which
     * exit prompt the back key shows.
     */
    private GalleryAdapter adapter;

    /**
     * Request codes matched in onActivityResult: CLEAR_ADAPTER empties the grid, and
     * PICK_IMAGE_MULTIPLE adds the returned paths.
     */
    private static final int CLEAR_ADAPTER=100, PICK_IMAGE_MULTIPLE=569;

    private SharedPreferences sharedPreferences;
    private EditText subject;
    private EditText short_desc;


    private AppVersionInfo di;
    private String phone;

    /**
     * Built together with the activity, before onCreate runs; Language only keeps the reference
     * and does not touch resources or files until Translate is called from onKeyDown.
     */
    private Language lang = new Language(this);

    /**
     * Parsed copy of the stored response; it is re-read in onResume and again at each submission,
     * and supplies aid, asset_contact_num1 and asset_rcId.
     */
    private JSONObject resdata = null;

    /**
     * Upload dialog widgets, looked up again each time sendNow builds a new dialog, then updated
     * from the upload delegate callbacks.
     */
    private AppCompatDialog uploadDialog;
    private ProgressBar upload_progress;
    private TextView upload_text,upload_percent;
    private Button butCancel;


    /**
     * Attached only once a server answer has arrived, so a dismissal from then on resets the form
     * and closes the activity; earlier dismissals leave what the user typed in place.
     */
    private DialogInterface.OnDismissListener dis = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            ClearAll();
        }
    };

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        setContentView(R.layout.incident_fragment);

        // The context-taking getInstance runs here first; sendNow later calls the no-argument
        // form.
        RequestManagerPost.getInstance(this);

        sharedPreferences = getSharedPreferences(AppConfig.SHARED_PREF_NAME, MODE_PRIVATE);
        di = new AppVersionInfo(this);


        // INITIALIZE IMAGE LOADER
        initImageLoader();
        // Runs after initImageLoader because it hands imageLoader to the scroll listener and to
        // the adapter; in the other order both would receive null.
        init();

        add_file = (Button) findViewById(R.id.add_file);
        add_file.setOnClickListener(this);

        submit_report_but = (Button) findViewById(R.id.submit_report_but);
        submit_report_but.setOnClickListener(this);


        subject = (EditText) findViewById(R.id.subject);
        short_desc = (EditText) findViewById(R.id.short_desc);

        try {
            // Paths may come with the launching intent as a string list; each one becomes a
            // CustomGallery item carrying only its sdcardPath. A missing extra gives null and the
            // grid stays empty.
            ArrayList<String> all_path = getIntent().getStringArrayListExtra("all_path");

            if (all_path != null) {

                ArrayList<CustomGallery> dataT = new ArrayList<CustomGallery>();

                for (String string : all_path) {
                    CustomGallery item = new CustomGallery();
                    item.sdcardPath = string;

                    dataT.add(item);

                }
                adapter.addAll(dataT);
            }

        } catch (Exception e) {
            // Any failure is only logged; the screen still opens, and the items collected so far
            // are not added because addAll comes after the loop.
            e.printStackTrace();
        }


    }

    @Override
    protected void onResume() {
        super.onResume();

        try {
            // Refreshes the stored response whenever the screen returns to the front. With no
            // stored value getString returns null and the JSONObject constructor throws, which is
            // only logged, so resdata keeps its previous value.
            resdata = new JSONObject(sharedPreferences.getString(AppConfig.RES_SHARED_PREF, null));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


        // FUNCTION TO LOAD UP IMAGE FOR SELECTION
    private void init() {

        handler = new Handler();
        gridGallery = (GridView) findViewById(R.id.gridGallery);
        gridGallery.setFastScrollEnabled(true);
        gridGallery.setHorizontalScrollBarEnabled(false);

        // The two true flags pause image loading while the grid is scrolled and while it is flung,
        // so decoding does not compete with scrolling.
        PauseOnScrollListener listener = new PauseOnScrollListener(imageLoader, true, true);
        gridGallery.setOnScrollListener(listener);

        adapter = new GalleryAdapter(getApplicationContext(), imageLoader);
        adapter.setMultiplePick(false);
        gridGallery.setAdapter(adapter);
    }

    /**
     * Creates a hidden cache folder on external storage, then gives the image loader its global
     * defaults.
     */
    private void initImageLoader() {
        String CACHE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.temp_tmp";
        new File(CACHE_DIR).mkdirs();

        StorageUtils.getOwnCacheDirectory(getBaseContext(), CACHE_DIR);

        // Defaults for every image: the loading animation while waiting, the no_media picture for
        // an empty path or a failed decode, a one-second delay before each load, power-of-two
        // downsampling and RGB_565 bitmaps, which use two bytes per pixel instead of four.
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
        // ImageLoader is a process-wide singleton; Universal Image Loader keeps the first
        // configuration passed to init and ignores, with a warning, any later init made without a
        // destroy.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both branches require RESULT_OK, so a cancelled picker leaves the grid unchanged.
        if (requestCode == CLEAR_ADAPTER && resultCode == RESULT_OK) {
            adapter.clear();

        }else if (requestCode == PICK_IMAGE_MULTIPLE && resultCode == RESULT_OK) {

            // The picker returns a String array here, unlike the ArrayList extra read in onCreate;
            // each path is wrapped in its own CustomGallery item.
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
     * Checks subject first, then description, and marks only the first empty one, so with both
     * blank the description error appears only after the subject is filled. Text is not trimmed,
     * so a field holding only spaces passes.
     */
    private boolean validate(){
        boolean valid=false;
        if(subject.getText().toString().isEmpty()){
            subject.setError("This is a required field!");
        }else if(short_desc.getText().toString().isEmpty()){
            short_desc.setError("This is a required field!");
        }else{
            valid=true;
        }

        return valid;
    }

    private void submitReport(){
        // Nothing is built or sent while either field is empty.
        if(validate()){
            sendNow();
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        // Dismissing here keeps the dialog windows from outliving the activity they are attached to.
        if(uploadDialog!=null){
            uploadDialog.dismiss();
        }
        if(pdb!=null){
            pdb.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_file:

                // Starts the pick activity by its action string; the chosen paths come back to
                // onActivityResult under PICK_IMAGE_MULTIPLE.
                Intent i = new Intent(ActionBoth.ACTION_MULTIPLE_PICK);
                startActivityForResult(i, PICK_IMAGE_MULTIPLE);


                break;

            case R.id.submit_report_but:

                submitReport();

                break;

        }
    }
    /**
     * Empties both fields and the grid and then finishes, so it closes the screen rather than
     * preparing a fresh report.
     */
    private void ClearAll(){
        subject.setText("");
        short_desc.setText("");
        adapter.clear();
        adapter.notifyDataSetInvalidated();
        finish();
    }



    /**
     * Progress dialog of the file-less path; onDestroy dismisses it when it exists.
     */
    private ProgressDialog pdb;
    private Button submit_report_but;
    private Button add_file;

    /**
     * Acts only while the upload dialog is showing. Before completion, dis is not attached yet, so
     * cancelling keeps the form filled; after onCompleted the same button, relabelled CLOSE,
     * dismisses the dialog and so runs dis.
     */
    private View.OnClickListener cancelUpload = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(uploadDialog!=null && uploadDialog.isShowing()){
                if(mup!=null){
                    stopService(new Intent(IncidentReportActivity.this, UploadService.class));
                }
                uploadDialog.dismiss();
            }
        }
    };
    private void sendNow(){
        // Any selected file sends the report as a multipart upload; with none it goes as a JSON
        // post.
        if(adapter.getCount()>0){

            // A new dialog is built on every call; setCancelable(false) keeps the user from
            // backing out until a callback makes it cancelable again.
            uploadDialog = new AppCompatDialog(this);
            uploadDialog.setContentView(R.layout.upload_progress);
            uploadDialog.setCancelable(false);
            uploadDialog.setTitle("Processing your report..");

            upload_progress = (ProgressBar) uploadDialog.findViewById(R.id.upload_progress);
            upload_text = (TextView) uploadDialog.findViewById(R.id.upload_text);
            upload_percent = (TextView) uploadDialog.findViewById(R.id.upload_percent);
            butCancel = (Button) uploadDialog.findViewById(R.id.butCancel);
            butCancel.setOnClickListener(cancelUpload);

            uploadDialog.show();

            try{

                // Re-reads the stored response so the request carries the current aid, phone and
                // rc_id. A missing preference, a missing key or a null location throws here,
                // before startUpload, and lands in the outer catch.
                resdata = new JSONObject(sharedPreferences.getString(AppConfig.RES_SHARED_PREF, null));
                ArrayList<CustomGallery> theData = adapter.getAllData();
                // The endpoint is the string from getMresponse with uploadreport appended
                // directly, so that string has to end with a path separator.
                mup = new MultipartUploadRequest(this, Splash.cs.getMresponse()+"uploadreport");
                mup.addParameter("aid",resdata.getString("aid"));
                mup.addParameter("subject", subject.getText().toString());
                mup.addParameter("description",short_desc.getText().toString());
                mup.addParameter("lat", String.valueOf(getMyLastLocation().getLatitude()));
                mup.addParameter("lng", String.valueOf(getMyLastLocation().getLongitude()));
                mup.addParameter("requestType","r");
                mup.addParameter("phone",resdata.getString("asset_contact_num1"));
                mup.addParameter("rc_id",resdata.getString("asset_rcId"));
                // Every file is sent under the same field name, uploaded[], so the server receives
                // them as one repeated field.
                for(CustomGallery dat:theData){
                    mup.addFileToUpload(dat.sdcardPath,"uploaded[]");
                }

                mup.setDelegate(new UploadStatusDelegate() {
                    @Override
                    public void onProgress(Context context, UploadInfo uploadInfo) {
                        // Example: at 40 percent after one retry the percent label reads "40 %
                        // Attemp:1".
                        upload_progress.setProgress(uploadInfo.getProgressPercent());
                        upload_text.setText("Time Elapse:"+uploadInfo.getElapsedTimeString()+" Upload Speed:"+uploadInfo.getUploadRateString());
                        upload_percent.setText(uploadInfo.getProgressPercent()+" %  Attemp:"+uploadInfo.getNumberOfRetries());
                    }

                    @Override
                    public void onError(Context context, UploadInfo uploadInfo, ServerResponse serverResponse, Exception exception) {
                            // Runs when the upload fails without a usable answer: the dialog
                            // becomes cancelable and the progress widgets hide, and dis is not
                            // attached, so closing it keeps the form for another try.
                            exception.printStackTrace();
                            uploadDialog.setCancelable(true);
                            uploadDialog.setTitle("Report Process failed");
                            upload_text.setText("Sorry! We are unable to process your report. Please try again!");
                            upload_percent.setVisibility(View.GONE);
                            upload_progress.setVisibility(View.GONE);

                    }

                    @Override
                    public void onCompleted(Context context, UploadInfo uploadInfo, ServerResponse serverResponse) {

                        try{
                            // Attached before the body is parsed, so whether status is true, false
                            // or unreadable, closing the dialog afterwards clears the form and
                            // finishes.
                            uploadDialog.setOnDismissListener(dis);
                            butCancel.setText("CLOSE");
                            // The body has to be JSON with a boolean status; a false status and a
                            // parse failure both show the same message.
                            if(new JSONObject(serverResponse.getBodyAsString()).getBoolean("status")){

                                uploadDialog.setCancelable(true);
                                uploadDialog.setTitle("Report Submitted.");
                                upload_text.setText("Your report has been successfully submitted. Tap to exit!");
                                upload_percent.setVisibility(View.GONE);
                                upload_progress.setVisibility(View.GONE);
                            }else{

                                uploadDialog.setCancelable(true);
                                uploadDialog.setTitle("Report Process failed");
                                upload_text.setText("The file you submit is too large, Please upload only atleast 64MB.");
                                upload_percent.setVisibility(View.GONE);
                                upload_progress.setVisibility(View.GONE);
                            }
                        }catch(Exception e){
                            e.printStackTrace();
                            uploadDialog.setCancelable(true);
                            uploadDialog.setTitle("Report Process failed");
                            upload_text.setText("The file you submit is too large, Please upload only atleast 64MB.");
                            upload_percent.setVisibility(View.GONE);
                            upload_progress.setVisibility(View.GONE);
                        }

                    }

                    @Override
                    public void onCancelled(Context context, UploadInfo uploadInfo) {
                        // Only logs; the dialog stays as the cancel button left it.
                        Log.e(TAG,"UPLOAD WAS CANCELLED:"+uploadInfo.toString());
                    }
                });

                // Hands the request to the upload service; from here on only the delegate
                // callbacks update the dialog.
                mup.startUpload();


            }catch(Exception e){
                // Reached when building the request fails; the dialog is already showing, so it
                // switches to an error message, and because dis is not attached the form stays.
                uploadDialog.setCancelable(true);
                uploadDialog.setTitle("Report Process failed");
                upload_text.setText("Unexpected error Occur. Please try again.");
                upload_percent.setVisibility(View.GONE);
                upload_progress.setVisibility(View.GONE);
            }
        }else{
            // Built here and shown from onPreExecute, when the request manager starts the call,
            // or from the catch below when the report can not be built.
            pdb = new ProgressDialog(this);
            pdb.setMessage("Sending your Report..");
            pdb.setCancelable(false);
            try{

                // Sends the same fields as the multipart request, as a single JSON object
                // addressed to uploadreport.
                resdata = new JSONObject(sharedPreferences.getString(AppConfig.RES_SHARED_PREF, null));
                JSONObject param = new JSONObject();
                param.put("aid",resdata.getString("aid"));
                param.put("requestType","r");
                param.put("lat",String.valueOf(getMyLastLocation().getLatitude()));
                param.put("lng",String.valueOf(getMyLastLocation().getLongitude()));
                param.put("phone",resdata.getString("asset_contact_num1"));
                param.put("rc_id",resdata.getString("asset_rcId"));
                param.put("subject", subject.getText().toString());
                param.put("description",short_desc.getText().toString());


                // CALL REQUEST
                RequestManagerPost.getInstance().Request( param,"uploadreport", new RequestResultListener<String>() {
                    @Override
                    public void getResult(String object) {
                        try{
                            // A true status swaps the spinner for a check icon and attaches dis,
                            // so dismissing clears and finishes. A false status shows a cross and
                            // dismisses the dialog at once without dis, so the form stays filled.
                            if(new JSONObject(object).getBoolean("status")){
                                pdb.setOnDismissListener(dis);

                                ProgressBar progress = (ProgressBar) pdb.findViewById(android.R.id.progress);
                                Drawable icon = ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_check);
                                // Copying the spinner drawable's bounds makes the icon draw at the
                                // spinner's size and place.
                                Rect bounds = progress.getIndeterminateDrawable().getBounds();
                                icon.setBounds(bounds);
                                progress.setIndeterminateDrawable(icon);

                                pdb.setCancelable(true);
                                pdb.setMessage("Your report has been successfully sent.");
                            }else{
                                ProgressBar progress = (ProgressBar) pdb.findViewById(android.R.id.progress);
                                Drawable icon = ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_cross);
                                Rect bounds = progress.getIndeterminateDrawable().getBounds();
                                icon.setBounds(bounds);
                                progress.setIndeterminateDrawable(icon);

                                pdb.setCancelable(true);
                                pdb.setMessage("Request failed. Please try again!");
                                pdb.dismiss();
                            }
                        }catch(Exception e){
                            // Reached when the body is not JSON or has no status; the dialog stays
                            // open and cancelable, shows the exception text, and dis is not
                            // attached.
                            ProgressBar progress = (ProgressBar) pdb.findViewById(android.R.id.progress);
                            Drawable icon = ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_cross);
                            Rect bounds = progress.getIndeterminateDrawable().getBounds();
                            icon.setBounds(bounds);
                            progress.setIndeterminateDrawable(icon);

                            pdb.setCancelable(true);
                            pdb.setMessage("Request failed. Please try again! error:"+e.getMessage());
                        }
                    }

                    @Override
                    public void onPreExecute() {
                        // The dialog built above is first shown here, as the request begins.
                        pdb.show();

                    }

                    @Override
                    public void onError(String object) {
                        // Leaves the spinner in place and attaches no dismiss listener; the user
                        // can close the dialog and resend.
                        Log.e(TAG,"ERROR:"+object);
                        pdb.setCancelable(true);
                        pdb.setMessage("Request failed. Please try again!");
                    }
                });

            }catch(Exception e){
                // Catches any failure while building param, such as a null location or a missing
                // stored value. The dialog has not been shown yet, so it is shown first, because
                // its progress view only exists after show.
                e.printStackTrace();
                pdb.show();
                ProgressBar progress = (ProgressBar) pdb.findViewById(android.R.id.progress);
                Drawable icon = ContextCompat.getDrawable(getApplicationContext(),R.drawable.ic_cross);
                Rect bounds = progress.getIndeterminateDrawable().getBounds();
                icon.setBounds(bounds);
                progress.setIndeterminateDrawable(icon);

                pdb.setCancelable(true);
                pdb.setMessage("Request failed! No Location specify, Please enable your  gps to continue!");
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is intercepted to ask for confirmation; returning true stops the default finish,
        // and only YES finishes. Other keys go to the superclass.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:

                // Writing Confirmation Message on Alert Dialog
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                // With files selected the prompt warns that the report will be lost; both texts
                // pass through Translate first.
                if(adapter.getCount()>0){
                    alertDialogBuilder.setMessage(lang.Translate("Are you sure you want to exit? your report data will be lost, but you can browse it in your gallery."));
                }else{
                    alertDialogBuilder.setMessage(lang.Translate("Do you want to exit?"));
                }

                alertDialogBuilder.setPositiveButton("YES",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog, int which) {

                                finish();
                            }
                        });

                alertDialogBuilder.setNegativeButton("NO",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.cancel();

                            }
                        });

                AlertDialog alertDialog = alertDialogBuilder.create();
                // Showing Alert Message
                alertDialog.show();
                break;
            default:
                return super.onKeyDown(keyCode, event);

        }
        return true;
    }

    /**
     * Returns null when the shared client in PemsResponderService is not connected or no location
     * permission is granted; otherwise it returns the fused provider's last known fix, which can
     * itself be null. Callers call getLatitude on the result directly, so a null surfaces as an
     * exception inside their try.
     */
    private Location getMyLastLocation() {
        Location myLocation = null;
        if(PemsResponderService.mGoogleApiClient.isConnected()){
            // Returns early only when both fine and coarse permission are missing; either one
            // allows the lookup.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return myLocation;
            }
            myLocation = LocationServices.FusedLocationApi.getLastLocation(PemsResponderService.mGoogleApiClient);


        }

        return myLocation;
    }


}
