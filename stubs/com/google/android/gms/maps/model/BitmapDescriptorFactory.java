// Stand-in for Google Maps (not the real library).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    /**
     * The resource id is ignored.
     */
    public static BitmapDescriptor fromResource(int resourceId) { return new BitmapDescriptor(); }
}
