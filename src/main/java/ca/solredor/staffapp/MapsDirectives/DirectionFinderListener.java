package ca.solredor.staffapp.MapsDirectives;

import java.util.List;

public interface DirectionFinderListener {
    void onDirectionFinderStart();
    /**
     * Success passes the route list along with a separate incomingCount value.
     */
    void onDirectionFinderSuccess(List<Route> route,int incomingCount);
    void onDirectionFinderFail();
}
