// Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps): a plain, readable map area.
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Locale;

/**
 * Shows the camera target, then one row per marker (its title) and the open info window below its
 * marker. A tap on a row is a marker click, on the info window an info-window click, on the empty
 * area a map click.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private LinearLayout area;

    public void getMapAsync(final OnMapReadyCallback callback) {
        // A fragment removed before the map is ready gets no callback.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isAdded()) {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ScrollView scroll = new ScrollView(getContext());
        scroll.setFillViewport(true);
        area = new LinearLayout(getContext());
        area.setOrientation(LinearLayout.VERTICAL);
        area.setOnClickListener(v -> map.clickMap());
        scroll.addView(area, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        map.redraw = this::draw;
        draw();
        return scroll;
    }

    @Override
    public void onDestroyView() {
        map.redraw = null;
        super.onDestroyView();
    }

    private void draw() {
        area.removeAllViews();
        row(String.format(Locale.US, "%s (zoom %.1f)", text(map.target), map.zoom), null);
        for (final Marker marker : map.markers) {
            row(marker.getTitle() != null ? marker.getTitle() : text(marker.getPosition()), v -> map.clickMarker(marker));
            if (marker.isInfoWindowShown()) {
                String snippet = marker.getSnippet();
                TextView window = row(marker.getTitle() + (snippet != null ? "\n" + snippet : ""), v -> map.clickInfoWindow(marker));
                window.setBackgroundColor(Color.LTGRAY);
            }
        }
    }

    private TextView row(String text, View.OnClickListener listener) {
        TextView row = new TextView(getContext());
        row.setText(text);
        row.setTextSize(16);
        row.setPadding(24, 16, 24, 16);
        if (listener != null) {
            row.setOnClickListener(listener);
        }
        area.addView(row);
        return row;
    }

    private static String text(LatLng latLng) {
        return String.format(Locale.US, "%.5f, %.5f", latLng.latitude, latLng.longitude);
    }
}
