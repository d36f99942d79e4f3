/*
 * Shows a "Mission" dialog and keeps the "requestask" string extra from its launching Intent in
 * thedata. Tapping viewInMap only logs whether HomeActivity is the top activity of the most recent
 * task, as judged by isForeground.
 */
package ca.solredor.staffapp;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class DialogRequestTask extends AppCompatActivity implements View.OnClickListener {

    private String TAG = DialogRequestTask.class.getName();
    private Button viewInMap;
    private String thedata = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_requestask_layout);
        setTitle("Mission");
        viewInMap = (Button) findViewById(R.id.viewInMap);
        viewInMap.setOnClickListener(this);
        try {
            thedata = getIntent().getStringExtra("requestask");
        } catch (Exception ex) {
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.viewInMap:
                if (isForeground(HomeActivity.class)) {
                    Log.e(TAG, "HOME RUNNNING");
                } else {
                    Log.e(TAG, "HOME NOT RUNNNING");
                }
                break;
        }
    }

    private boolean isForeground(Class theClass) {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        boolean stats;
        // getRunningTasks(1) returns at most one task, the most recently active, and topActivity
        // is the activity on top of its stack; get(0) throws if the list is empty.
        ComponentName componentInfo = am.getRunningTasks(1).get(0).topActivity;
        // The comparison ignores case and uses the canonical name, which equals the fully
        // qualified class name for a top-level class.
        if (componentInfo.getClassName().equalsIgnoreCase(theClass.getCanonicalName())) {
            stats = true;
        } else {
            stats = false;
        }
        return stats;
    }

}
