/*
 * Loads the coordinates of one article's route from the rutas table, sorted by the orden column so
 * the points come back in path order. An article with no route gives an empty list.
 */
package com.dravedex.guias.alpelupe.data.entity;

import android.database.Cursor;

import com.dravedex.guias.alpelupe.data.DbHelper;

import java.util.ArrayList;

/**
 * Punto de la ruta de un artículo (tabla rutas)
 */
public class RoutePoint {

    public double latitude, longitude;

    /** Devuelve los puntos de la ruta del artículo, en orden. */
    public static ArrayList<RoutePoint> byArticle(long articleId) {
        ArrayList<RoutePoint> list = new ArrayList<>();
        // The article id is bound as a string argument, so 42 becomes "42".
        try (Cursor c = DbHelper.db().rawQuery("SELECT latitud, longitud FROM rutas WHERE articulo = ? ORDER BY orden", new String[]{"" + articleId})) {
            while (c.moveToNext()) {
                RoutePoint point = new RoutePoint();
                point.latitude = c.getDouble(0);
                point.longitude = c.getDouble(1);
                list.add(point);
            }
        }
        return list;
    }
}
