/*
 * Checks the secondary screens reached from ActivityMain: Nosotros with its centred map, Acercade
 * from the menu or as the only screen, the privacy dialog, the ActivityDialogSalir confirmation,
 * links in the app's own scheme, and LocationTask. Each test starts through Guia and drives views
 * directly, reading map state through getMapAsync after idling.
 */
package com.dravedex.guias.alpelupe;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import org.robolectric.RuntimeEnvironment;

import com.dravedex.guias.alpelupe.data.LocationTask;
import com.dravedex.guias.guadalajara.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Nosotros, acerca de, privacidad, salir, enlaces y la tarea de ubicación. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    private static String text(Object holder, int id) {
        // Accepts a Fragment, searched in its root view, or an AlertDialog; any other holder fails
        // the cast.
        return ((TextView) (holder instanceof Fragment ? ((Fragment) holder).getView().findViewById(id) : ((AlertDialog) holder).findViewById(id))).getText().toString();
    }

    @Test
    public void nosotrosMuestraLaGuiaYSuMapaCentrado() {
        ActivityMain main = Guia.start();
        Guia.menu(main, R.id.tvNosotros);
        Fragment f = Guia.visible(main);
        assertTrue(f instanceof FragmentNosotros);
        assertEquals("Guadalajara", text(f, R.id.tvTitle));
        f.getView().findViewById(R.id.tvVerMapa).performClick();
        Guia.idle();
        Fragment mapa = Guia.visible(main);
        assertTrue(mapa instanceof FragmentMapa);
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapa.getChildFragmentManager().findFragmentById(R.id.flMapa)).getMapAsync(m -> map[0] = m);
        Guia.idle();
        // From Nosotros the map centres on fixed coordinates at zoom 15, with no fitting to
        // markers involved.
        assertEquals(40.6333, map[0].getCameraPosition().target.latitude, 1e-6);
        assertEquals(-3.1667, map[0].getCameraPosition().target.longitude, 1e-6);
        assertEquals(15f, map[0].getCameraPosition().zoom, 0);
    }

    @Test
    public void acercadeDesdeElMenuYEnModoSoloAcercade() {
        ActivityMain main = Guia.start();
        Guia.menu(main, R.id.tvAcercade);
        assertEquals(main.getString(R.string.acercade_text), text(Guia.visible(main), R.id.tvTexto));

        ActivityMain solo = Robolectric.buildActivity(ActivityMain.class,
                new Intent(main, ActivityMain.class).putExtra("acercade", true)).setup().get();
        Guia.idle();
        assertTrue(Guia.visible(solo) instanceof FragmentAcercade);
        solo.onBackPressed();
        assertTrue(solo.isFinishing());
    }

    @Test
    public void privacidadSeCierraConSuBoton() {
        ActivityMain main = Guia.start();
        Guia.menu(main, R.id.tvPrivacy);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(d.isShowing());
        d.findViewById(R.id.closeButton).performClick();
        assertFalse(d.isShowing());
    }

    private static Activity salir(Intent i, int button) {
        Activity a = Robolectric.buildActivity(ActivityDialogSalir.class, i).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // The button's effect is posted, so one task has to run before isFinishing reflects the
        // choice.
        shadowOf(Looper.getMainLooper()).runOneTask();
        return a;
    }

    @Test
    public void salirPreguntaYSiTerminaLaTarea() {
        ActivityMain main = Guia.start();
        Guia.menu(main, R.id.tvSalir);
        // The menu entry starts ActivityDialogSalir for a result; the same intent builds a fresh
        // dialog activity for each button checked.
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(salir(i, AlertDialog.BUTTON_POSITIVE).isFinishing());
        assertFalse(salir(i, AlertDialog.BUTTON_NEGATIVE).isFinishing());
        assertFalse(main.isFinishing());

        // newIntent with a string resource puts that text in the dialog's message.
        Robolectric.buildActivity(ActivityDialogSalir.class, ActivityDialogSalir.newIntent(main, R.string.exit_prompt_permissions)).setup();
        assertEquals(main.getString(R.string.exit_prompt_permissions), text(ShadowDialog.getLatestDialog(), android.R.id.message));
    }

    @Test
    public void enlaceDeLaAppAbreLaWebSobreLaPantallaYElPdfFuera() {
        ActivityMain main = Guia.start();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("guiaguadalajara:Ruta:www.example.com/ruta"));
        android.content.pm.ActivityInfo info = main.getPackageManager().resolveActivity(link, 0).activityInfo;
        assertEquals(ActivityMain.class.getName(), info.name);
        // The link must resolve to ActivityMain, which is not exported. The app must also allow
        // cleartext traffic, which the http address loaded below needs.
        assertFalse(info.exported);
        assertNotEquals(0, main.getApplicationInfo().flags & ApplicationInfo.FLAG_USES_CLEARTEXT_TRAFFIC);
        Fragment home = Guia.visible(main);
        main.onNewIntent(link);
        Guia.idle();
        Fragment web = Guia.visible(main);
        assertTrue(web instanceof FragmentWebview);
        assertTrue(home.isAdded());
        assertEquals("http://www.example.com/ruta", shadowOf((android.webkit.WebView) web.getView().findViewById(R.id.wvWeb)).getLastLoadedUrl());
        TextView title = main.findViewById(R.id.tvTitle);
        assertEquals("Ruta", title.getText().toString());
        // Back restores the same home instance and hides the title again.
        main.onBackPressed();
        Guia.idle();
        assertSame(home, Guia.visible(main));
        assertEquals(android.view.View.GONE, title.getVisibility());

        // An address ending in upper-case .PDF is handed to an outside app with ACTION_VIEW rather
        // than the in-app web view.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("guiaguadalajara:Plano:www.example.com/plano.PDF")));
        Intent out = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("http://www.example.com/plano.PDF", out.getDataString());
    }

    @Test
    public void laTareaLeeLaUltimaPosicionTrasLaEsperaConPermiso() {
        Application app = RuntimeEnvironment.getApplication();
        Location gps = new Location(LocationManager.GPS_PROVIDER);
        gps.setLatitude(40.63);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, gps);
        boolean[] done = {false};
        // Resets the static result so an earlier test cannot leave a location behind.
        LocationTask.lastLocation = null;
        // With a 1000 ms wait, done is still false after idle and becomes true only once looper
        // time moves on one second; without the permission nothing is read.
        new LocationTask().start(app, () -> done[0] = true, 1000);
        Guia.idle();
        assertFalse(done[0]);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(done[0]);
        assertNull(LocationTask.lastLocation);

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // After the grant, starting the app reads the GPS last-known location set above, latitude
        // 40.63.
        Guia.start();
        assertEquals(40.63, LocationTask.lastLocation.getLatitude(), 0);
    }
}
