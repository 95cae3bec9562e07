/*
 * Holds one permission the app requests: its request code, the permission name, the string
 * resource for the go-to-settings notice and whether the permission is required.
 */
package com.dravedex.guias.alpelupe.util;

/** Permiso que pide la aplicación. */
public class PermissionItem {
    public final int requestCode;
    public final String permission;
    private final int neverAskRes;
    private final boolean required;
    private boolean handled;

    public PermissionItem(int requestCode, String permission, int titleRes, int messageRes, int neverAskRes, boolean required) {
        this.requestCode = requestCode;
        this.permission = permission;
        this.neverAskRes = neverAskRes;
        this.required = required;
    }

    /** Texto del aviso que lleva a los ajustes. */
    public int getMessage() {
        // Returns the neverAskRes id given to the constructor; the title and message ids passed in
        // are not kept.
        return neverAskRes;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    public boolean isRequired() {
        return required;
    }
}
