/*
 * Persists, for each permission name, whether the app has already asked for it, under the Prefs
 * key "perm." plus the permission string, with 1 meaning asked. markRequested has to run when a
 * request is made so that shouldOpenSettings can later tell a lasting refusal from a first
 * request.
 */
package com.dravedex.guias.alpelupe.util;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;

/** Recuerda qué permisos ya se pidieron. */
public class PermissionHelper {
    private final Activity activity;
    private final ArrayList<PermissionItem> items;

    public PermissionHelper(Activity activity, ArrayList<PermissionItem> items) {
        this.activity = activity;
        this.items = items;
    }

    /** Indica si el sistema ya no muestra la petición y hay que ir a los ajustes. */
    public boolean shouldOpenSettings(PermissionItem item) {
        // All three conditions must hold: asked before, still not granted, and no rationale
        // offered. On a first request the stored default 0 keeps the result false, even though the
        // rationale check also returns false at that point.
        return Prefs.getLong("perm." + item.permission, 0) == 1
                && ActivityCompat.checkSelfPermission(activity, item.permission) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale(activity, item.permission);
    }

    public void markRequested(PermissionItem item) {
        Prefs.putLong("perm." + item.permission, 1);
    }

    /** Con false olvida las peticiones hechas, para volver a preguntar. */
    public void setDeniedFlag(boolean denied) {
        for (PermissionItem item : items) {
            // With true, every item counts as already asked; with false, shouldOpenSettings
            // returns false for all of them until markRequested runs again.
            Prefs.putLong("perm." + item.permission, denied ? 1 : 0);
        }
    }
}
