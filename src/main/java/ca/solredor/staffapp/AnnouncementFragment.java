/*
 * Lists announcement subjects for the asset whose record is stored in shared preferences.
 * onCreateView loads that record and binds an AnnounceAdapter to the list. Each onResume clears
 * the list and posts the record's "aid" as "asset_id" to the "getannouncementresponder" endpoint
 * through RequestManagerPost. A true status passes the reply's "data" array to
 * implementAnnouncement, which fills the adapter on the Handler; a false status or an error shows
 * "No saved Messages". Tapping a subject opens the Announcement activity for that announcement's
 * id.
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnnouncementFragment extends Fragment {

    private View rootView;
    private String TAG = AnnouncementFragment.class.getName();
    private SharedPreferences sharedPreferences;
    private JSONObject resdata;
    private Handler handler;
    private ProgressBar loading;
    private TextView ti;
    private ListView report_listView;
    private AnnounceAdapter aa;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Called with the context before getAllMyReportSave uses the no-argument getInstance().
        RequestManagerPost.getInstance(getContext());
        sharedPreferences = getContext().getSharedPreferences(AppConfig.SHARED_PREF_NAME, Context.MODE_PRIVATE);
        handler = new Handler();
        try {
            // getString returns null when the key is absent, and the JSONObject constructor then
            // throws. resdata stays null, so getAllMyReportSave fails at resdata.getString inside
            // its catch and sends no request.
            resdata = new JSONObject(sharedPreferences.getString(AppConfig.RES_SHARED_PREF, null));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        rootView = inflater.inflate(R.layout.announce_fragment, container, false);
        loading = (ProgressBar) rootView.findViewById(R.id.loading);
        report_listView = (ListView) rootView.findViewById(R.id.report_listView);
        ti = (TextView) rootView.findViewById(R.id.ti);
        aa = new AnnounceAdapter(getContext(), R.layout.announcement_items);
        report_listView.setAdapter(aa);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        getAllMyReportSave();
    }

    private void getAllMyReportSave() {
        try {
            // Each resume reloads the whole list, so it is emptied first; without this the same
            // announcements would be appended again on every return to the fragment.
            aa.clear();
            JSONObject param = new JSONObject();
            param.put("asset_id", resdata.getString("aid"));
            RequestManagerPost.getInstance().Request(param, "getannouncementresponder", new RequestResultListener<String>() {
                @Override
                public void onPreExecute() {
                }

                @Override
                public void getResult(String object) {
                    try {
                        JSONObject obj = new JSONObject(object);
                        // The reply is JSON with a boolean "status" and, when true, a "data"
                        // array. A parse failure is only printed, so the spinner keeps showing.
                        if (obj.getBoolean("status")) {
                            implementAnnouncement(obj.getJSONArray("data"));
                        } else {
                            loading.setVisibility(View.GONE);
                            ti.setVisibility(View.VISIBLE);
                            ti.setText("No saved Messages");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onError(String object) {
                    ti.setVisibility(View.VISIBLE);
                    ti.setText("No saved Messages");
                    loading.setVisibility(View.GONE);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void implementAnnouncement(final JSONArray data) {
        // Rows are added inside a Runnable posted to the Handler created in onCreateView, so the
        // adapter changes run on that Handler's thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < data.length(); i++) {
                    try {
                        // An element missing "an_title" or "an_id" throws and is skipped; a
                        // three-element array with one bad entry shows two rows.
                        AnnounceProp ap = new AnnounceProp(data.getJSONObject(i).getString("an_title"), data.getJSONObject(i).getString("an_id"));
                        aa.add(ap);
                    } catch (Exception ex) {
                    }
                }
                // The handler field is read when this line runs, so the message reaches whatever
                // Handler the field then holds; the one assigned below hides the spinner and the
                // empty-state text.
                handler.sendEmptyMessage(0);
            }
        });
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                loading.setVisibility(View.GONE);
                ti.setVisibility(View.GONE);
            }
        };
    }

    class AnnounceProp {

        public String subject, ann_id;

        public AnnounceProp(String data, String id) {
            this.subject = data;
            this.ann_id = id;
        }

    }

    class AnnounceAdapter extends ArrayAdapter<AnnounceProp> {

        private List<AnnounceProp> rlist = new ArrayList<>();

        public AnnounceAdapter(Context context, int resource) {
            super(context, resource);
        }

        @Override
        public void add(AnnounceProp data) {
            rlist.add(data);
            super.add(data);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            AnnounceProp p = getItem(position);
            // Every call inflates a fresh row and does not reuse convertView. The announcement id
            // is kept as the subject view's tag so the click listener can read it back.
            row = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.announcement_items, parent, false);
            TextView ann_subject = (TextView) row.findViewById(R.id.ann_subject);
            ann_subject.setText("Subject: " + p.subject);
            ann_subject.setTag(p.ann_id);
            ann_subject.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String ann_id = view.getTag().toString();
                    // The Announcement activity receives the id as "data" and "saved" set to "1";
                    // the launch goes through the enclosing fragment's startActivity.
                    Intent ann_ac = new Intent(getContext(), Announcement.class);
                    ann_ac.putExtra("data", ann_id);
                    ann_ac.putExtra("saved", "1");
                    ann_ac.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(ann_ac);
                }
            });
            return row;
        }

    }

}
