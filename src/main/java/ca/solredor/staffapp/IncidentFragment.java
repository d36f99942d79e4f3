package ca.solredor.staffapp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

/**
 * The drawer's Report item. It opens IncidentReportActivity once; a fragment restored with its
 * host does not open it again.
 */
public class IncidentFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivity(new Intent(getActivity(), IncidentReportActivity.class));
        }
    }
}
