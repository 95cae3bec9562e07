/*
 * Opens FragmentMapa in ActivityMain in its different modes (drawer with a category filter, one
 * article, the guide centre, tags) and reads markers, polylines, camera and map type back from the
 * GoogleMap that getMapAsync delivers. Dialog screens are never run: their intents are checked by
 * class and answered with receiveResult, and later steps depend on each answer. start seeds Prefs
 * and drops the first started intent. Extra articles and tags are inserted into the database to
 * build parent and child cases.
 */
package com.dravedex.guias.alpelupe;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.view.View.GONE;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.Looper;
import android.widget.*;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dravedex.guias.alpelupe.data.DbHelper;
import com.dravedex.guias.alpelupe.util.*;
import com.dravedex.guias.guadalajara.R;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.time.Duration;
import java.util.*;

/**
 * El mapa de la guía, abierto desde la app, leído en el sustituto de Google Maps.
 */
@RunWith(RobolectricTestRunner.class)
public class MapaTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityMain main;

    /** Arranca en la guía (zona ya elegida), con o sin permiso de ubicación. */
    private void start(String code, boolean permission) {
        AppInitializer.initialize(app);
        Prefs.setCurrentCode(code);
        Prefs.putLong("APP_ZONE_SELECTED", 1);
        if (permission) shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        main = Guia.start();
        // Discards the intent the start produced, so later next() calls only see requests made by
        // the test.
        next();
    }

    /** Mapa del menú; en el filtro que abre se eligen esas categorías. */
    private void drawerMap(Integer... cats) {
        start("0", true);
        Guia.menu(main, R.id.tvMapa);
        // Opening the map from the drawer first requests ActivityDialogCategoriaSel, and its
        // answer decides which categories are shown.
        ok(is(ActivityDialogCategoriaSel.class, next()), "categoriasFiltro", cats);
    }

    /** Mapa de etiquetas, como lo abre ActivityMain. */
    private void tagMap(int tag) {
        main.showMapWithCategories(App.flashCategories(), new ArrayList<>(asList(tag)));
        Guia.idle();
    }

    private void ok(Intent dialog, String extra, Integer... ids) {
        // -1 is Activity.RESULT_OK; the ids go back as an Integer list extra under the given key.
        shadowOf(main).receiveResult(dialog, -1, new Intent().putIntegerArrayListExtra(extra, new ArrayList<>(asList(ids))));
        Guia.idle();
    }

    private Intent next() {
        // Each call takes the oldest remaining intent from main's queue, or null when there is
        // none.
        return shadowOf(main).getNextStartedActivity();
    }

    private static Intent is(Class<?> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void back() {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.END, false);
        main.onBackPressed();
        Guia.idle();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        Guia.idle();
    }

    private FragmentMapa f() {
        return (FragmentMapa) Guia.visible(main);
    }

    private GoogleMap map() {
        GoogleMap[] m = new GoogleMap[1];
        ((SupportMapFragment) f().getChildFragmentManager().findFragmentById(R.id.flMapa)).getMapAsync(g -> m[0] = g);
        Guia.idle();
        return m[0];
    }

    private List<String> titles() {
        List<String> list = new ArrayList<>();
        // Only visible markers count, and titles may be null, as with the two untitled markers
        // next to a route.
        for (Marker m : map().getMarkers()) if (m.isVisible()) list.add(m.getTitle());
        return list;
    }

    private Marker marker(String title) {
        for (Marker m : map().getMarkers()) if (title.equals(m.getTitle())) return m;
        return null;
    }

    /** Cámara como "latitud,longitud,zoom". */
    private void camera(Object expected) {
        CameraPosition c = map().getCameraPosition();
        // Doubles are joined with Java's default formatting, so zoom 15 prints as "15.0" and
        // expected strings must be written in that exact form.
        assertEquals(expected, c.target.latitude + "," + c.target.longitude + "," + c.zoom);
    }

    /** Visibilidad de la barra, acabada su animación. */
    private int toolbar() {
        // One second of looper time lets the show or hide animation end before visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return main.findViewById(R.id.llToolbar).getVisibility();
    }

    /** Busca en el panel del mapa y pulsa el único resultado. */
    private void search(String text) {
        click(R.id.ivMapSearch);
        ((EditText) main.findViewById(R.id.etMapSearch)).setText(text);
        Guia.idle();
        ListView results = main.findViewById(R.id.lvMapResults);
        // Fails unless the query leaves exactly one result.
        assertEquals(1, results.getAdapter().getCount());
        results.performItemClick(null, 0, 0);
        Guia.idle();
    }

    /** Atienza: guía 50 en la zona 12, con la etiqueta 13, y su castillo. */
    private void atienza() {
        // Values follow each table's column order; the castle refers to Atienza's guide code "50",
        // which makes it Atienza's child.
        DbHelper.db().execSQL("INSERT INTO articulos VALUES (11,'Atienza','',2,41.2,-2.87,'50','12',0,NULL),(12,'Castillo de Atienza','',5,41.21,-2.86,NULL,'50',0,NULL)");
        DbHelper.db().execSQL("INSERT INTO tags VALUES (13,11,'',0)");
    }

    @Test
    public void marcadoresDeLasCategoriasElegidasConElCentroYElEncuadre() {
        drawerMap(2);
        assertEquals(asList("Catedral de Sigüenza", "Concatedral de Santa María", "Palacio del Infantado", "Pastrana", "Sigüenza", "Guadalajara"), titles());
        // The expected target is the midpoint of two latitude and two longitude bounds, built with
        // the same double arithmetic so the strings match; zoom stays 0.0.
        camera((40.4186 + 41.0686) / 2 + "," + (-3.1681 - 2.6431) / 2 + ",0.0");
    }

    @Test
    public void conUnArticuloSuMarcadorYSuRuta() {
        start("0", true);
        ((EditText) main.findViewById(R.id.etSearch)).setText("Ruta");
        Guia.menu(main, R.id.ivMenuSearch);
        ((ListView) main.findViewById(R.id.lvLista)).performItemClick(null, 0, 0);
        Guia.idle();
        click(R.id.tvVerMapa);
        // Opening the map for one article requests no dialog.
        assertNull(next());
        assertEquals(asList("Ruta de los palacios", "Guadalajara", null, null), titles());
        assertEquals(4, map().getPolylines().get(0).getPoints().size());
        // Centred between the route's point and the guide's point, with the same 14.45 zoom used
        // for single places.
        camera((40.6369 + 40.6333) / 2 + "," + (-3.1681 - 3.1625) / 2 + ",14.45");
    }

    @Test
    public void modoCentroDeInfo() {
        start("0", true);
        Guia.menu(main, R.id.tvNosotros);
        click(R.id.tvVerMapa);
        assertNull(next());
        camera("40.6333,-3.1667,15.0");
        // In guide-centre mode, the guide's own marker has its info window open.
        assertTrue(marker("Guadalajara").isInfoWindowShown());
    }

    @Test
    public void mapaDeEtiquetasConSuFiltroYBorrarFiltro() {
        start("12", true);
        tagMap(13);
        assertNull(next());
        // Tag 13 under guide "12" shows only Catedral de Sigüenza; answering the tags dialog with
        // 14 switches to Castillo de Sigüenza.
        assertEquals(asList("Catedral de Sigüenza"), titles());
        click(R.id.rlFiltro);
        ok(is(ActivityDialogTags.class, next()), "tagsFiltro", 14);
        assertEquals(asList("Castillo de Sigüenza"), titles());
        click(R.id.rlBorrarFiltro);
        // Clearing the filter asks the tags dialog again with an empty "selected" list.
        assertEquals(asList(), is(ActivityDialogTags.class, next()).getIntegerArrayListExtra("selected"));
    }

    @Test
    public void soloFavoritos() {
        drawerMap(2);
        DbHelper.db().execSQL("INSERT INTO favoritos VALUES (1)");
        // With favourite row 1 inserted, the favourites toggle keeps Palacio del Infantado and the
        // guide marker; toggling again brings back all six.
        click(R.id.rlFavoritos);
        assertEquals(asList("Palacio del Infantado", "Guadalajara"), titles());
        click(R.id.rlFavoritos);
        assertEquals(6, titles().size());
        // After Concatedral's article is opened and the map is reached again through its button,
        // the favourites view holds Concatedral with the guide marker instead.
        f().onInfoWindowClick(marker("Concatedral de Santa María"));
        Guia.idle();
        click(R.id.tvVerMapa);
        click(R.id.rlFavoritos);
        assertEquals(asList("Concatedral de Santa María", "Guadalajara"), titles());
    }

    @Test
    public void tipoDeMapaGuardadoParaElSiguiente() {
        drawerMap(2);
        // ivMap switches to hybrid, and the type is kept for the next map opened from the menu.
        click(R.id.ivMap);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
        back();
        Guia.menu(main, R.id.tvMapa);
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map().getMapType());
    }

    @Test
    public void buscadorDelMapa() {
        drawerMap(2);
        search("palacio");
        assertEquals(GONE, main.findViewById(R.id.rlMapSearch).getVisibility());
        // Choosing a result hides the search panel and centres on it at zoom 14.45.
        camera("40.6369,-3.1681,14.45");
    }

    @Test
    public void barraDelMarcador() {
        drawerMap(2);
        Marker palacio = marker("Palacio del Infantado");
        Marker pastrana = marker("Pastrana");
        f().onMarkerClick(palacio);
        assertEquals(0, toolbar());
        click(R.id.ivNavigate);
        // Without an app for navigation intents nothing is started; once one is registered for the
        // google.navigation and geo schemes, the coordinates go out with six decimals.
        assertNull(next());
        ComponentName maps = new ComponentName("com.google.android.apps.maps", "Maps");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("google.navigation");
        filter.addDataScheme("geo");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, filter);
        click(R.id.ivNavigate);
        assertEquals("google.navigation:q=40.636900,-3.168100", next().getDataString());
        click(R.id.ivShowMap);
        assertEquals("geo:0,0?q=40.636900,-3.168100(Palacio del Infantado)", next().getDataString());
        // A map click hides the toolbar and a marker click shows it again; after two map clicks, a
        // different marker still shows it at the translation checked below.
        f().onMapClick(null);
        assertEquals(GONE, toolbar());
        f().onMarkerClick(palacio);
        assertEquals(0, toolbar());
        f().onMapClick(null);
        f().onMapClick(null);
        f().onMarkerClick(pastrana);
        assertEquals(0, toolbar());
        assertEquals(-111f, main.findViewById(R.id.llToolbar).getTranslationX(), 0);
        // The first back only hides the toolbar and leaves the map on screen.
        back();
        assertEquals(GONE, toolbar());
        assertTrue(Guia.visible(main) instanceof FragmentMapa);
    }

    @Test
    public void ventanaDeInfo() {
        drawerMap(2);
        f().onInfoWindowClick(marker("Sigüenza"));
        // A guide marker's info window asks ChangeCodeActivity for that guide's code, an article
        // marker opens ArticlePagerFragment, and the guide-centre marker opens FragmentNosotros.
        assertEquals("12", is(ChangeCodeActivity.class, next()).getStringExtra("APP_CODE"));
        f().onInfoWindowClick(marker("Palacio del Infantado"));
        Guia.idle();
        assertTrue(Guia.visible(main) instanceof ArticlePagerFragment);
        back();
        f().onInfoWindowClick(marker("Guadalajara"));
        Guia.idle();
        assertTrue(Guia.visible(main) instanceof FragmentNosotros);
    }

    @Test
    public void hijosEnElBuscador() {
        start("0", true);
        atienza();
        DbHelper.db().execSQL("INSERT INTO articulos VALUES (13,'Ermita del meridiano','',2,40.4,0,NULL,'40',0,NULL)");
        DbHelper.db().execSQL("INSERT INTO tags VALUES (13,13,'',0)");
        tagMap(13);
        search("Ermita");
        search("Castillo de Atienza");
        // Searching the castle centres on Atienza's coordinates, not on the castle's own
        // 41.21,-2.86, so a child is shown through its parent.
        camera("41.2,-2.87,14.45");
        back();
        Guia.menu(main, R.id.tvMapa);
        ok(next(), "categoriasFiltro", 2);
        search("Castillo de Sig");
        Intent dialog = is(ActivityDialogMarker.class, next());
        // A result with children requests ActivityDialogMarker listing their ids; choosing row 1
        // there starts a screen with guide code "12".
        assertEquals(asList(11, 8, 7), dialog.getIntegerArrayListExtra("children"));
        ActivityDialogMarker picker = Robolectric.buildActivity(ActivityDialogMarker.class, dialog).setup().get();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("12", shadowOf(picker).getNextStartedActivity().getStringExtra("APP_CODE"));
    }

    @Test
    public void permisoDeUbicacion() {
        start("0", false);
        Guia.menu(main, R.id.tvMapa);
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        ok(is(ActivityDialogCategoriaSel.class, next()), "categoriasFiltro", 3);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // The request is replayed by hand after the grant, with 0 as PERMISSION_GRANTED;
        // my-location turns on and the category markers stay.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0});
        assertTrue(map().isMyLocationEnabled());
        assertTrue(titles().contains("Museo de Guadalajara"));
    }

    @Test
    public void trasNoVolverAPreguntarElDialogoDeAjustes() {
        start("0", false);
        Guia.menu(main, R.id.tvMapa);
        // The first map opening without permission records the request; on the second, the
        // settings dialog appears, and its positive button opens the app's details through a
        // package: URI.
        back();
        Guia.menu(main, R.id.tvMapa);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Guia.idle();
        assertEquals("package:" + app.getPackageName(), next().getDataString());
    }

    @Test
    public void enUnaZonaElBackDelMapaDeEtiquetas() {
        start("12", true);
        back();
        ShadowDialog.getLatestDialog().findViewById(R.id.llBackMap).performClick();
        Guia.idle();
        assertTrue(Guia.visible(main) instanceof FragmentMapa);
        tagMap(13);
        next();
        click(R.id.rlBorrarFiltro);
        back();
        // With the tag filter cleared, back requests ActivityDialogMapBack with the municipalities
        // layout, and llBackApp then requests ActivityQR for guide "12".
        assertEquals(R.layout.dialog_mapback_municipios, is(ActivityDialogMapBack.class, next()).getIntExtra("layout", 0));
        click(R.id.llBackApp);
        assertEquals("12", is(ActivityQR.class, next()).getStringExtra("APP_CODE"));
    }

    @Test
    public void comarcasSoloEnLaGuiaPorDefecto() {
        start("0", true);
        tagMap(14);
        // Tag 14 on guide "0" makes the back dialog use the comarcas layout and return true; tag
        // 13 makes it return false.
        assertTrue(f().showMapBackDialog());
        assertEquals(R.layout.dialog_mapback_comarcas, next().getIntExtra("layout", 0));
        tagMap(13);
        assertFalse(f().showMapBackDialog());
    }

    @Test
    public void elUltimoArticuloAbiertoVuelveEnElMapaDeEtiquetas() {
        start("0", true);
        atienza();
        tagMap(13);
        f().onInfoWindowClick(marker("Atienza"));
        // Atienza's info window asks for its guide "50"; the tag map opened again centres on
        // Atienza, the last article opened.
        assertEquals("50", next().getStringExtra("APP_CODE"));
        tagMap(13);
        camera("41.2,-2.87,14.45");
    }
}
