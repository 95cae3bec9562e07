/*
 * Holds the current guide code from Prefs as an immutable value. current() reads the code again on
 * each call.
 */
package com.dravedex.guias.alpelupe.util;

/** Estado de la guía abierta. */
public class AppState {
    public final String code;

    public AppState(String code) {
        this.code = code;
    }

    public static AppState current() {
        return new AppState(Prefs.getCurrentCode());
    }
}
