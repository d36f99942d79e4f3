/*
 * Stand-in for Google Play services (common): the served Play services libraries are built on
 * AndroidX and need the Play services app, which no device here has (see BUILD.md). An API a
 * GoogleApiClient is built with, known by its name.
 */
package com.google.android.gms.common.api;

public final class Api {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
