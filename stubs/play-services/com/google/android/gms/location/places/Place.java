/*
 * Stand-in for Google Play services (places): the places UI is not served, and the served Play
 * services libraries are built on AndroidX and need the Play services app, which no device here
 * has (see BUILD.md). A place found
 * for the text typed in SupportPlaceAutocompleteFragment.
 */
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

public interface Place {
    CharSequence getName();

    CharSequence getAddress();

    LatLng getLatLng();
}
