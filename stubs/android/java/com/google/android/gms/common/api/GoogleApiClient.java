// Stand-in for Play Services' GoogleApiClient (not served in the old API the app calls). Nothing
// remote to reach: connect succeeds, told on the main looper as the real one tells it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final GoogleApiClient cliente;

        public Builder(Context context) {
            cliente = new GoogleApiClient(context);
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            cliente.ouvintes.add(callbacks);
            return this;
        }

        /** Connecting never fails here, so the listener is never told. */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        public GoogleApiClient build() {
            return cliente;
        }
    }

    private final Context contexto;
    private final ArrayList<ConnectionCallbacks> ouvintes = new ArrayList<>();
    private boolean conectando, conectado;

    private GoogleApiClient(Context contexto) {
        this.contexto = contexto;
    }

    public Context getContext() {
        return contexto;
    }

    public void connect() {
        if (conectando || conectado) {
            return;
        }
        conectando = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // a disconnect in between cancels it
                if (conectando) {
                    conectando = false;
                    conectado = true;
                    for (ConnectionCallbacks ouvinte : ouvintes) {
                        ouvinte.onConnected(null);
                    }
                }
            }
        });
    }

    public void disconnect() {
        conectando = false;
        conectado = false;
    }

    public boolean isConnected() {
        return conectado;
    }
}
