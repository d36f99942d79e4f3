/*
 * Stand-in for Google Play services (location): the served Play services libraries are built on
 * AndroidX and need the Play services app, which no device here has (see BUILD.md). Receives the
 * fixes FusedLocationProviderApi forwards from Android's LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
