// Stand-in for Play Services maps (a renderer, not served in the old API the app calls): a
// latitude and longitude box; west may be east of east when it crosses the 180th meridian.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public boolean contains(LatLng ponto) {
        if (ponto.latitude < southwest.latitude || ponto.latitude > northeast.latitude) {
            return false;
        }
        if (southwest.longitude <= northeast.longitude) {
            return southwest.longitude <= ponto.longitude && ponto.longitude <= northeast.longitude;
        }
        return southwest.longitude <= ponto.longitude || ponto.longitude <= northeast.longitude;
    }
}
