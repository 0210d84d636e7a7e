package br.com.valnelor.lince.custom;

import android.location.Location;

import br.com.valnelor.lince.view.activity.Mapa;

import com.google.android.gms.location.LocationListener;

/**
 * Hands each location fix of the FusedLocationApi to the map screen.
 */
public class CustomLocationListener implements LocationListener {
    private Mapa mapa;

    public CustomLocationListener(Mapa mapa) {
        this.mapa = mapa;
    }

    @Override
    public void onLocationChanged(Location location) {
        mapa.updateMeuLocal(location);
    }
}
