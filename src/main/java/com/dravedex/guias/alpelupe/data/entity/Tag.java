/*
 * Reads rows of the tags table, which holds both plain tags (id_articulo 0) and tags attached to
 * an article, ordered by name. all narrows query to the plain tags, while other callers pass their
 * own SQL condition.
 */
package com.dravedex.guias.alpelupe.data.entity;

import android.database.Cursor;

import com.dravedex.guias.alpelupe.data.DbHelper;

import java.util.ArrayList;

/**
 * Etiqueta (id_articulo 0) o etiqueta de un artículo (id_articulo > 0)
 */
public class Tag {

    public long tagId, articleId;
    public int defaultFlag;
    public String name;

    /** Devuelve las filas que cumplen la condición, por nombre. */
    public static ArrayList<Tag> query(String where, String... args) {
        ArrayList<Tag> list = new ArrayList<>();
        // The explicit column list fixes the indexes 0 to 3 read below, and defecto is read as an
        // int into defaultFlag.
        try (Cursor c = DbHelper.db().rawQuery("SELECT tag_id, id_articulo, nombre, defecto FROM tags WHERE " + where + " ORDER BY nombre", args)) {
            while (c.moveToNext()) {
                Tag tag = new Tag();
                tag.tagId = c.getLong(0);
                tag.articleId = c.getLong(1);
                tag.name = c.getString(2);
                tag.defaultFlag = c.getInt(3);
                list.add(tag);
            }
        }
        return list;
    }

    /** Todas las etiquetas (sin las de los artículos). */
    public static ArrayList<Tag> all() {
        // No args are passed because the condition has no placeholder.
        return query("id_articulo = 0");
    }
}
