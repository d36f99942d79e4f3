/*
 * Stand-in for Google Play services (location): the served Play services libraries are built on
 * AndroidX and need the Play services app, which no device here has (see BUILD.md). The entry
 * points the app uses: the API to build a client with, the fused provider and the settings check.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public final class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
    public static final SettingsApi SettingsApi = new SettingsApi();

    private LocationServices() {
    }
}
