// Stand-in for the Google Maps SDK class of the same name, for running under Robolectric: its view
// is an empty FrameLayout and it holds one GoogleMap that draws nothing.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /**
     * Hands over the map at once when the fragment's view exists (a fragment from a layout has it
     * once setContentView returns), otherwise on the main looper.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (getView() != null) {
            callback.onMapReady(map);
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /**
     * For tests: the map this fragment hands over.
     */
    public GoogleMap getMap() {
        return map;
    }
}
