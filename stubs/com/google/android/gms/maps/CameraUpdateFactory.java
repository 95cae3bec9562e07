// Stand-in for Google Maps (not the real library).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(current -> position);
    }

    /** Centro de los límites, con el zoom actual. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Padding is ignored and the zoom is not fitted to the bounds, unlike Google Maps.
        return new CameraUpdate(current -> new CameraPosition(bounds.getCenter(), current.zoom, 0, 0));
    }
}
