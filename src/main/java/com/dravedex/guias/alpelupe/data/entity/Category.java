/*
 * Reads category rows, each with an id, a parent id and a name, from the categorias table for a
 * caller's SQL condition, ordered by id. Article.bindInfo uses it to turn a category id into a
 * name.
 */
package com.dravedex.guias.alpelupe.data.entity;

import android.database.Cursor;

import com.dravedex.guias.alpelupe.data.DbHelper;

import java.util.ArrayList;

/**
 * Categoría de artículos (tabla categorias)
 */
public class Category {

    public int id, padre;
    public String name;

    /** Devuelve las categorías que cumplen la condición, ordenadas por id. */
    public static ArrayList<Category> query(String where, String... args) {
        ArrayList<Category> list = new ArrayList<>();
        // Only the three named columns are selected, so the indexes below do not depend on the
        // table's column order.
        try (Cursor c = DbHelper.db().rawQuery("SELECT id, padre, nombre FROM categorias WHERE " + where + " ORDER BY id", args)) {
            while (c.moveToNext()) {
                Category category = new Category();
                category.id = c.getInt(0);
                category.padre = c.getInt(1);
                category.name = c.getString(2);
                list.add(category);
            }
        }
        return list;
    }
}
