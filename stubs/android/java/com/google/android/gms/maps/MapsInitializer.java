// Stand-in for Play Services maps (a renderer, not served in the old API the app calls).
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    // The real one loads the renderer and its factories; here the map is a plain view and each
    // icon is drawn with the map view's own context, so there is nothing to load.
    public static void initialize(Context context) {
    }
}
