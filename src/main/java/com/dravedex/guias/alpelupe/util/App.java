/*
 * Fixed app-wide values, plus checks built on the saved guide code.
 */
package com.dravedex.guias.alpelupe.util;

import com.dravedex.guias.alpelupe.AppConfig;
import com.dravedex.guias.alpelupe.data.entity.AppInfo;

import java.util.List;

/** Datos fijos de la aplicación. */
public class App {

    public static String getDefaultCode() {
        // Concatenating with "" turns AppConfig.appCode into its string form, whatever its type.
        return "" + AppConfig.appCode;
    }

    /** Esquema de los enlaces propios (igual que @string/app_scheme). */
    public static String getAppScheme() {
        return "guiaguadalajara";
    }

    /** Categorías destacadas de la guía actual. */
    public static List<Integer> flashCategories() {
        // Needs a guide row for the current code, because getInstance returns null otherwise.
        return AppInfo.getInstance().flashCategories;
    }

    /** Indica si falta elegir una zona en la guía central. */
    public static boolean needsZoneSelection() {
        // True only when both the built-in code and the current code are "0" and no zone has been
        // stored. A stored nonzero APP_ZONE_SELECTED makes it false.
        return "0".equals(getDefaultCode()) && "0".equals(Prefs.getCurrentCode()) && Prefs.getLong("APP_ZONE_SELECTED", 0) == 0;
    }
}
