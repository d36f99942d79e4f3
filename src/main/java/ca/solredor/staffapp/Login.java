/*
 * Signs a staff member in and can set the server the app talks to. A login tap checks both fields.
 * If no push token is cached yet, it asks Firebase for one and waits for the "tokenarrived"
 * broadcast, which resumes the login through dismisTheDialog; otherwise it posts the login at
 * once. The login goes to the address from Splash.cs, and a successful answer for an active
 * account is stored in shared preferences before HomeActivity replaces this task. A separate
 * dialog posts an access code to the base URL from resources. On success it replaces Splash.cs and
 * stores the returned link and configuration.
 */
package ca.solredor.staffapp;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import ca.solredor.staffapp.RequestManager.PostRequest;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class Login extends AppCompatActivity {
    private EditText username,pword,codeName;
    /**
     * pd covers the access-code request, progressDialog covers the wait for a push token, and
     * pdialog covers the login request.
     */
    private ProgressDialog progressDialog,pd,pdialog;
    private SharedPreferences sharedPreferences;
    private String token=null;
    private Button configBut,dontknow;
    private AppCompatDialog req;
    /**
     * Set only while a login waits for a token, so a token broadcast continues a login only when
     * one was requested.
     */
    private boolean fromNullToken=false;
    private AppVersionInfo ap=new AppVersionInfo(Login.this);
    private String TAG = "TAG";

    @Override
    protected void onCreate(Bundle saveInstanceState){
        super.onCreate(saveInstanceState);
        setContentView(R.layout.login);
        pd=new ProgressDialog(Login.this);
        pd.setMessage("Processing your request.");
        pd.setCancelable(false);
        username=(EditText) findViewById(R.id.username);
        pword=(EditText)findViewById(R.id.pword);
        progressDialog=new ProgressDialog(Login.this);
        progressDialog.setMessage("Please wait while we generate your token.");
        progressDialog.setCancelable(false);
        PemsResponderService.registerInApp(this, TokenHasArrived, new IntentFilter("tokenarrived"));
        pdialog=new ProgressDialog(Login.this);
        pdialog.setCancelable(false);
        sharedPreferences=getSharedPreferences(AppConfig.SHARED_PREF_NAME,MODE_PRIVATE);
        // token is the cached push token, or null when none has been saved; null makes validate
        // request one.
        token=sharedPreferences.getString(AppConfig.TOKEN,null);
    }
    /**
     * Returns true only when both fields are filled and a token is cached. The fields are checked
     * one at a time: with an empty username the password is not examined, so only one error shows.
     * With no token it returns false and starts the token request, and the login then continues
     * from the receiver rather than from LoginNow.
     */
    private boolean validate(){
        boolean valid=false;
        if(username.getText().toString().isEmpty()){
            username.setError("Field must not be empty");

        }
        else  if (pword.getText().toString().isEmpty()){
            pword.setError("Field must not be empty");

        }
        else{
            if(token==null){
                fromNullToken=true;
                // The returned value is not used here; the token is taken from the "tokenarrived"
                // broadcast instead.
                FirebaseInstanceId.getInstance().getToken();
                progressDialog.show();
            }else
                valid=true;

        }

        return  valid;
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The dialogs are dismissed here because the success and disabled-account paths finish the
        // activity while pdialog is still showing.
        unregisterReceiver(TokenHasArrived);
        if(pdialog!=null && pdialog.isShowing()){
            pdialog.dismiss();
        }
        if(req!=null && req.isShowing()){
            req.dismiss();
        }
    }

    private void dismisTheDialog(){
        // Clearing the flag before calling LoginProcess keeps a second token broadcast from
        // posting the login again.
        if(fromNullToken){
            fromNullToken=false;
            progressDialog.dismiss();
            LoginProcess();

        }
    }
    public void LoginNow(View v){
        if(validate()){
            LoginProcess();

        }
    }
    private BroadcastReceiver TokenHasArrived=new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The arriving token replaces the cached one for this activity, whether or not a login
            // is waiting.
            token=intent.getStringExtra("token");
            dismisTheDialog();
        }
    };
    private void LoginProcess(){
        // The server address comes from Splash.cs, which RequestTheLink replaces after a new
        // access code, so later logins use the new address.
        String url=Splash.cs.getMresponse()+"login";
        StringRequest stringRequest=new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try{
                    JSONObject obj=new JSONObject(response);
                    boolean status=obj.getBoolean("status");
                    if(status){
                        // Only an asset_stat of "a", in any case, lets the user in. The data
                        // object is saved with commit, so it is written before HomeActivity
                        // starts, and the flags clear this task so Back cannot return here.
                        if(obj.getJSONObject("data").getString("asset_stat").equalsIgnoreCase("a")){
                            SharedPreferences.Editor editor=sharedPreferences.edit();
                            editor.putString(AppConfig.RES_SHARED_PREF,obj.getJSONObject("data").toString());
                            editor.commit();
                            Intent home = new Intent(Login.this,HomeActivity.class);
                            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(home);
                            finish();

                        }
                        else{
                            AccountProblem();

                        }

                    }
                    else{
                        // An error of "not_available" shows the occupied-account message. Any
                        // other value shows the invalid-credentials message, and a missing error
                        // key lands in the catch below.
                        if(obj.getString("error").equalsIgnoreCase("not_available")){
                            error("THIS ACCOUNT IS OCCUPIED! PLEASE CONTACT YOUR MRS ADMIN TO GET YOUR CODE!");
                        }
                        else{
                            error("INVALID USERNAME OR PASSWORD. PLEASE CONTACT YOUR MRS ADMIN FOR MORE DETAILS.");
                        }


                    }

                }
                catch (Exception e){
                    // Any parse failure, including a missing status or data key, ends with a toast
                    // and the login progress dismissed.
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(),"Oppss.. Something went wrong.. Please try again. Reason: "+e.getMessage(),Toast.LENGTH_LONG).show();
                    pdialog.dismiss();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(),"Oppss.. Something went wrong.. Please try again. Reason: "+error.getMessage(),Toast.LENGTH_LONG).show();
                pdialog.dismiss();
            }
        }){
            @Override
            protected Map<String, String> getParams() {

                Map<String,String> params=new HashMap<>();
                params.put("username",username.getText().toString());
                params.put("password",pword.getText().toString());
                // getParams runs when Volley sends the request, so these values are read from the
                // fields at that time.
                params.put("token",token);
                params.put("device_id",ap.getDeviceID());
                params.put("device_name",ap.getDeviceName());
                return params;
            }
        };
        // The app's one queue, not a new one per call.
        RequestQueue requestQueue= PostRequest.getInstance(getApplicationContext()).requestQueue;
        requestQueue.add(stringRequest);
        pdialog.setMessage("Preparing to start your shift..");
        // The progress dialog stays up until an error path or the end of the activity closes it.
        pdialog.show();
    }
    private void AccountProblem(){
        AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
        builder.setTitle("Account Disabled");
        builder.setMessage("Sorry! It seems that your account has been locked. Please contact your administrator.");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                finish();

            }
        });
        builder.show();
    }
    private void error(String message){
        pdialog.dismiss();
        Toast.makeText(getApplicationContext(),message,Toast.LENGTH_LONG).show();

    }
    @Override
    public boolean onKeyDown(int keyCode,KeyEvent event){
        // Back asks for confirmation: YES finishes the activity, and NO only closes the dialog.
        // Returning true stops the default Back action. Other keys go to the superclass.
        switch(keyCode){
            case KeyEvent.KEYCODE_BACK:
                android.app.AlertDialog.Builder alertDialogBuilder =new android.app.AlertDialog.Builder(Login.this);
                alertDialogBuilder.setMessage("Do you want to exit now?");

                alertDialogBuilder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        finish();


                    }
                });

                alertDialogBuilder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.cancel();

                    }
                });


                android.app.AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                return true;


        }
        return super.onKeyDown(keyCode, event);
    }
    private void FistConfiguration(){
        // The dialog cannot be dismissed by Back or an outside tap. The user leaves it through
        // configBut after a successful code, or through dontknow. Its views are looked up on the
        // dialog, not the activity, and one listener serves both buttons.
        req=new AppCompatDialog(this);
        req.setContentView(R.layout.server_config);
        req.setCancelable(false);
        codeName=(EditText)req.findViewById(R.id.codeName);
        configBut=(Button)req.findViewById(R.id.configBut);
        dontknow=(Button)req.findViewById(R.id.dontknow);
        configBut.setOnClickListener(contin);
        dontknow.setOnClickListener(contin);
        req.show();
    }
    private void showError(String error){
        AlertDialog.Builder builder =new AlertDialog.Builder(Login.this);
        builder.setTitle("Error Code");
        builder.setMessage(error);
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dialog.dismiss();

            }
        });
        builder.show();
    }
    private void ErrorCode(){
        AlertDialog.Builder builder =new AlertDialog.Builder(Login.this);
        builder.setTitle("Error Code");
        builder.setMessage("The Code you enter appears to be invalid.");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
    /**
     * Stores the base link and the whole data object. Any failure while writing shows the
     * configuration error dialog.
     */
    private void saveTheLink(String Link,JSONObject theconfig){

        try{

            SharedPreferences.Editor e=sharedPreferences.edit();
            e.putString(AppConfig.LINK,Link);
            e.putString(AppConfig.CONFIGURATION,theconfig.toString());
            e.commit();

        }
        catch (Exception e){
            ErrorConfig();
        }
    }
    private View.OnClickListener contin=new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // An empty code shows an error and sends nothing. dontknow closes the whole activity,
            // not only the dialog.
            switch (view.getId()){
                case R.id.configBut:
                    if(codeName.getText().toString().isEmpty()){
                        showError("Please provide the code from your administrator.");
                    }
                    else{
                        RequestTheLink(codeName.getText().toString());


                    }
                    break;
                case R.id.dontknow:
                    finish();
                    break;

            }

        }
    };

    private void ErrorConfig(){
        AlertDialog.Builder builder =new AlertDialog.Builder(Login.this);
        builder.setTitle("Configuration Error.");
        builder.setMessage("Opps.. it seems that this configuration appears to be invalid.");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();

            }
        });
        builder.show();
    }

    private void RequestTheLink(String code){
        // The code is checked against the base URL from resources rather than Splash.cs. The
        // answer's base_url then becomes the new Splash.cs.
        StringRequest stringRequest=new StringRequest(Request.Method.POST, getString(R.string.baseurl)+"mresponse/getlink", new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {
                    // pd is dismissed first on every path, since the request has ended whatever
                    // its outcome.
                    if(pd.isShowing()){
                        pd.dismiss();
                    }
                    JSONObject obj=new JSONObject(response);
                    boolean status=obj.getBoolean("status");

                    if (status) {

                        String link=obj.getJSONObject("data").getString("base_url");
                        // Splash.cs is replaced before the link is saved, so this run uses the new
                        // server even if saving fails.
                        Splash.cs=new ServerConfiguration(getApplicationContext(),link);
                        saveTheLink(link,obj.getJSONObject("data"));
                        // The config dialog closes only on success. After a refused code, a parse
                        // failure or a network error it stays open for another try.
                        if(req!=null && req.isShowing()){
                            req.dismiss();
                        }

                    } else {

                        ErrorCode();

                    }
                }
                catch (Exception e){

                    Toast.makeText(getApplicationContext(),"Opppss!!! Something is wrong with the server. Please try again.",Toast.LENGTH_SHORT).show();
                    if(pd.isShowing()){
                        pd.dismiss();
                    }
                    e.printStackTrace();



                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(pd.isShowing()){
                    pd.dismiss();
                }
                error.printStackTrace();
            }

        }) {
            @Override
            protected Map<String, String> getParams(){


                Map<String, String> params = new HashMap<String, String>();
                // code is the entered text captured when RequestTheLink was called, so later edits
                // to the field do not change it.
                params.put("access_code", code);


                return params;
            }

        };

        PostRequest.getInstance(getApplicationContext()).requestQueue.add(stringRequest);
        pd.show();
    }
    /**
     * Opens the server-configuration dialog; each call builds a new dialog and rebinds the button
     * fields.
     */
    public void ChangeCOde(View v){
        FistConfiguration();
    }


}
