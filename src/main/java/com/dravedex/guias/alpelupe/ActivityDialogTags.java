/*
 * Reuses the dialog of ActivityDialogCategoriaSel for the global tags and overrides only load.
 */
package com.dravedex.guias.alpelupe;

import android.app.Activity;
import android.content.Intent;

import com.dravedex.guias.alpelupe.data.entity.Tag;

import java.util.ArrayList;

/** Elige varias etiquetas para filtrar el mapa. */
public class ActivityDialogTags extends ActivityDialogCategoriaSel {

    /**
     * Needs its own factory so the intent targets this class; the inherited one would open the
     * category dialog.
     */
    public static Intent newIntent(Activity activity, ArrayList<Integer> selectedIds) {
        return new Intent(activity, ActivityDialogTags.class).putIntegerArrayListExtra("selected", selectedIds);
    }

    @Override
    protected String load(ArrayList<Integer> ids, ArrayList<String> names) {
        // Tags with id_articulo=0 are the options; tagId is narrowed to int to fit the id list.
        for (Tag t : Tag.query("id_articulo=0")) {
            ids.add((int) t.tagId);
            names.add(t.name);
        }
        // FragmentMapa reads the result under this key in tag mode.
        return "tagsFiltro";
    }
}
