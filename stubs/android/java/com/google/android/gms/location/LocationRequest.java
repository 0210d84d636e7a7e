// Stand-in for Play Services location (a device service, not served in the old API the app calls):
// how often fixes are wanted. Android's LocationManager has no accuracy or fastest-rate setting,
// so only the interval reaches it.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    long intervalo;

    public LocationRequest setInterval(long millis) {
        intervalo = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
