// Stand-in for Google Play services Maps (com.google.android.gms.maps), which needs Play services and cannot be had here.
// A support Fragment showing a plain view in the map type's colour; its GoogleMap keeps what the app draws.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private boolean viewCreated;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A bare layout takes the place of the map view: no tiles or labels are drawn, unlike the
        // real fragment.
        FrameLayout view = new FrameLayout(inflater.getContext());
        map.attach(view);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    map.onTap(event.getX(), event.getY());
                }
                // Every touch is consumed and only a lift reaches the map, so no gesture pans or
                // zooms it as on a real map.
                return true;
            }
        });
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                map.onLaidOut();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        viewCreated = true;
        for (final OnMapReadyCallback callback : pending) {
            post(callback);
        }
        pending.clear();
    }

    /**
     * Hands the map over through the main looper once this fragment's view exists, never inside this call:
     * callers go on setting up after it (FieldNewActivity binds its views after getMapAsync).
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (viewCreated) {
            post(callback);
        } else {
            pending.add(callback);
        }
    }

    private void post(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
