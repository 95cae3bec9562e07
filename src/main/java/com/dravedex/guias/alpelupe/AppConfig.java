/*
 * Holds the default guide code, which FragmentMapa compares as text with the current guide's code.
 */
package com.dravedex.guias.alpelupe;

/**
 * Configuración de la guía: código por defecto (guía principal cuyas zonas son guías hijas).
 */
public final class AppConfig {
    public static final int appCode = 0;
}
