// Stand-in for Google Maps (not the real library).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final List<LatLng> points;

    public Polyline(PolylineOptions options) { points = new ArrayList<>(options.points); }
    public List<LatLng> getPoints() { return points; }
}
