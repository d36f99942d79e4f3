/*
 * Stand-in for Google Play services (common): the served Play services libraries are built on
 * AndroidX and need the Play services app, which no device here has (see BUILD.md). This one
 * only names the type the app's OnConnectionFailedListener receives; the stand-in's clients
 * always connect, so none is ever made.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
}
