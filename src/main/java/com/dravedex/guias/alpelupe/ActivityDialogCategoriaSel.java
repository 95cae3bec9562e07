/*
 * Shows a multi-choice dialog over the categories with padre=1 and returns the ticked ids to the
 * caller. onCreate asks load for matching id and name lists, pre-ticks the ids found in the
 * "selected" extra, and on OK returns the ticked ids under the extra name load gave. Subclasses
 * override load only, to change the options and the result key. Dismissing the dialog by any path
 * finishes the activity, and without OK no result is set.
 */
package com.dravedex.guias.alpelupe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dravedex.guias.alpelupe.data.entity.Category;
import com.dravedex.guias.guadalajara.R;

import java.util.ArrayList;

/** Elige varias categorías para filtrar el mapa. */
public class ActivityDialogCategoriaSel extends AppCompatActivity {

    /**
     * The ids passed here are the ones ticked when the dialog opens; ids that are not among the
     * options are ignored.
     */
    public static Intent newIntent(Activity activity, ArrayList<Integer> selectedIds) {
        return new Intent(activity, ActivityDialogCategoriaSel.class).putIntegerArrayListExtra("selected", selectedIds);
    }

    /** Llena ids y nombres de las opciones; devuelve el nombre del extra del resultado. */
    protected String load(ArrayList<Integer> ids, ArrayList<String> names) {
        for (Category c : Category.query("padre=1")) {
            ids.add(c.id);
            names.add(c.name);
        }
        return "categoriasFiltro";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // load fills both lists in the same order, so index i of ids and names describes one
        // option, and its return value becomes the key of the result extra.
        String extra = load(ids, names);
        ArrayList<Integer> selected = getIntent().getIntegerArrayListExtra("selected");
        boolean[] checked = new boolean[ids.size()];
        for (int i = 0; i < checked.length; i++) {
            // Example: options 4, 7 and 9 with selected [7] give checked false, true, false.
            checked[i] = selected.contains(ids.get(i));
        }
        // The multi-choice listener writes straight into checked, so the array holds the current
        // ticks when OK is pressed.
        new AlertDialog.Builder(this).setTitle(R.string.filter_title)
                .setMultiChoiceItems(names.toArray(new String[0]), checked, (d, w, c) -> checked[w] = c)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    ArrayList<Integer> chosen = new ArrayList<>();
                    for (int i = 0; i < checked.length; i++) {
                        if (checked[i]) {
                            chosen.add(ids.get(i));
                        }
                    }
                    // The result is set before the dialog dismisses, so it is in place when the
                    // dismiss listener finishes the activity; cancelling sets none and the caller
                    // sees RESULT_CANCELED.
                    setResult(RESULT_OK, new Intent().putIntegerArrayListExtra(extra, chosen));
                })
                .setOnDismissListener(d -> finish()).show();
    }
}
