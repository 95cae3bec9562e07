/*
 * Static access to one private SharedPreferences file named "prefs". init must run with a Context
 * before any other call, because until then the field is null and every getter or setter throws
 * NullPointerException. Writes use apply, so reads in the same process see the new value at once.
 */
package com.dravedex.guias.alpelupe.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;

/** Preferencias guardadas de la aplicación. */
public class Prefs {
    private static SharedPreferences prefs;

    public static void init(Context context) {
        prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public static void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    /** Devuelve la lista guardada como "1,2,3" (vacía si no hay). */
    public static ArrayList<Integer> getIntegerList(String key) {
        ArrayList<Integer> list = new ArrayList<>();
        // An empty stored string splits into one empty element, which the isEmpty check skips, so
        // the result is an empty list. "3,4" gives [3, 4], and a non-numeric element throws
        // NumberFormatException.
        for (String s : prefs.getString(key, "").split(",")) {
            if (!s.isEmpty()) list.add(Integer.valueOf(s));
        }
        return list;
    }

    public static void putIntegerList(String key, ArrayList<Integer> list) {
        // Stored with the same comma separator that getIntegerList splits on, so a list
        // round-trips unchanged.
        prefs.edit().putString(key, TextUtils.join(",", list)).apply();
    }

    /** Código de la guía actual. */
    public static String getCurrentCode() {
        return prefs.getString("APP_CODE", App.getDefaultCode());
    }

    public static void setCurrentCode(String code) {
        prefs.edit().putString("APP_CODE", code).apply();
    }
}
