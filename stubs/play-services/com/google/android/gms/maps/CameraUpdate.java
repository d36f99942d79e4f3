/*
 * Stand-in for Google Play services (maps): the served maps library is built on AndroidX (its
 * SupportMapFragment is no android.support.v4.app.Fragment) and needs the Play services app,
 * which no device here has (see BUILD.md). A move of the
 * camera: a new target and/or zoom.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
