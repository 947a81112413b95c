/*
 * Robolectric tests for the configuration screens reached from ActividadPrincipal's options menu:
 * adding a server, choosing the main servers, deleting a server, and setting the app's names and
 * image. The same file also tests the charts button that opens the report viewer and the
 * MyValueFormatter labels. abrirDesdeMenu clicks a menu item and builds the activity it started.
 * Each esperarMensaje call reads the next dialog text, so the assertions follow the exact order of
 * user actions.
 */
package com.dev.marciomartinez.inspecciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import sqlserver.ServidorTds;

@RunWith(RobolectricTestRunner.class)
public class ConfiguracionTest extends Entorno {

    /**
     * Uses the shadow's menu click and then builds the activity from the intent it started.
     */
    private <T extends Activity> T abrirDesdeMenu(ActividadPrincipal principal, int opcion, Class<T> pantalla) {
        shadowOf(principal).clickMenuItem(opcion);
        return Robolectric.buildActivity(pantalla, esperarActividad(principal, pantalla)).setup().get();
    }

    private static void escribir(Activity pantalla, int id, String texto) {
        ((EditText) pantalla.findViewById(id)).setText(texto);
    }

    /**
     * Walks a new server through its checks: empty form, saving before a check, a failed check, a
     * successful check, the save, and a duplicate name. It then makes the new server main and
     * shows that the next login connects to it.
     */
    @Test
    public void servidorNuevoSeCompruebaGuardaHacePrincipalYLoUsaElSiguienteInicio() throws Exception {
        guardarServidorNube("Inspecciones2024");
        ActividadPrincipal principal = entrar("admin", "admin123");
        // Port 0 lets the second server take any free port, which puerto() then reports.
        ServidorTds segundo = ServidorTds.iniciar(0);
        try {
            ActividadConfigNueva nueva = abrirDesdeMenu(principal, R.id.action_ConfiguracionNueva, ActividadConfigNueva.class);
            nueva.findViewById(R.id.btnGuardar).performClick();
            assertEquals("Debe ingresar los datos correspondientes", esperarMensaje());
            escribir(nueva, R.id.txtNombreServidor, "Respaldo");
            escribir(nueva, R.id.txtDireccionIp, "127.0.0.1");
            escribir(nueva, R.id.txtPuerto, String.valueOf(segundo.puerto()));
            escribir(nueva, R.id.txtBaseDatos, "INSPECCIONES");
            escribir(nueva, R.id.txtUsuario, "sa");
            escribir(nueva, R.id.txtContrasena, "Inspecciones2024");
            nueva.findViewById(R.id.btnGuardar).performClick();
            assertEquals("Debe comprobar la conexión con el servidor de la nube", esperarMensaje());
            comprobarSinEsperar(nueva.findViewById(R.id.btnComprobar), puerto -> escribir(nueva, R.id.txtPuerto, String.valueOf(puerto)));
            assertEquals("Algunos de los datos son incorrectos de la configuración del servidor de la nube", esperarMensaje());
            // Restores the real port, so the next check succeeds and saving becomes possible.
            escribir(nueva, R.id.txtPuerto, String.valueOf(segundo.puerto()));
            nueva.findViewById(R.id.btnComprobar).performClick();
            assertEquals("Conexión establecida con exito (Servidor Nube)", esperarMensaje());
            nueva.findViewById(R.id.btnGuardar).performClick();
            assertEquals("Configuración del servidor de la nube guardada con exito!", esperarMensaje());
            // A lowercase name equal to the existing PRINCIPALNUBE server is still rejected as a
            // duplicate.
            escribir(nueva, R.id.txtNombreServidor, "principalnube");
            nueva.findViewById(R.id.btnGuardar).performClick();
            assertEquals("Ya existe un servidor con ese nombre", esperarMensaje());

            ActividadConfigPrincipal eleccion = abrirDesdeMenu(principal, R.id.action_Configuracion_Principal, ActividadConfigPrincipal.class);
            Spinner nube = eleccion.findViewById(R.id.cboServidorNube);
            nube.setSelection(1);
            // The server saved as "Respaldo" is listed in upper case at position 1 of the cloud
            // spinner.
            assertEquals("RESPALDO", nube.getSelectedItem());
            eleccion.findViewById(R.id.btnGuardar).performClick();
            assertEquals("Servidores principales guardados con exito!", esperarMensaje());

            // With the first server down, the login can succeed only through the newly chosen main
            // server.
            servidor.detener();
            entrar("inspector", "insp123");
            assertFalse(MODULO.SINCONEXION);
            // The ":port;" segment matches the cadenaConexion format and identifies the second
            // server.
            assertTrue(Login.conPrincipalNube.contains(":" + segundo.puerto() + ";"));
        } finally {
            // Stops the extra server even when an assertion fails.
            segundo.detener();
        }
    }

