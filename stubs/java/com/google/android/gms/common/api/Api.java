// Stand-in for Google Play services' Api (com.google.android.gms.common.api).
package com.google.android.gms.common.api;

/**
 * Names an API a GoogleApiClient is built with.
 */
public final class Api {
}
