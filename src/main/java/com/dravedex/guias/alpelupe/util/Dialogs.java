/*
 * Shows a simple alert built from string resources. The positive button has no listener, so
 * tapping it only closes the dialog.
 */
package com.dravedex.guias.alpelupe.util;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

public class Dialogs {

    /** Muestra un aviso con un solo botón que lo cierra. */
    public static void show(Activity activity, int titleRes, int messageRes, int buttonRes, boolean cancelable) {
        new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(messageRes)
                .setPositiveButton(buttonRes, null).setCancelable(cancelable).show();
    }
}
