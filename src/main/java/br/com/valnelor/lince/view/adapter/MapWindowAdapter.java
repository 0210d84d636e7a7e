package br.com.valnelor.lince.view.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * The map's info window: the marker's title on a white box.
 */
public class MapWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private Activity activity;

    public MapWindowAdapter(Activity activity) {
        this.activity = activity;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        TextView titulo = new TextView(activity);
        titulo.setText(marker.getTitle());
        // The whole window is this view, so it brings its own background to be readable on the map.
        titulo.setBackgroundColor(Color.WHITE);
        titulo.setPadding(10, 10, 10, 10);
        return titulo;
    }

    /**
     * Not called, since getInfoWindow always gives a view.
     */
    @Override
    public View getInfoContents(Marker marker) {
        return null;
    }
}
