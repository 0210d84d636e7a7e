// Stand-in for Play Services maps (a renderer, not served in the old API the app calls): a marker
// on a GoogleMap, which draws it.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap mapa;
    private final String titulo;
    private LatLng posicao;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap mapa, LatLng posicao, String titulo) {
        this.mapa = mapa;
        this.posicao = posicao;
        this.titulo = titulo;
    }

    public LatLng getPosition() {
        return posicao;
    }

    public String getTitle() {
        return titulo;
    }

    public void setPosition(LatLng latLng) {
        posicao = latLng;
        mapa.atualizar(this, null);
    }

    public void setIcon(BitmapDescriptor icon) {
        mapa.atualizar(this, icon);
    }

    public void showInfoWindow() {
        mapa.mostrarJanela(this);
    }

    public void remove() {
        mapa.remover(this);
    }
}
