/*
 * Reads the user type stored under the Prefs key "userType" and narrows the stored long to int.
 */
package com.dravedex.guias.alpelupe.util;

import android.content.Context;

/** Datos de la sesión del usuario. */
public class SessionUtil {

    /** Tipo de usuario guardado (1 por defecto). */
    public static int getUserType(Context context) {
        return (int) Prefs.getLong("userType", 1);
    }
}
