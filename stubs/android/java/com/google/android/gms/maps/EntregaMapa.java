// Part of the Play Services maps stand-in (a renderer, not served in the old API the app calls):
// what SupportMapFragment and MapFragment share. The map exists once the fragment makes its view;
// each getMapAsync is answered on the main looper after that.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;

final class EntregaMapa {
    private GoogleMap mapa;
    private final ArrayList<OnMapReadyCallback> pedidos = new ArrayList<>();

    View criarVista(Context contexto) {
        if (mapa == null) {
            mapa = new GoogleMap(contexto);
        }
        entregar();
        return mapa.vista;
    }

    void pedir(OnMapReadyCallback pedido) {
        pedidos.add(pedido);
        if (mapa != null) {
            entregar();
        }
    }

    private void entregar() {
        for (final OnMapReadyCallback pedido : pedidos) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    pedido.onMapReady(mapa);
                }
            });
        }
        pedidos.clear();
    }
}
