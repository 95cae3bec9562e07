/*
 * Keeps one SQLiteOpenHelper for the application and builds the database the first time it is
 * opened by running every statement in the guia.sql asset. init must be called before db(), which
 * returns the writable database that all entity queries use.
 */
package com.dravedex.guias.alpelupe.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;
import java.util.Scanner;

/**
 * Base de datos de la guía, creada con las sentencias de assets/guia.sql
 */
public class DbHelper extends SQLiteOpenHelper {

    private static DbHelper instance;
    private final Context context;

    private DbHelper(Context context) {
        super(context, "guia.db", null, 1);
        this.context = context;
    }

    /** Prepara la base de datos (una vez por aplicación). */
    public static void init(Context context) {
        // A new helper is built only when there is none yet or the application context differs, so
        // repeated calls reuse the same helper.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new DbHelper(context.getApplicationContext());
        }
    }

    /** Devuelve la base de datos abierta. */
    public static SQLiteDatabase db() {
        return instance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Statements are split on a semicolon plus any whitespace after it, so each "CREATE ...;"
        // becomes one execSQL call. An IOException is rethrown unchecked, so creation fails rather
        // than finishing with a partly built database.
        try (Scanner scanner = new Scanner(context.getAssets().open("guia.sql"), "UTF-8").useDelimiter(";\\s*")) {
            while (scanner.hasNext()) {
                db.execSQL(scanner.next());
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
