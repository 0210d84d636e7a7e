// Stand-in for Play Services' GoogleMap (a renderer, not served in the old API the app calls).
// The map is a plain view: each marker is its icon (an ImageView) with its tip on its place, the
// info window the adapter's view above it. Camera moves land at once; the camera listener is told
// afterwards on the main looper, as the renderer tells it after drawing.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.LinkedHashMap;
import java.util.Map;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    // Size assumed while the view is not laid out yet (size 0, as under Robolectric before
    // layout), so that the visible region is not empty: a 1080x1920 px phone screen.
    private static final int LARGURA_PADRAO = 1080, ALTURA_PADRAO = 1920;

    final FrameLayout vista;
    private final Map<Marker, ImageView> icones = new LinkedHashMap<>();
    private LatLng alvo = new LatLng(0, 0);
    private float zoom = 0;
    private OnMarkerClickListener cliqueMarcador;
    private OnCameraChangeListener mudancaCamera;
    private InfoWindowAdapter adaptadorJanela;
    private Marker comJanela;
    private View janela;

    GoogleMap(Context contexto) {
        vista = new FrameLayout(contexto) {
            @Override
            protected void onLayout(boolean mudou, int esquerda, int topo, int direita, int base) {
                super.onLayout(mudou, esquerda, topo, direita, base);
                posicionar();
            }
        };
    }

    public Marker addMarker(MarkerOptions opcoes) {
        final Marker marcador = new Marker(this, opcoes.getPosition(), opcoes.getTitle());
        ImageView icone = new ImageView(vista.getContext());
        icone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cliqueMarcador != null) {
                    cliqueMarcador.onMarkerClick(marcador);
                }
            }
        });
        icones.put(marcador, icone);
        vista.addView(icone, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        BitmapDescriptor desenho = opcoes.getIcon();
        // without an icon, a stock map pin of the framework
        atualizar(marcador, desenho != null ? desenho : BitmapDescriptorFactory.fromResource(android.R.drawable.ic_dialog_map));
        return marcador;
    }

    /** Called by Marker when its place or (if not null) its icon changes. */
    public void atualizar(Marker marcador, BitmapDescriptor icone) {
        ImageView vistaIcone = icones.get(marcador);
        if (vistaIcone != null && icone != null) {
            vistaIcone.setImageDrawable(icone.desenhar(vista.getContext()));
        }
        posicionar();
    }

    /** Called by Marker.remove. */
    public void remover(Marker marcador) {
        ImageView icone = icones.remove(marcador);
        if (icone != null) {
            vista.removeView(icone);
        }
        if (marcador == comJanela) {
            fecharJanela();
        }
    }

    /** Called by Marker.showInfoWindow: one window at a time, the adapter's view. */
    public void mostrarJanela(Marker marcador) {
        fecharJanela();
        if (adaptadorJanela == null || !icones.containsKey(marcador)) {
            return;
        }
        janela = adaptadorJanela.getInfoWindow(marcador);
        if (janela == null) {
            janela = adaptadorJanela.getInfoContents(marcador);
        }
        if (janela != null) {
            comJanela = marcador;
            vista.addView(janela, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            posicionar();
        }
    }

    private void fecharJanela() {
        if (janela != null) {
            vista.removeView(janela);
        }
        janela = null;
        comJanela = null;
    }

    private void posicionar() {
        Projection projecao = getProjection();
        for (Map.Entry<Marker, ImageView> item : icones.entrySet()) {
            android.graphics.Point ponto = projecao.toScreenLocation(item.getKey().getPosition());
            ImageView icone = item.getValue();
            icone.setTranslationX(ponto.x - icone.getWidth() / 2f);
            icone.setTranslationY(ponto.y - icone.getHeight());
        }
        if (janela != null) {
            ImageView icone = icones.get(comJanela);
            janela.setTranslationX(icone.getTranslationX() + (icone.getWidth() - janela.getWidth()) / 2f);
            janela.setTranslationY(icone.getTranslationY() - janela.getHeight());
        }
    }

    public void moveCamera(CameraUpdate mudanca) {
        alvo = mudanca.alvo;
        zoom = mudanca.zoom;
        posicionar();
        final CameraPosition posicao = getCameraPosition();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mudancaCamera != null) {
                    mudancaCamera.onCameraChange(posicao);
                }
            }
        });
    }

    /** Nothing is drawn in between, so the animation is the move itself. */
    public void animateCamera(CameraUpdate mudanca) {
        moveCamera(mudanca);
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(alvo, zoom);
    }

    public Projection getProjection() {
        boolean semTamanho = vista.getWidth() == 0 || vista.getHeight() == 0;
        return new Projection(alvo, zoom, vista.getResources().getDisplayMetrics().density,
            semTamanho ? LARGURA_PADRAO : vista.getWidth(), semTamanho ? ALTURA_PADRAO : vista.getHeight());
    }

    public void setOnMarkerClickListener(OnMarkerClickListener ouvinte) {
        cliqueMarcador = ouvinte;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener ouvinte) {
        mudancaCamera = ouvinte;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adaptador) {
        adaptadorJanela = adaptador;
    }

    /** The device's location layer is not drawn here; the screens only turn it off. */
    public void setMyLocationEnabled(boolean ligado) {
    }
}
