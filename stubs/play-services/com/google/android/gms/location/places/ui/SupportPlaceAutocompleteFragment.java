/*
 * Stand-in for Google Play services (places): the places UI is not served, and the served Play
 * services libraries are built on AndroidX and need the Play services app, which no device here
 * has (see BUILD.md). A support
 * Fragment whose view is an EditText: the IME action on it (or search(text)) looks the text up
 * with Android's Geocoder and hands the listener the first place found, or an error Status.
 * With the cities filter only addresses that have a locality count, named by the locality.
 */
package com.google.android.gms.location.places.ui;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;

public class SupportPlaceAutocompleteFragment extends Fragment {
    static final int NETWORK_ERROR = 7;
    static final int NOT_FOUND = 13;
    private static final int MAX_RESULTS = 5;

    private PlaceSelectionListener listener;
    private AutocompleteFilter filter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final EditText input = new EditText(inflater.getContext());
        input.setSingleLine(true);
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                search(v.getText().toString());
                return true;
            }
        });
        return input;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        this.listener = listener;
    }

    public void setFilter(AutocompleteFilter filter) {
        this.filter = filter;
    }

    /** What the user typed, looked up: the listener gets the place or the error. */
    public void search(String text) {
        List<Address> found;
        try {
            found = new Geocoder(getContext()).getFromLocationName(text, MAX_RESULTS);
        } catch (IOException e) {
            listener.onError(new Status(NETWORK_ERROR, e.getMessage()));
            return;
        }
        boolean cities = filter != null && filter.getTypeFilter() == AutocompleteFilter.TYPE_FILTER_CITIES;
        if (found != null) {
            for (Address a : found) {
                if (!a.hasLatitude() || !a.hasLongitude() || (cities && a.getLocality() == null)) {
                    continue;
                }
                String name = cities ? a.getLocality() : (a.getFeatureName() != null ? a.getFeatureName() : text);
                listener.onPlaceSelected(new FoundPlace(name, a.getMaxAddressLineIndex() >= 0 ? a.getAddressLine(0) : null,
                        new LatLng(a.getLatitude(), a.getLongitude())));
                return;
            }
        }
        listener.onError(new Status(NOT_FOUND, "No place found for " + text));
    }

    private static final class FoundPlace implements Place {
        private final String name;
        private final String address;
        private final LatLng latLng;

        FoundPlace(String name, String address, LatLng latLng) {
            this.name = name;
            this.address = address;
            this.latLng = latLng;
        }

        @Override
        public CharSequence getName() {
            return name;
        }

        @Override
        public CharSequence getAddress() {
            return address;
        }

        @Override
        public LatLng getLatLng() {
            return latLng;
        }
    }
}
