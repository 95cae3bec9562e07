/*
 * Reads the device's last known position after a delay on the main thread, then calls back a
 * listener. start schedules one Runnable on a main-looper Handler and keeps it in pending so that
 * cancel can remove it. The result goes into the static lastLocation, which all callers share.
 */
package com.dravedex.guias.alpelupe.data;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * Lee la última posición conocida tras una espera
 */
public class LocationTask {

    public static Location lastLocation;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pending;

    public interface LocationTaskListener {
        void onTaskFinished();
    }

    /** Lee la posición pasados delayMs y avisa al listener. */
    public void start(Context context, LocationTaskListener listener, long delayMs) {
        // A later start overwrites pending, so cancel removes only the most recently scheduled
        // read.
        pending = () -> {
            // Without fine-location permission the read is skipped and lastLocation keeps its
            // previous value, but the listener is still called.
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // GPS is preferred, and the network provider is asked only when GPS has no fix.
                // The field can still end up null.
                lastLocation = location != null ? location : manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            listener.onTaskFinished();
        };
        handler.postDelayed(pending, delayMs);
    }

    /** Anula la lectura pendiente. */
    public void cancel() {
        handler.removeCallbacks(pending);
    }
}
