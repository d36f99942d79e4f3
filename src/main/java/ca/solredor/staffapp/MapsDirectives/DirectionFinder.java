/*
 * Builds a GET request from the directions URL resource and the URL-encoded endpoints, queues it
 * with Volley, and turns the JSON reply into Route objects. The listener's start callback runs
 * synchronously inside execute, before the request is queued; success or fail comes later from
 * Volley's response or error callback. Each route takes its distance, duration, addresses and end
 * points from its first leg, and its drawn points from the overview polyline. The id is handed
 * back unchanged with the routes.
 */
package ca.solredor.staffapp.MapsDirectives;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import ca.solredor.staffapp.R;

/**
 * Asks the directions service at directions_url for the routes from origin to destination (each
 * an address or "lat,lng"). The listener hears start, then success with the routes and the id it
 * was given, or fail when the request fails, the reply can not be read or it has no route.
 */
public class DirectionFinder {

    private DirectionFinderListener listener;
    private String origin;
    private String destination;
    private Context context;
    private int id;

    public DirectionFinder(DirectionFinderListener listener, String origin, String destination, Context context, int id) {
        this.listener = listener;
        this.origin = origin;
        this.destination = destination;
        this.context = context;
        this.id = id;
    }

    /**
     * UTF-8 is always supported, so the declared exception does not arise in practice; URLEncoder
     * turns spaces into plus signs, so "Main St" becomes "Main+St".
     */
    public void execute() throws UnsupportedEncodingException {
        String url = context.getString(R.string.directions_url)
                + "?origin=" + URLEncoder.encode(origin, "utf-8")
                + "&destination=" + URLEncoder.encode(destination, "utf-8");
        listener.onDirectionFinderStart();

        StringRequest request = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                List<Route> routes;
                // Any missing key or wrong type throws here and is reported as a failure, so one
                // malformed route discards every route of the reply.
                try {
                    routes = parseRoutes(response);
                } catch (Exception e) {
                    listener.onDirectionFinderFail();
                    return;
                }
                // A well-formed reply whose routes array is empty also counts as a failure.
                if (routes.isEmpty()) {
                    listener.onDirectionFinderFail();
                } else {
                    listener.onDirectionFinderSuccess(routes, id);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onDirectionFinderFail();
            }
        });
        Volley.newRequestQueue(context).add(request);
    }

    private List<Route> parseRoutes(String response) throws JSONException {
        List<Route> routes = new ArrayList<>();
        JSONArray jsonRoutes = new JSONObject(response).getJSONArray("routes");
        for (int i = 0; i < jsonRoutes.length(); i++) {
            JSONObject jsonRoute = jsonRoutes.getJSONObject(i);
            // Only the first leg is read; any further legs of a route are ignored.
            JSONObject leg = jsonRoute.getJSONArray("legs").getJSONObject(0);
            JSONObject distance = leg.getJSONObject("distance");
            JSONObject duration = leg.getJSONObject("duration");
            JSONObject start = leg.getJSONObject("start_location");
            JSONObject end = leg.getJSONObject("end_location");

            Route route = new Route();
            route.distance = new Distance(distance.getString("text"), distance.getInt("value"));
            route.duration = new Duration(duration.getString("text"), duration.getInt("value"));
            route.startAddress = leg.getString("start_address");
            route.endAddress = leg.getString("end_address");
            route.startLocation = new LatLng(start.getDouble("lat"), start.getDouble("lng"));
            route.endLocation = new LatLng(end.getDouble("lat"), end.getDouble("lng"));
            route.points = decodePolyline(jsonRoute.getJSONObject("overview_polyline").getString("points"));
            routes.add(route);
        }
        return routes;
    }

    /**
     * The encoded polyline format: each point is the change in latitude then in longitude, in
     * 1e-5 degrees, zigzag-signed and written in 5-bit chunks offset by 63.
     */
    private List<LatLng> decodePolyline(String encoded) {
        List<LatLng> points = new ArrayList<>();
        // Running totals in 1e-5 degree units: each decoded value is a change added to the
        // previous point's coordinate.
        int[] coordinates = new int[2];
        int index = 0;
        // Values are read in pairs, latitude then longitude; a string that ends mid-pair or
        // mid-value throws StringIndexOutOfBoundsException, which onResponse reports as a failure.
        while (index < encoded.length()) {
            for (int c = 0; c < 2; c++) {
                int shift = 0;
                int result = 0;
                int b;
                do {
                    // Each character minus 63 is a chunk whose low 5 bits are data, least
                    // significant first; a chunk of 0x20 or more means another chunk follows.
                    b = encoded.charAt(index++) - 63;
                    result |= (b & 0x1f) << shift;
                    shift += 5;
                } while (b >= 0x20);
                // Low bit set means negative: result 1 gives ~0 = -1, result 2 gives +1. Example:
                // 'A' is 65 - 63 = 2, a change of +1; '@' is 1, a change of -1; so "A@" decodes to
                // one point at latitude 0.00001, longitude -0.00001.
                coordinates[c] += (result & 1) != 0 ? ~(result >> 1) : (result >> 1);
            }
            points.add(new LatLng(coordinates[0] / 1e5, coordinates[1] / 1e5));
        }
        return points;
    }
}
