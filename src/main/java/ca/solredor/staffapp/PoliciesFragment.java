/*
 * Lists the policies for the stored asset's center. onCreate loads the asset JSON; onViewCreated
 * sets up the adapter and spinner, then posts action "get" with the asset's center_id to
 * "policies". A true status fills the adapter on the handler's thread and hides the spinner, while
 * a false status hides it and shows "NO POLICY UPLOADED". Tapping a row opens Policies_viewer with
 * that row's pid.
 */
package ca.solredor.staffapp;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PoliciesFragment extends Fragment {
    private View v;
    private ListView lv;
    private TextView tit;
    private ProgressBar loading;
    private Policies_adapter pa;
    private SharedPreferences sharedPreferences;
    private Handler handler;
    /**
     * Null when the stored asset is missing or unparsable; requestPolicies then throws at
     * getString and shows the error toast.
     */
    private JSONObject resdata = null;
    private static String TAG = wasFragment.class.getName();
    @Override
    public void onCreate(Bundle saveInstanceState){
        super.onCreate(saveInstanceState);
        RequestManagerPost.getInstance(getContext());
        this.sharedPreferences = getContext().getSharedPreferences(AppConfig.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // A Handler created in onCreate is bound to the main looper, so the posted runnable
        // updates the list on the UI thread.
        this.handler = new Handler();
        try {
            this.resdata = new JSONObject(sharedPreferences.getString(AppConfig.RES_SHARED_PREF, null));
        }catch (Exception e){
            this.resdata = null;
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        this.v = inflater.inflate(R.layout.policies_fragment, container, false);
        return this.v;
    }
    @Override
    public void onViewCreated(View v, Bundle savedInstanceState){
        this.lv = (ListView) v.findViewById(R.id.policies_list);
        this.tit = (TextView) v.findViewById(R.id.tit);
        this.pa = new Policies_adapter(getContext(), R.layout.policies_list_item);
        this.lv.setAdapter(this.pa);
        this.loading = (ProgressBar) v.findViewById(R.id.loading);
        this.loading.setVisibility(View.VISIBLE);
        requestPolicies();
    }
    private void requestPolicies()
    {
        try{
            JSONObject param = new JSONObject();
            param.put("action", "get");
            param.put("center_id", this.resdata.getString("asset_rcId"));

            RequestManagerPost.getInstance().Request(param, "policies", new RequestResultListener<String>() {
                @Override
                public void getResult(String object) {
                    try {
                        JSONObject obj = new JSONObject(object);
                        if(obj.getBoolean("status")){
                            implementPolicies(obj.getJSONArray("data"));
                        }else{
                            if(loading.getVisibility() == View.VISIBLE){
                                loading.setVisibility(View.GONE);
                            }
                            tit.setText("NO POLICY UPLOADED");
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        if(isAdded()){
                            Toast.makeText(getContext(), "Something went wrong. Please try again and check your internet connection", Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onPreExecute() {

                }

                @Override
                public void onError(String object) {
                    // Once the user has left, the fragment has no context to show a toast on.
                    if(isAdded()){
                        Toast.makeText(getContext(), "Something went wrong. Please try again and check your internet connection", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }catch (Exception e){
            e.printStackTrace();
            // This catch runs synchronously during onViewCreated, while the fragment is attached,
            // so getContext is available here.
            Toast.makeText(getContext(), "Something went wrong. Please try again and check your internet connection", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Posts one runnable that adds every item and then sends an empty message. The runnable reads
     * the handler field only when it runs, so the message goes to whichever handler the field
     * holds at that moment; the one assigned below hides the spinner.
     */
    private void implementPolicies(JSONArray data) throws Exception{
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A malformed entry or one with no "pid" is skipped on its own without stopping
                // the rest.
                for(int i = 0; i < data.length(); i++){
                    try{
                        Policies_item ap = new Policies_item(data.getJSONObject(i), data.getJSONObject(i).getString("pid"));
                        pa.add(ap);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                handler.sendEmptyMessage(0);
            }
        });
        // A no-argument Handler binds to the looper of the thread that creates it.
        this.handler = new Handler(){
            @Override
            public void handleMessage(Message msg){
                if(loading.getVisibility() == View.VISIBLE){
                    loading.setVisibility(View.GONE);
                }
            }
        };
    }
    private void showContent(String pid){
        Intent v = new Intent(getContext(), Policies_viewer.class);
        v.putExtra("pid", pid);
        startActivity(v);
    }
    /**
     * Keeps its own rlist beside ArrayAdapter's storage; getItem reads rlist, and add is the only
     * method that updates both, so items must be added through it for positions to match.
     */
    class Policies_adapter extends ArrayAdapter<Policies_item>{
        private List<Policies_item> rlist = new ArrayList<>();
        public Policies_adapter(Context context, int resource){
            super(context, resource);
        }
        @Override
        public Policies_item getItem(int index){
            return this.rlist.get(index);
        }
        @Override
        public void add(Policies_item data){
            super.add(data);
            this.rlist.add(data);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            Policies_item p = getItem(position);
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(R.layout.policies_list_item, parent, false);
            TextView pName = (TextView) row.findViewById(R.id.pName);
            TextView datecreate = (TextView) row.findViewById(R.id.datecreate);
            try{
                pName.setText(p.data.getString("pname"));
                datecreate.setText("Date: " + StringFormat(p.data.getString("create_date")));
                row.setTag(p.pid);
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showContent(view.getTag().toString());
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
            return row;
        }
        /**
         * Parses "yyyy-MM-dd HH:mm" and renders it with Date.toString in the device's default
         * zone; any unparsable value shows "NOT AVAILABLE".
         */
        private String StringFormat(String dtStart){
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String theDate = "NOT AVAILABLE";
            try {
                Date date = format.parse(dtStart);
                theDate = date.toString();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return theDate;
        }
    }
    /**
     * Pairs a policy's raw JSON, read for "pname" and "create_date", with its pid for row clicks.
     */
    class Policies_item{
        JSONObject data;
        String pid;
        public Policies_item(JSONObject data, String pid){
            this.data = data;
            this.pid = pid;
        }
    }
}
