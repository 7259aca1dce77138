// Stand-in for the Google Play services maps client: a support Fragment whose view lists the map as text instead of rendering it.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;
    private OnMapReadyCallback pending;

    /** Calls back with the map now if the view exists, else once it is created. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null)
            callback.onMapReady(map);
        else
            pending = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        ScrollView scroll = new ScrollView(inflater.getContext());
        scroll.addView(map.view);
        return scroll;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (pending != null) {
            OnMapReadyCallback callback = pending;
            pending = null;
            callback.onMapReady(map);
        }
    }
}
