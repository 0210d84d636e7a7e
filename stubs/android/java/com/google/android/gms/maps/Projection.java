// Stand-in for Play Services maps (a renderer, not served in the old API the app calls): places on
// the map view by web mercator, 256 dp per world at zoom 0, doubling with each zoom level, the
// camera target at the view's centre.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double mundo, centroX, centroY;
    private final int largura, altura;

    Projection(LatLng alvo, float zoom, float densidade, int largura, int altura) {
        mundo = 256 * densidade * Math.pow(2, zoom);
        centroX = x(alvo.longitude);
        centroY = y(alvo.latitude);
        this.largura = largura;
        this.altura = altura;
    }

    private double x(double longitude) {
        return (longitude + 180) / 360 * mundo;
    }

    private double y(double latitude) {
        double sen = Math.sin(Math.toRadians(latitude));
        return (0.5 - Math.log((1 + sen) / (1 - sen)) / (4 * Math.PI)) * mundo;
    }

    private double latitude(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / mundo))));
    }

    public Point toScreenLocation(LatLng local) {
        double dx = x(local.longitude) - centroX;
        // the shorter way round the world
        dx -= mundo * Math.round(dx / mundo);
        return new Point((int) Math.round(largura / 2.0 + dx), (int) Math.round(altura / 2.0 + y(local.latitude) - centroY));
    }

    public VisibleRegion getVisibleRegion() {
        double oeste = -180, leste = 180;
        if (largura < mundo) {
            double meia = largura / 2.0 / mundo * 360, centro = centroX / mundo * 360 - 180;
            oeste = normalizar(centro - meia);
            leste = normalizar(centro + meia);
        }
        return new VisibleRegion(new LatLngBounds(
            new LatLng(latitude(centroY + altura / 2.0), oeste),
            new LatLng(latitude(centroY - altura / 2.0), leste)));
    }

    private static double normalizar(double longitude) {
        return ((longitude + 180) % 360 + 360) % 360 - 180;
    }
}
