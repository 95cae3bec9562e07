// Stand-in for Google Maps (not the real library).
package com.google.android.gms.maps;

public class UiSettings {

    /**
     * Has no effect.
     */
    public void setMapToolbarEnabled(boolean enabled) {}
}
