/*
 * Stand-in for Google Play services (places): the places UI is not served, and the served Play
 * services libraries are built on AndroidX and need the Play services app, which no device here
 * has (see BUILD.md). Told the
 * place found for the typed text, or the error.
 */
package com.google.android.gms.location.places.ui;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;

public interface PlaceSelectionListener {
    void onPlaceSelected(Place place);

    void onError(Status status);
}
