/*
 * Stand-in for Google Play services (maps): the served maps library is built on AndroidX (its
 * SupportMapFragment is no android.support.v4.app.Fragment) and needs the Play services app,
 * which no device here has (see BUILD.md). Called with
 * the fragment's map by SupportMapFragment.getMapAsync.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
