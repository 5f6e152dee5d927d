// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps): keeps markers and camera for a plain map area.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Markers, camera, the one open info window and the click listeners. SupportMapFragment draws it and
 * reports taps here.
 */
public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    final List<Marker> markers = new ArrayList<>();
    LatLng target = new LatLng(0, 0);
    float zoom = 2;
    private Marker infoWindowMarker;
    private int nextId;
    private final UiSettings uiSettings = new UiSettings();
    private OnMapClickListener mapClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    /** Redraws the map area; null while there is no view. */
    Runnable redraw;

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position");
        }
        Marker marker = new Marker(this, "m" + nextId++, options);
        markers.add(marker);
        changed();
        return marker;
    }

    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        changed();
    }

    public void moveCamera(CameraUpdate update) {
        target = update.target;
        zoom = update.zoom;
        changed();
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    /** Called by Marker.showInfoWindow: a marker on this map with a title opens its window. */
    public void showInfoWindow(Marker marker) {
        if (markers.contains(marker) && marker.getTitle() != null) {
            infoWindowMarker = marker;
            changed();
        }
    }

    public Marker getInfoWindowMarker() {
        return infoWindowMarker;
    }

    /** A tap on a marker: unless the listener consumes it, the camera centres on it and its window opens. */
    void clickMarker(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            target = marker.getPosition();
            showInfoWindow(marker);
            changed();
        }
    }

    void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** A tap on the empty area closes the open window and is a click at the camera target. */
    void clickMap() {
        infoWindowMarker = null;
        changed();
        if (mapClickListener != null) {
            mapClickListener.onMapClick(target);
        }
    }

    private void changed() {
        if (redraw != null) {
            redraw.run();
        }
    }
}
