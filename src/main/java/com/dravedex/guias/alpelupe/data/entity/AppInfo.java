/*
 * Loads guide rows from the apps table and caches the one for the current code kept in Prefs.
 * getInstance queries again only when the code changes. query maps columns by position, and ids
 * turns comma-separated id text into lists for the general and the highlighted categories. A guide
 * can also place its centre marker on a map and write its texts into a view.
 */
package com.dravedex.guias.alpelupe.data.entity;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;

import com.dravedex.guias.alpelupe.data.DbHelper;
import com.dravedex.guias.alpelupe.util.Prefs;
import com.dravedex.guias.guadalajara.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Datos de una guía (tabla apps)
 */
public class AppInfo {

    private static AppInfo instance;

    public String appCode, app_padre, name, description;
    public double latitude, longitude;
    public List<Integer> flashCategories;
    public Object infoCache;
    private String categories;

    /** Devuelve la guía del código actual, o null si no existe. */
    public static AppInfo getInstance() {
        String code = Prefs.getCurrentCode();
        // Also reloads when the previous lookup found nothing, since instance is then null. With
        // code "12" already cached, repeated calls return the same object without a query.
        if (instance == null || !code.equals(instance.appCode)) {
            ArrayList<AppInfo> list = query("codigo = ?", code);
            instance = list.isEmpty() ? null : list.get(0);
        }
        return instance;
    }

    /** Devuelve las guías que cumplen la condición, ordenadas por nombre. */
    public static ArrayList<AppInfo> query(String where, String... args) {
        ArrayList<AppInfo> list = new ArrayList<>();
        // where is inserted as SQL text while its ? placeholders take args. Columns are read by
        // index, so the column order of apps in guia.sql must match the reads below.
        try (Cursor c = DbHelper.db().rawQuery("SELECT * FROM apps WHERE " + where + " ORDER BY nombre", args)) {
            while (c.moveToNext()) {
                AppInfo a = new AppInfo();
                a.appCode = c.getString(0);
                a.app_padre = c.getString(1);
                a.name = c.getString(2);
                a.description = c.getString(3);
                a.latitude = c.getDouble(4);
                a.longitude = c.getDouble(5);
                a.categories = c.getString(6);
                a.flashCategories = ids(c.getString(7));
                list.add(a);
            }
        }
        return list;
    }

    /** Categorías de la guía. */
    public List<Integer> getCategoryIds() {
        return ids(categories);
    }

    /** Convierte "1,2,3" en una lista de ids. */
    private static List<Integer> ids(String text) {
        List<Integer> list = new ArrayList<>();
        // Empty pieces are skipped, so "" gives an empty list and "1,,3" gives [1, 3]. Pieces are
        // trimmed, so "1, 2" gives [1, 2]. A piece that is not a number throws
        // NumberFormatException, and null text throws too.
        for (String id : text.split(",")) {
            if (!id.isEmpty()) {
                list.add(Integer.valueOf(id.trim()));
            }
        }
        return list;
    }

    /** Añade al mapa el marcador del centro de la guía. */
    public Marker addCenterMarker(Activity activity, GoogleMap map) {
        return map.addMarker(new MarkerOptions().position(new LatLng(latitude, longitude)).title(name));
    }

    /** Muestra nombre y descripción de la guía en la vista. */
    public void bindInfo(View view) {
        Article.setText(view, R.id.tvTitle, name);
        // The category field is set to empty so that a reused view shows no category for a guide.
        Article.setText(view, R.id.tvCategoria, "");
        Article.setText(view, R.id.tvDescripcion, description);
    }
}
