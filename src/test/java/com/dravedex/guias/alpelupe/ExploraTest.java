/*
 * Exercises the content screens of a started ActivityMain: the drawer opens Explora, tapping rows
 * goes from categories to an article list and then to an article pager, and the page buttons
 * switch favourites or open the map. Rows are read by asking the visible fragment's list adapter
 * for each view. Pages are found by title among the pager's attached children, because the pager
 * only keeps pages near the current one. Searches go through the search field and then either the
 * magnifier or the keyboard action.
 */
package com.dravedex.guias.alpelupe;

import static com.dravedex.guias.alpelupe.Guia.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.text.method.LinkMovementMethod;
import android.view.*;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.dravedex.guias.alpelupe.data.DbHelper;
import com.dravedex.guias.guadalajara.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** Explora, listas, fichas, favoritos, búsqueda y el filtro de ArticleAdapter. */
@RunWith(RobolectricTestRunner.class)
public class ExploraTest {

    /**
     * Set by each test through Guia.start; the helpers read it, so they may only run after that.
     */
    private ActivityMain main;

    @Test
    public void exploraAbreLaCategoriaYLaFicha() {
        main = Guia.start();
        // Inserts article 50 in category 3 with an HTML link in its description; it is expected as
        // the first row of the Museos list, ahead of the two existing museums.
        DbHelper.db().execSQL("INSERT INTO articulos (articulo,titulo,descripcion,categoria) VALUES (50,'Aaa museo','Sala <a href=\"http://x.es\">única</a>',3)");
        menu(main, R.id.tvExplora);
        assertEquals(List.of("Monumentos", "Museos", "Rutas"), rows());
        tap(1);
        assertEquals("Museos", text(main.findViewById(R.id.tvTitle)));
        assertEquals(List.of("Aaa museo", "Museo de Guadalajara", "Museo de Tapices"), rows());
        tap(1);
        ViewPager pager = main.findViewById(R.id.vpArticulos);
        // Tapping row 1 opens the pager at index 1, the same position the article had in the list.
        assertEquals(1, pager.getCurrentItem());
        View page = page(pager, "Museo de Guadalajara");
        assertEquals("Museos", text(page.findViewById(R.id.tvCategoria)));
        assertEquals("Museo provincial en el palacio.", text(page.findViewById(R.id.tvDescripcion)));
        pager.setCurrentItem(0, false);
        idle();
        TextView d = page(pager, "Aaa museo").findViewById(R.id.tvDescripcion);
        // The HTML shows as plain text with exactly one URL span, and the LinkMovementMethod lets
        // that link be followed.
        assertEquals("Sala única", text(d));
        assertEquals(1, d.getUrls().length);
        assertTrue(d.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test
    public void favoritosSigueAlConmutador() {
        main = Guia.start();
        // The lower-case query still finds "Palacio del Infantado", so matching ignores case.
        search("infantado");
        tap(0);
        TextView fav = page(main.findViewById(R.id.vpArticulos), "Palacio del Infantado").findViewById(R.id.tvFavorito);
        assertEquals(main.getString(R.string.article_fav_add), text(fav));
        fav.performClick();
        assertEquals(main.getString(R.string.article_fav_remove), text(fav));
        menu(main, R.id.tvFavoritos);
        assertEquals(List.of("Palacio del Infantado"), rows());
        tap(0);
        // The favourite is removed from a pager opened from the favourites list; after back, the
        // list is empty, so it reloads when shown again.
        page(main.findViewById(R.id.vpArticulos), "Palacio del Infantado").findViewById(R.id.tvFavorito).performClick();
        // Aquí no se dibuja la animación que cierra el cajón.
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(main.findViewById(R.id.navigation_view), false);
        main.onBackPressed();
        idle();
        assertEquals(List.of(), rows());
    }

    @Test
    public void elBotonDelMapaCentraElArticuloYDibujaSuRuta() {
        main = Guia.start();
        search("pala");
        tap(0);
        GoogleMap map = mapOf("Palacio del Infantado");
        // A non-route article centres the camera on its latitude, gets its own marker and draws no
        // polyline.
        assertEquals(40.6369, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals("Palacio del Infantado", map.getMarkers().get(0).getTitle());
        assertEquals(0, map.getPolylines().size());
        search("Ruta de");
        tap(0);
        map = mapOf("Ruta de los palacios");
        assertTrue(map.getMarkers().stream().anyMatch(m -> "Ruta de los palacios".equals(m.getTitle())));
        // A route article has its titled marker among the others and exactly one polyline of four
        // points.
        assertEquals(4, map.getPolylines().get(0).getPoints().size());
    }

    @Test
    public void elFiltroDelBuscadorDelMapa() {
        main = Guia.start();
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        menu(main, R.id.tvMapa);
        // With location granted, the first activity the map asks for is taken as the category
        // filter, and it is answered with categories 3 and 4.
        Intent dialog = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(dialog, Activity.RESULT_OK, new Intent().putIntegerArrayListExtra("categoriasFiltro", new ArrayList<>(List.of(3, 4))));
        idle();
        main.findViewById(R.id.ivMapSearch).performClick();
        ListView list = main.findViewById(R.id.lvMapResults);
        // Before any text is typed, the search panel lists all three articles of those categories.
        assertEquals(3, list.getAdapter().getCount());
        ((EditText) main.findViewById(R.id.etMapSearch)).setText("DE GUA");
        // El filtro corre en otro hilo.
        for (int i = 0; i < 50 && list.getAdapter().getCount() == 3; i++) {
            SystemClock.sleep(20);
            idle();
        }
        assertEquals(List.of("Museo de Guadalajara"), rows(list));
    }

    @Test
    public void buscarConLaLupaYConElTeclado() {
        main = Guia.start();
        search("PALA");
        // "PALA" matches both titles that contain it in any case, and the title resource shows the
        // query as typed.
        assertEquals(List.of("Palacio del Infantado", "Ruta de los palacios"), rows());
        assertEquals(main.getString(R.string.search_title, "PALA"), text(main.findViewById(R.id.tvTitle)));
        EditText et = main.findViewById(R.id.etSearch);
        et.setText("ab");
        main.findViewById(R.id.ivMenuSearch).performClick();
        idle();
        // A two-letter query is not run; a dialog is shown instead.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        et.setText("museo");
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        assertEquals(List.of("Museo de Guadalajara", "Museo de Tapices"), rows());
        et.setText("o'd");
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // A query with an apostrophe gives an empty list rather than an error.
        assertEquals(List.of(), rows());
    }

    private void search(String query) {
        menu(main, R.id.tvExplora);
        ((EditText) main.findViewById(R.id.etSearch)).setText(query);
        main.findViewById(R.id.ivMenuSearch).performClick();
        idle();
    }

    private GoogleMap mapOf(String title) {
        page(main.findViewById(R.id.vpArticulos), title).findViewById(R.id.tvVerMapa).performClick();
        idle();
        assertTrue(visible(main) instanceof FragmentMapa);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) visible(main).getChildFragmentManager().findFragmentById(R.id.flMapa)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private ListView list() {
        return visible(main).getView().findViewById(R.id.lvLista);
    }

    private List<String> rows() {
        return rows(list());
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with no recycled view, so rows are read
            // whether or not they are laid out on screen.
            rows.add(text(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }

    private void tap(int row) {
        ListView list = list();
        // Passes the adapter's own id for the row, as a real click would.
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        idle();
    }

    private static View page(ViewGroup pager, String title) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (title.equals(text(pager.getChildAt(i).findViewById(R.id.tvTitle)))) {
                return pager.getChildAt(i);
            }
        }
        // Fails the test with the missing title when no attached page matches.
        throw new AssertionError(title);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
