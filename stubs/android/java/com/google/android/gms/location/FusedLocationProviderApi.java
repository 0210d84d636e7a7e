// Stand-in for Play Services' fused location (a device service, not served in the old API the app
// calls): hands the listener the fixes of Android's LocationManager, from GPS and network, on the
// main looper, starting with the newest last known fix (so Robolectric's simulated fixes reach it).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;

public final class FusedLocationProviderApi {
    private static final String[] PROVEDORES = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
    private final HashMap<LocationListener, android.location.LocationListener> ouvintes = new HashMap<>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        // a new request for the same listener replaces the old one
        removeLocationUpdates(client, listener);
        LocationManager gerente = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        final android.location.LocationListener ouvinte = listener::onLocationChanged;
        ouvintes.put(listener, ouvinte);
        Location ultima = null;
        for (String provedor : PROVEDORES) {
            if (gerente.getAllProviders().contains(provedor)) {
                gerente.requestLocationUpdates(provedor, request.intervalo, 0, ouvinte, Looper.getMainLooper());
                Location fixo = gerente.getLastKnownLocation(provedor);
                if (fixo != null && (ultima == null || fixo.getTime() > ultima.getTime())) {
                    ultima = fixo;
                }
            }
        }
        if (ultima != null) {
            final Location primeira = ultima;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // only if this request still stands
                    if (ouvintes.get(listener) == ouvinte) {
                        listener.onLocationChanged(primeira);
                    }
                }
            });
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener ouvinte = ouvintes.remove(listener);
        if (ouvinte != null) {
            ((LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE)).removeUpdates(ouvinte);
        }
    }
}
