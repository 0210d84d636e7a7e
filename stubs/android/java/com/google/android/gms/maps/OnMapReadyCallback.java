// Stand-in for Play Services maps (a renderer, not served in the old API the app calls): told when the map is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
