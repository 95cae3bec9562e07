// Stand-in for Google Maps (not the real library).
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    LatLng position;
    String title;
    boolean visible = true;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    /**
     * Icon, anchor, draggable and flat are ignored, so Marker keeps only position, title and
     * visibility.
     */
    public MarkerOptions icon(BitmapDescriptor icon) { return this; }
    public MarkerOptions anchor(float u, float v) { return this; }
    public MarkerOptions draggable(boolean draggable) { return this; }
    public MarkerOptions flat(boolean flat) { return this; }
}
