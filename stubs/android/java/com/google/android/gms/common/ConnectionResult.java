// Stand-in for Play Services common (not served in the old API the app calls): a connection outcome.
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;
}
