package ca.solredor.staffapp;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import ca.solredor.staffapp.RequestManager.PostRequest;
import ca.solredor.staffapp.RequestManager.PostRequestListener;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Buffers locations as a JSON array in "locations.offline" under the app's external files
 * directory. It later sends each entry to "updateofflinelocation" and deletes the file once every
 * entry was sent.
 */
public class OfflineLocation {
    private Context context;
    private File dir;
    private String TAG=OfflineLocation.class.getName();
    private Handler handler=new Handler();
    private volatile boolean isrunning=false;
    private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");






    public OfflineLocation(Context con){
        context=con;
        dir=new File(context.getExternalFilesDir(null),File.separator+"offlinelocations");
        // Creates only the last directory level; an existing directory is left as it is.
        dir.mkdir();
    }


    /**
     * Stores a location while the internet is not available.
     *
     * @param location the location as a JSON object string
     */

    protected void addOfflineLocation(String location){
        try{
            createFile(location);

        }catch (Exception e){
            e.printStackTrace();

        }
    }


    /**
     * The input must be a JSON object string, or this throws before the file is touched. Each call
     * reads the whole file, appends one entry with date_added and timezone, and rewrites it: [a]
     * becomes [a,b].
     */
    private boolean createFile(String location)throws Exception{

        JSONObject entry = new JSONObject(location);
        Calendar cal = Calendar.getInstance();
        String formattedDate = df.format(cal.getTime());
        entry.put("date_added", formattedDate);
        entry.put("timezone",cal.getTimeZone().getID());
        File locations=new File(dir.getAbsolutePath(),"locations.offline");
        if(locations.exists()){

            BufferedReader buffreader=new BufferedReader(new FileReader(locations));
            StringBuilder text=new StringBuilder();
            String line;
            while((line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            buffreader.close();
            JSONArray theText=new JSONArray(text.toString());
            // Putting at index length() appends to the end of the array.
            theText.put(theText.length(),entry);


            FileOutputStream fos=new FileOutputStream(dir+File.separator+"locations.offline");
            fos.write(theText.toString().getBytes());
            fos.close();

            return true;
        }
        else{
            JSONArray new_Array=new JSONArray();
            new_Array.put(0,entry);

            FileOutputStream fos=new FileOutputStream(dir+File.separator+"locations.offline");
            fos.write(new_Array.toString().getBytes());
            fos.close();
            return true;

        }

    }

    /**
     * True from the start of a send's worker thread until deleteTheFile runs, or until the worker
     * ends with an entry not sent.
     */
    protected boolean SendServerIsRunning(){return isrunning;}

    /**
     * Returns immediately; the sending happens on a worker thread, and a call while one runs does
     * nothing. The Handler is bound to the calling thread, so that thread needs a Looper, and the
     * deletion runs there.
     */
    protected void sendTheOffLineLocation(){
        if(isrunning){
            return;
        }
        try{
            File locations=new File(dir.getAbsolutePath(),"locations.offline");
            if(locations.exists()){

                BufferedReader buffreader=new BufferedReader(new FileReader(locations));
                StringBuilder text=new StringBuilder();
                String line;
                while((line = buffreader.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
                buffreader.close();
                final JSONArray theText=new JSONArray(text.toString());

                // deletes the file once the worker thread has sent every entry
                handler=new Handler(){
                    @Override
                    public void handleMessage(Message msg){
                        deleteTheFile();
                    }
                };

                // Each entry is handed to sendToServer in order. The file is deleted after the
                // loop only when every entry was sent; otherwise it is kept for the next send.
                isrunning=true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        boolean allSent=true;
                        for(int i=0;i<theText.length();i++){
                            try{
                                allSent=sendToServer(theText.getJSONObject(i)) && allSent;

                            }catch (Exception e){
                                allSent=false;

                            }
                        }

                        if(allSent){
                            handler.sendEmptyMessage(0);
                        }else{
                            isrunning=false;
                        }

                    }
                }).start();
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Waits for the server's answer; false when the entry did not reach it or the answer was not
     * understood. A refusal (status false) counts as sent, as sending it again would not change it.
     */
    private boolean sendToServer(JSONObject param)throws Exception{
        final CountDownLatch answered=new CountDownLatch(1);
        final boolean[] sent={true};
        PostRequest.getInstance().Post(param, Splash.cs.getMresponse() + "updateofflinelocation", new PostRequestListener<String>() {
            @Override
            public void onResult(String object) {

                Log.e(TAG,"RESPONSE OFFLINE: "+object);
                answered.countDown();
            }

            @Override
            public void onError(String object) {
                sent[0]=false;
                answered.countDown();
            }

            @Override
            public void onStatusFalse() {
                answered.countDown();
            }

            @Override
            public void onPreRequest() {
            }
        });
        answered.await();
        return sent[0];
    }

    private void deleteTheFile(){
        File locations=new File(dir.getAbsolutePath(),"locations.offline");
        locations.delete();
        Log.e(TAG,"RUN DONE");
        isrunning=false;

    }


}
