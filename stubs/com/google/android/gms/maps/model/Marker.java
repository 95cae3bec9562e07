// Stand-in for Google Maps (not the real library).
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.function.Supplier;

/** Copia las opciones al crearse; igualdad por identidad. */
public final class Marker {

    private final LatLng position;
    private final String title;
    private final Supplier<GoogleMap.InfoWindowAdapter> adapters;
    private boolean visible;
    private boolean infoWindowShown;

    public Marker(MarkerOptions options, Supplier<GoogleMap.InfoWindowAdapter> adapters) {
        position = options.position;
        title = options.title;
        visible = options.visible;
        this.adapters = adapters;
    }

    public LatLng getPosition() { return position; }
    public String getTitle() { return title; }

    /** Pide la vista al InfoWindowAdapter del mapa. */
    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = adapters.get();
        // The adapter's view is fetched but never displayed, unlike Google Maps, which shows it.
        if (adapter != null && adapter.getInfoWindow(this) == null) {
            adapter.getInfoContents(this);
        }
        infoWindowShown = true;
    }

    public void hideInfoWindow() { infoWindowShown = false; }
    public boolean isInfoWindowShown() { return infoWindowShown; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public boolean isVisible() { return visible; }
}
