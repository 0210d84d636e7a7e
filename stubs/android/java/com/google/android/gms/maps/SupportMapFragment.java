// Stand-in for Play Services' SupportMapFragment (a renderer, not served in the old API the app
// calls): a support Fragment whose view is the map.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final EntregaMapa entrega = new EntregaMapa();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return entrega.criarVista(getActivity());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        entrega.pedir(callback);
    }
}
