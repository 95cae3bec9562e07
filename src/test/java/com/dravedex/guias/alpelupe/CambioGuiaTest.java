/*
 * Drives guide changes end to end. Each step builds the activity that would have been started,
 * reads the intent it asks for and passes that on, so ChangeCodeActivity, ActivityQR, the scanner
 * result and ActivityDialogZonaSel all feed back into one ActivityMain through onNewIntent. The
 * helpers next, go and cambia form that chain and empty the started-activity queue at every step,
 * so a stale intent is never picked up. The tests cover codes, QR, zone choice and what back does
 * on each home screen.
 */
package com.dravedex.guias.alpelupe;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dravedex.guias.alpelupe.util.AppState;
import com.dravedex.guias.alpelupe.util.Prefs;
import com.dravedex.guias.guadalajara.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** Cambio de guía: código, QR, zonas y las reglas del back de ActivityMain. */
@RunWith(RobolectricTestRunner.class)
public class CambioGuiaTest {
    /**
     * Action the QR screen sends to the external scanner; escanea registers an activity that
     * answers it.
     */
    private static final String SCAN = "com.google.zxing.client.android.SCAN";

    private static String guia(ActivityMain main) {
        return ((TextView) main.findViewById(R.id.tvGuia)).getText().toString();
    }

    private static Intent code(String code) {
        // Builds the same entry point the launcher uses, carrying the guide code in the "APP_CODE"
        // extra.
        return new Intent(RuntimeEnvironment.getApplication(), ChangeCodeActivity.class).putExtra("APP_CODE", code);
    }

