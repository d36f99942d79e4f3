/*
 * Stand-in for Google Play services (location): the served Play services libraries are built on
 * AndroidX and need the Play services app, which no device here has (see BUILD.md). Checks the
 * requests against Android's LocationManager: a high-accuracy request needs the GPS provider
 * enabled, any other the GPS or the network provider. The app ignores the answer, so it is
 * given at once as a Status instead of through a pending result.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;

public final class SettingsApi {
    static final int SUCCESS = 0;
    static final int RESOLUTION_REQUIRED = 6;

    SettingsApi() {
    }

    public Status checkLocationSettings(GoogleApiClient client, LocationSettingsRequest request) {
        LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        boolean gps = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        for (LocationRequest r : request.requests) {
            boolean met = r.priority == LocationRequest.PRIORITY_HIGH_ACCURACY ? gps : (gps || network);
            if (!met) {
                return new Status(RESOLUTION_REQUIRED, "Location settings do not meet the request");
            }
        }
        return new Status(SUCCESS, null);
    }
}
