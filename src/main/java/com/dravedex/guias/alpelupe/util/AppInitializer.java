/*
 * Sets up Prefs and the database helper with the application context, which later static calls
 * such as DbHelper.db() depend on, so call it before them.
 */
package com.dravedex.guias.alpelupe.util;

import android.content.Context;

import com.dravedex.guias.alpelupe.data.DbHelper;

/** Prepara preferencias y base de datos. */
public class AppInitializer {

    public static void initialize(Context context) {
        Prefs.init(context.getApplicationContext());
        DbHelper.init(context.getApplicationContext());
    }
}