    /** Entrada del menú; aquí su cierre animado no avanza: se termina. */
    private static void menu(ActivityMain main, int id) {
        Guia.menu(main, id);
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.END, false);
    }

    /** Última actividad pedida (o null); olvida las demás. */
    private static Intent next() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Clearing right after reading means each helper only sees what the step it just triggered
        // started; the result is null when nothing was started.
        Intent i = app.getNextStartedActivity();
        app.clearNextStartedActivities();
        return i;
    }

    /** Abre la última actividad pedida, que debe ser de esa clase. */
    private static <T extends Activity> T go(Class<T> cls) {
        Intent i = next();
        // Fails at once if a different screen was requested, before building anything from the
        // intent.
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** ChangeCodeActivity con el intent; el ActivityMain que abra llega a main (singleTop). */
    private static void cambia(ActivityMain main, Intent in) {
        // Whether the code is known or not, ChangeCodeActivity must be finishing as soon as setup
        // ends.
        assertTrue(Robolectric.buildActivity(ChangeCodeActivity.class, in).setup().get().isFinishing());
        Intent i = next();
        // No intent means the code was rejected and main keeps its guide, as happens with code
        // "99" in the first test.
        if (i != null) {
            assertEquals(ActivityMain.class.getName(), i.getComponent().getClassName());
            // ActivityMain is singleTop, so the intent goes to the existing instance; onPostResume
            // and idle then let the pending fragment work run.
            main.onNewIntent(i);
            main.onPostResume();
            Guia.idle();
        }
    }

    /** Sigue la ActivityQR pedida con código hasta main. */
    private static void qr(ActivityMain main) {
        go(ActivityQR.class);
        cambia(main, next());
    }

    /** Sigue la ActivityQR pedida y contesta por la app de escaneo (code null: cancelado). */
    private static void escanea(ActivityMain main, String code) {
        ComponentName app = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        ShadowPackageManager pm = shadowOf(main.getPackageManager());
        // Registering an activity with a SCAN filter in the default category lets the QR screen's
        // scan intent resolve to an installed app.
        pm.addActivityIfNotPresent(app);
        IntentFilter f = new IntentFilter(SCAN);
        f.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(app, f);
        ActivityQR qr = go(ActivityQR.class);
        Intent scan = next();
        assertEquals(SCAN, scan.getAction());
        // A null code is reported as RESULT_CANCELED; the SCAN_RESULT extra is still attached and
        // holds null.
        shadowOf(qr).receiveResult(scan, code == null ? RESULT_CANCELED : RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        assertTrue(qr.isFinishing());
        Intent i = next();
        // A cancelled scan must start nothing, so the current guide stays.
        if (code == null) assertNull(i);
        else cambia(main, i);
    }

    @Test
    public void elCodigoCambiaLaGuiaYAbreMapaOExplora() {
        ActivityMain main = Guia.start();
        cambia(main, code("12"));
        assertEquals("Sigüenza", guia(main));
        cambia(main, code("99"));
        // An unknown code only shows a toast, and the stored code stays at "12" from the step
        // before.
        assertEquals("Código de guía desconocido", ShadowToast.getTextOfLatestToast());
        assertEquals("12", Prefs.getCurrentCode());
        // With the open-map extra, code "0" shows FragmentMapa first; back then lands on the home
        // of that guide, Guadalajara.
        cambia(main, code("0").putExtra("APP_OPEN_MAP", true));
        assertTrue(Guia.visible(main) instanceof FragmentMapa);
        main.onBackPressed();
        Guia.idle();
        assertEquals("Guadalajara", guia(main));
        // The open-category extra does the same with FragmentExplora, and back lands on Pastrana's
        // home for code "40".
        cambia(main, code("40").putExtra("APP_OPEN_CATEGORY", true));
        assertTrue(Guia.visible(main) instanceof FragmentExplora);
        main.onBackPressed();
        Guia.idle();
        assertEquals("Pastrana", guia(main));
    }

    @Test
    public void elQrDelMenuCambiaLaGuiaSalvoCanceladoODesconocido() {
        ActivityMain main = Guia.start();
        menu(main, R.id.tvQR);
        escanea(main, "40");
        assertEquals("Pastrana", guia(main));
        menu(main, R.id.tvQR);
        // A cancelled scan followed by an unknown code "99" both leave Pastrana and the stored
        // "40" untouched.
        escanea(main, null);
        menu(main, R.id.tvQR);
        escanea(main, "99");
        assertEquals("Pastrana", guia(main));
        assertEquals("40", Prefs.getCurrentCode());
    }

    @Test
    public void elBackEnLaPortadaCentralPideZonaYLuegoElQr() {
        ActivityMain main = Guia.start();
        main.onBackPressed();
        // Peeking leaves the intent in the queue so go can still take it, and it is reused below
        // as the request that receives the dialog's result.
        Intent in = shadowOf(main).peekNextStartedActivity();
        ActivityDialogZonaSel z = go(ActivityDialogZonaSel.class);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Guia.idle();
        assertTrue(z.isFinishing());
        shadowOf(main).receiveResult(in, shadowOf(z).getResultCode(), shadowOf(z).getResultIntent());
        // The chosen zone makes main request ActivityQR with a code, which leads on to Sigüenza.
        qr(main);
        assertEquals("Sigüenza", guia(main));
        cambia(main, code("0"));
        // Once a zone has been chosen, back on the central home goes straight to ActivityQR
        // without the zone dialog, since escanea expects ActivityQR next.
        main.onBackPressed();
        escanea(main, "40");
        assertEquals("Pastrana", guia(main));
    }

    @Test
    public void elBackEnLaPortadaDeUnaZonaOfreceMapaGuiaCentralYSalir() {
        ActivityMain main = Guia.start();
        cambia(main, code("12"));
        main.onBackPressed();
        // On a zone guide's home, back shows a dialog with map, central-guide and exit options;
        // llBackMap opens the map.
        ShadowDialog.getLatestDialog().findViewById(R.id.llBackMap).performClick();
        Guia.idle();
        assertTrue(Guia.visible(main) instanceof FragmentMapa);
        menu(main, R.id.tvHome);
        main.onBackPressed();
        // llBackApp finishes main and requests ChangeCodeActivity, which in turn starts a fresh
        // ActivityMain on the default guide.
        ShadowDialog.getLatestDialog().findViewById(R.id.llBackApp).performClick();
        assertTrue(main.isFinishing());
        go(ChangeCodeActivity.class);
        main = go(ActivityMain.class);
        Guia.idle();
        assertEquals("Guadalajara", guia(main));
        cambia(main, code("40"));
        main.onBackPressed();
        // llBackExit only finishes main.
        ShadowDialog.getLatestDialog().findViewById(R.id.llBackExit).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void elBackVuelvePorLaPilaHastaLaPortada() {
        ActivityMain main = Guia.start();
        menu(main, R.id.tvExplora);
        ((android.widget.ListView) Guia.visible(main).getView().findViewById(R.id.lvLista)).performItemClick(null, 0, 0);
        Guia.idle();
        assertTrue(Guia.visible(main) instanceof FragmentArticulos);
        main.onBackPressed();
        Guia.idle();
        assertTrue(Guia.visible(main) instanceof FragmentExplora);
        main.onBackPressed();
        Guia.idle();
        assertTrue(Guia.visible(main) instanceof FragmentMain);
    }

    @Test
    public void elBotonVolverDelMapaReabreLaPortadaDeLaGuiaActual() {
        ActivityMain main = Guia.start();
        cambia(main, code("40"));
        menu(main, R.id.tvMapa);
        // After restoring the current AppState on the map, main is expected to have requested
        // ActivityQR with a code, and following it returns to FragmentMain on Pastrana.
        main.restoreState(AppState.current(), false, false);
        qr(main);
        assertTrue(Guia.visible(main) instanceof FragmentMain);
        assertEquals("Pastrana", guia(main));
    }
}
