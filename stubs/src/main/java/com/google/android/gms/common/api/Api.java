/*
 * Stand-in for the Google Play services client API (not available here): a token naming an API
 * that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api {
}