    @Test
    public void eliminarServidorLoQuitaDeSuListaYDePrincipal() {
        guardarServidorNube("Inspecciones2024");
        ActividadPrincipal principal = entrar("admin", "admin123");
        ActividadEliminarConfig eliminar = abrirDesdeMenu(principal, R.id.action_ConfiguracionEliminar, ActividadEliminarConfig.class);
        ((RadioButton) eliminar.findViewById(R.id.rbLocal)).setChecked(true);
        eliminar.findViewById(R.id.btnEliminar).performClick();
        assertEquals("Debe seleccionar un servidor", esperarMensaje());

        ((RadioButton) eliminar.findViewById(R.id.rbNube)).setChecked(true);
        eliminar.findViewById(R.id.btnEliminar).performClick();
        // The confirmation names the server in upper case, and the positive button confirms it.
        assertEquals("¿Desea eliminar el servidor PRINCIPALNUBE?", esperarMensaje());
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Servidor eliminado con exito!", esperarMensaje());
        // Commas are removed, so an empty list of names counts as empty whatever separators
        // remain.
        assertEquals("", principal.getSharedPreferences("SERVIDORESNUBE", Context.MODE_PRIVATE).getString("servidores", "").replace(",", ""));
        // The default "x" shows that the key is still present with an empty value, not removed.
        assertEquals("", principal.getSharedPreferences("SERVIDORNUBE", Context.MODE_PRIVATE).getString("nombre", "x"));
        assertEquals("", principal.getSharedPreferences("PRINCIPALNUBE", Context.MODE_PRIVATE).getString("miIp", ""));
    }

    /**
     * The two names and a picked image are saved; Splash then shows the names in upper case with
     * the image as background, and a new main screen uses "Planta Norte" as its title.
     */
    @Test
    public void nombresEImagenDeLaAppSeVenEnSplashYEnElTitulo() {
        guardarServidorNube("Inspecciones2024");
        ActividadPrincipal principal = entrar("admin", "admin123");
        ActividadConfiguracionApp config = abrirDesdeMenu(principal, R.id.action_ConfiguracionApp, ActividadConfiguracionApp.class);
        escribir(config, R.id.txtNombreP, "Planta");
        escribir(config, R.id.txtNombreS, "Norte");
        Bitmap imagen = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        imagen.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // The gallery reply's Uri is made readable by registering an encoded 4x4 PNG for it.
        shadowOf(config.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        config.findViewById(R.id.btnSeleccionarImagen).performClick();
        Intent galeria = shadowOf(config).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, galeria.getAction());
        shadowOf(config).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(uri));
        config.findViewById(R.id.btnGuardar).performClick();
        assertEquals("Configuración de la aplicación guardada con exito!", esperarMensaje());

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals("PLANTA", ((TextView) splash.findViewById(R.id.txtNombreP)).getText().toString());
        assertEquals("NORTE", ((TextView) splash.findViewById(R.id.txtNombreS)).getText().toString());
        assertTrue(splash.findViewById(R.id.lysplash).getBackground() instanceof BitmapDrawable);
        ActividadPrincipal otra = Robolectric.buildActivity(ActividadPrincipal.class).setup().get();
        assertEquals("Planta Norte", otra.getTitle().toString());
    }

    /**
     * With both permissions denied, a dialog appears and no report viewer starts; once they are
     * granted, the viewer opens an https ReportViewer.aspx page. Back then steps through web
     * history before it closes the screen.
     */
    @Test
    public void graficosPidePermisosYAbreElReporteConRegreso() {
        guardarServidorNube("Inspecciones2024");
        ActividadPrincipal principal = entrar("admin", "admin123");
        String[] permisos = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
        principal.findViewById(R.id.btnGraficos).performClick();
        // The charts button requests the two permissions with code 100.
        assertEquals(100, shadowOf(principal).getLastRequestedPermission().requestCode);
        principal.onRequestPermissionsResult(100, permisos, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Drains every started intent and checks that none targets VisorReport.
        for (Intent abierta = shadowOf(principal).getNextStartedActivity(); abierta != null; abierta = shadowOf(principal).getNextStartedActivity())
            assertFalse(abierta.getComponent() != null && abierta.getComponent().getClassName().equals(VisorReport.class.getName()));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permisos);
        principal.findViewById(R.id.btnGraficos).performClick();
        VisorReport visor = Robolectric.buildActivity(VisorReport.class, esperarActividad(principal, VisorReport.class)).setup().get();
        WebView web = visor.findViewById(R.id.webView1);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("ReportViewer.aspx"));
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://"));
        shadowOf(web).setCanGoBack(true);
        // While the page can go back, Back calls goBack once and the activity stays open.
        visor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(visor.isFinishing());
        shadowOf(web).setCanGoBack(false);
        // With no history left, Back finishes the activity.
        visor.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(visor.isFinishing());
    }

    @Test
    public void formateadorPoneElSufijoEnValoresYEjes() {
        MyValueFormatter formato = new MyValueFormatter(" %");
        // Decimals are dropped rather than rounded: 12.7 becomes "12 %", not "13 %".
        assertEquals("12 %", formato.getFormattedValue(12.7f));
        // X-axis labels get a thousands separator but no suffix, while other axes add it; zero
        // gives "0" with no suffix.
        assertEquals("1,500", formato.getAxisLabel(1500f, new XAxis()));
        assertEquals("1,500 %", formato.getAxisLabel(1500f, new AxisBase()));
        assertEquals("0", formato.getAxisLabel(0f, new AxisBase()));
    }
}
