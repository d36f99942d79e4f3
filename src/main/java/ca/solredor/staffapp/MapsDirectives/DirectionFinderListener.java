package ca.solredor.staffapp.MapsDirectives;

import java.util.List;

public interface DirectionFinderListener {
    void onDirectionFinderStart();
    /**
     * Success passes the route list along with the id the DirectionFinder was given.
     */
    void onDirectionFinderSuccess(List<Route> route,int id);
    void onDirectionFinderFail();
}
