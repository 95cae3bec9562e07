// Stand-in for Google Maps (not the real library).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
}
