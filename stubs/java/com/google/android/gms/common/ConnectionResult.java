// Stand-in for Google Play services' ConnectionResult (com.google.android.gms.common).
package com.google.android.gms.common;

/**
 * Outcome codes of Play services; the stand-in is always present.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
}
