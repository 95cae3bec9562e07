/*
 * Shared test helpers. start launches ChangeCodeActivity as the launcher does and builds
 * ActivityMain from the intent it starts. idle drains the main looper so posted fragment
 * transactions and callbacks finish. visible returns the fragment in the main container, and menu
 * opens the drawer without animation before clicking one of its entries.
 */
package com.dravedex.guias.alpelupe;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.dravedex.guias.guadalajara.R;

import org.robolectric.Robolectric;

/**
 * Arranque común de las pruebas: el lanzador abre ActivityMain, como en la app.
 */
public class Guia {

    public static ActivityMain start() {
        ChangeCodeActivity launcher = Robolectric.buildActivity(ChangeCodeActivity.class).setup().get();
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pantalla visible en el contenedor de ActivityMain. */
    public static Fragment visible(ActivityMain main) {
        // Null when the container holds no fragment.
        return main.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /** Abre el menú lateral y pulsa una de sus entradas. */
    public static void menu(ActivityMain main, int id) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.END, false);
        main.findViewById(id).performClick();
        idle();
    }
}
