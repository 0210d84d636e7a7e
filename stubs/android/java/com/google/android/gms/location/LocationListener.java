// Stand-in for Play Services location (a device service, not served in the old API the app calls): told each fix.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
