/*
 * Maps rows of the articulos table, joined with favoritos, to Article objects and offers the
 * queries the screens use: by one category, by several, by title search and by favourites. Every
 * query goes through query, which builds one SQL string around the caller's condition and reads
 * columns by position. An instance can also toggle its favourite row, add a map marker and fill a
 * detail view.
 */
package com.dravedex.guias.alpelupe.data.entity;

import android.app.Activity;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dravedex.guias.alpelupe.data.DbHelper;
import com.dravedex.guias.guadalajara.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Artículo de la guía (tabla articulos)
 */
public class Article {

    public long id;
    public String title, description, routeText, appCode, codigoApp;
    public int category;
    public double latitude, longitude;
    public boolean favorite;
    public ArrayList<Article> children;

    /** Devuelve los artículos que cumplen la condición, ordenados por título. */
    public static ArrayList<Article> query(String where, String... args) {
        ArrayList<Article> list = new ArrayList<>();
        // Columns of a.* in the order of guia.sql, then fav.
        try (Cursor c = DbHelper.db().rawQuery("SELECT a.*, f.articulo AS fav FROM articulos a LEFT JOIN favoritos f ON f.articulo = a.articulo WHERE "
                + where + " ORDER BY a.titulo", args)) {
            while (c.moveToNext()) {
                Article a = new Article();
                a.id = c.getLong(0);
                a.title = c.getString(1);
                a.description = c.getString(2);
                a.category = c.getInt(3);
                a.latitude = c.getDouble(4);
                a.longitude = c.getDouble(5);
                a.appCode = c.getString(6);
                a.codigoApp = c.getString(7);
                // routeText is read from index 9, and favorite from index 10, the fav column that
                // follows a.*.
                a.routeText = c.getString(9);
                // fav is NULL when the LEFT JOIN finds no favoritos row, so favorite is true only
                // for saved articles.
                a.favorite = !c.isNull(10);
                list.add(a);
            }
        }
        return list;
    }

    /** Artículos de una categoría que cumplen el filtro (null: sin filtro). */
    public static ArrayList<Article> byCategory(int category, String filter) {
        // The category is sent as a bound string argument, while filter is raw SQL appended with
        // AND and can use the a and f aliases. For example, byCategory(3, "a.titulo LIKE 'A%'")
        // runs "a.categoria = ? AND a.titulo LIKE 'A%'" with ["3"].
        return query("a.categoria = ?" + (filter == null ? "" : " AND " + filter), "" + category);
    }

    /** Artículos de varias categorías que cumplen el filtro (null: sin filtro). */
    public static ArrayList<Article> byCategories(List<Integer> categories, String filter) {
        String[] args = new String[categories.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = "" + categories.get(i);
        }
        // One placeholder is made per category: for [2, 5, 7] the condition is "a.categoria IN
        // (?,?,?)" with args ["2", "5", "7"]. An empty list gives "IN ()", which SQLite accepts
        // and which matches nothing.
        return query("a.categoria IN (" + TextUtils.join(",", Collections.nCopies(args.length, "?")) + ")"
                + (filter == null ? "" : " AND " + filter), args);
    }

    /** Artículos cuyo título contiene el texto. */
    public static ArrayList<Article> search(String text) {
        // The text is wrapped in % so it matches anywhere in the title. SQLite's LIKE ignores case
        // for ASCII letters, and a % or _ in the text also acts as a wildcard.
        return query("a.titulo LIKE ?", "%" + text + "%");
    }

    /** Artículos favoritos. */
    public static ArrayList<Article> favorites() {
        // Uses the join's f alias, so only articles that have a favourites row pass.
        return query("f.articulo IS NOT NULL");
    }

    /** Marca o desmarca el artículo como favorito. */
    public void setFavorite(boolean favorite) {
        // Both statements take the same id argument. The in-memory flag changes only after execSQL
        // returns without throwing.
        DbHelper.db().execSQL(favorite ? "INSERT OR REPLACE INTO favoritos (articulo) VALUES (?)"
                : "DELETE FROM favoritos WHERE articulo = ?", new Object[]{id});
        this.favorite = favorite;
    }

    /** Añade al mapa el marcador del artículo. */
    public Marker createMarker(Activity activity, GoogleMap map) {
        return map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(title));
    }

    /** Muestra título, categoría y descripción en la vista. */
    public void bindInfo(View view) {
        String categoryName = "";
        // The loop keeps the last matching name, and with no match the category label stays empty.
        for (Category c : Category.query("id = ?", "" + category)) {
            categoryName = c.name;
        }
        setText(view, R.id.tvTitle, title);
        setText(view, R.id.tvCategoria, categoryName);
        // The description holds HTML and is rendered as styled text through Html.fromHtml.
        setText(view, R.id.tvDescripcion, Html.fromHtml(description));
    }

    /** Pone el texto en el TextView id de la vista, si lo tiene. */
    static void setText(View view, int id, CharSequence text) {
        // A view without that id is skipped, so the same binder serves layouts that lack some of
        // these TextViews.
        TextView textView = view.findViewById(id);
        if (textView != null) {
            textView.setText(text);
        }
    }
}
