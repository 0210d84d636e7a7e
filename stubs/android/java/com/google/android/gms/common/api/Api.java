// Stand-in for Play Services common (not served in the old API the app calls): names a service
// a client is built for; only location is served here.
package com.google.android.gms.common.api;

public final class Api {
}
