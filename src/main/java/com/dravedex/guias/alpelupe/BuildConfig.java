package com.dravedex.guias.alpelupe;

/**
 * Configuración de compilación del sabor "default".
 */
public final class BuildConfig {
    public static final boolean ALLOW_CHANGE_CODE = true;
    public static final int SELECTED_CATEGORY = 0;
    public static final String ZONE_CODE = "0";
}
