/*
 * Stand-in for Google Play services (maps): the served maps library is built on AndroidX (its
 * SupportMapFragment is no android.support.v4.app.Fragment) and needs the Play services app,
 * which no device here has (see BUILD.md). Makes the
 * camera moves the app asks for.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
