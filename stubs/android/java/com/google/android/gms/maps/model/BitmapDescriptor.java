// Stand-in for Play Services maps (a renderer, not served in the old API the app calls): a marker
// image, a drawable resource or a bitmap, drawn with the map view's context when shown.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public final class BitmapDescriptor {
    private final int recurso;
    private final Bitmap imagem;

    BitmapDescriptor(int recurso, Bitmap imagem) {
        this.recurso = recurso;
        this.imagem = imagem;
    }

    /** Called by GoogleMap to show the image. */
    public Drawable desenhar(Context contexto) {
        return imagem != null ? new BitmapDrawable(contexto.getResources(), imagem) : contexto.getDrawable(recurso);
    }
}
