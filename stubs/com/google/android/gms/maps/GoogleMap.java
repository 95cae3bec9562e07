// Stand-in for Google Maps (not the real library).
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 0, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private OnCameraChangeListener cameraChangeListener;
    private InfoWindowAdapter infoWindowAdapter;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, () -> infoWindowAdapter);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public UiSettings getUiSettings() { return uiSettings; }

    /** Publica onCameraChange, nunca dentro de la llamada. */
    public void moveCamera(CameraUpdate update) {
        camera = update.move.apply(camera);
        postCameraChange(camera);
    }

    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    /** La primera vez publica una llamada (mapa mostrado). */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        if (cameraChangeListener == null) {
            postCameraChange(camera);
        }
        cameraChangeListener = listener;
    }

    /**
     * These three setters discard their listener, so taps never reach it, unlike Google Maps,
     * which calls it.
     */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {}
    public void setOnMapClickListener(OnMapClickListener listener) {}
    public void setOnMarkerClickListener(OnMarkerClickListener listener) {}
    /**
     * Padding is ignored here, unlike Google Maps, where it shifts the camera center and the
     * controls.
     */
    public void setPadding(int left, int top, int right, int bottom) {}
    public void setInfoWindowAdapter(InfoWindowAdapter adapter) { infoWindowAdapter = adapter; }
    public int getMapType() { return mapType; }
    public void setMapType(int type) { mapType = type; }
    /**
     * getMarkers and getPolylines are not part of Google Maps; they return the live lists that
     * clear empties.
     */
    public List<Marker> getMarkers() { return markers; }
    public List<Polyline> getPolylines() { return polylines; }
    public CameraPosition getCameraPosition() { return camera; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    private void postCameraChange(CameraPosition position) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(position);
            }
        });
    }
}
