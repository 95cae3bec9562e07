package com.dravedex.guias.alpelupe.model;

/**
 * Pantalla con una lista que se puede recargar
 */
public interface ListItemFragment {

    /** Recarga la lista. */
    void refresh();
}
