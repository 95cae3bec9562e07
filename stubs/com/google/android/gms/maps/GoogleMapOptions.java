// Stand-in for Google Maps (not the real library).
package com.google.android.gms.maps;

/** Solo mapType tiene efecto. */
public class GoogleMapOptions {

    int mapType = GoogleMap.MAP_TYPE_NORMAL;

    public GoogleMapOptions mapType(int type) {
        mapType = type;
        return this;
    }

    /**
     * Unlike the real GoogleMapOptions, which stores each of these settings, these stub setters
     * ignore their argument.
     */
    public GoogleMapOptions compassEnabled(boolean enabled) { return this; }
    public GoogleMapOptions useViewLifecycleInFragment(boolean enabled) { return this; }
    public GoogleMapOptions mapToolbarEnabled(boolean enabled) { return this; }
    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) { return this; }
    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) { return this; }
    public GoogleMapOptions scrollGesturesEnabledDuringRotateOrZoom(boolean enabled) { return this; }
    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) { return this; }
    public GoogleMapOptions zoomControlsEnabled(boolean enabled) { return this; }
    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) { return this; }
}
