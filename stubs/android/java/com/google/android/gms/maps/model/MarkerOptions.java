// Stand-in for Play Services maps (a renderer, not served in the old API the app calls): what a new marker looks like.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng posicao;
    private String titulo;
    private BitmapDescriptor icone;

    public MarkerOptions position(LatLng latLng) {
        posicao = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        titulo = title;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        icone = icon;
        return this;
    }

    /** Markers can't be dragged on this map, and the screens never ask for it. */
    public MarkerOptions draggable(boolean draggable) {
        return this;
    }

    public LatLng getPosition() {
        return posicao;
    }

    public String getTitle() {
        return titulo;
    }

    public BitmapDescriptor getIcon() {
        return icone;
    }
}
