/*
 * Stand-in for Google Play services (location): the served Play services libraries are built on
 * AndroidX and need the Play services app, which no device here has (see BUILD.md). Keeps the
 * interval and priority the app asks for; FusedLocationProviderApi and SettingsApi read them.
 */
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long interval;
    long fastestInterval;
    int priority;

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }
}
