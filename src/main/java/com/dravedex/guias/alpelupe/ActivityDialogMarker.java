/*
 * Lists the titles of a marker's child articles in a dialog and, on any pick, opens the marker
 * article's own guide through ChangeCodeActivity. The article id and child ids come as extras from
 * newIntent, and each one is loaded with its own Article.query.
 */
package com.dravedex.guias.alpelupe;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dravedex.guias.alpelupe.data.entity.Article;

import java.util.ArrayList;

/** Muestra los lugares hijos de un marcador; al elegir uno abre la guía del padre. */
public class ActivityDialogMarker extends AppCompatActivity {

    public static Intent newIntent(Context context, int articleId, ArrayList<Integer> childIds) {
        return new Intent(context, ActivityDialogMarker.class).putExtra("article", articleId)
                .putIntegerArrayListExtra("children", childIds);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Article parent = Article.query("a.articulo=?", "" + getIntent().getIntExtra("article", 0)).get(0);
        ArrayList<Integer> ids = getIntent().getIntegerArrayListExtra("children");
        String[] titles = new String[ids.size()];
        for (int i = 0; i < titles.length; i++) {
            // Each child id takes one query and its first row, so titles keep the order of the
            // ids.
            titles[i] = Article.query("a.articulo=?", "" + ids.get(i)).get(0).title;
        }
        // The tapped index is not read: every item passes the parent's appCode. Dismissing by any
        // path finishes the activity, and no result is set.
        new AlertDialog.Builder(this).setTitle(parent.title).setItems(titles, (d, w) ->
                startActivity(new Intent(this, ChangeCodeActivity.class).putExtra("APP_CODE", parent.appCode)))
                .setOnDismissListener(d -> finish()).show();
    }
}
