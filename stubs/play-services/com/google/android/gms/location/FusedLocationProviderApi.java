/*
 * Stand-in for Google Play services (location): the served Play services libraries are built on
 * AndroidX and need the Play services app, which no device here has (see BUILD.md). Fixes come
 * from Android's own LocationManager: the last known one of the GPS, then the network, then the
 * passive provider; updates from every enabled provider but the passive one, forwarded to the
 * app's listener.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {
            LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER, LocationManager.PASSIVE_PROVIDER
    };

    private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager lm = manager(client);
        for (String provider : PROVIDERS) {
            Location last = lm.getLastKnownLocation(provider);
            if (last != null) {
                return last;
            }
        }
        return null;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        LocationManager lm = manager(client);
        for (String provider : lm.getProviders(true)) {
            // the passive provider only repeats the fixes of the others
            if (provider.equals(LocationManager.PASSIVE_PROVIDER)) {
                continue;
            }
            lm.requestLocationUpdates(provider, request.interval, 0f, forward, Looper.getMainLooper());
        }
        registered.put(listener, forward);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forward = registered.remove(listener);
        if (forward != null) {
            manager(client).removeUpdates(forward);
        }
    }
}
