/*
 * Robolectric tests of the startup path: the splash delay, login against the SQL server that
 * Entorno starts fresh for each test, role-based visibility of buttons and drawer items, the
 * offline fallback that reads roles saved on the phone, the cloud/local server setup dialog, the
 * device check by MAC address, and navigation from the options menu and drawer. Most tests call
 * guardarServidorNube before entrar so Login finds a saved server, while the setup tests leave it
 * unsaved on purpose. Server-side data is changed through the H2 connection behind the server, and
 * outcomes are read from views, dialogs, SharedPreferences and the static MODULO and DETECTOR
 * flags.
 */
package com.dev.marciomartinez.inspecciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class InicioTest extends Entorno {

    @Test
    public void splashMuestraNombresYVersionYAbreLogin() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals("INSPECCIONES APP", ((TextView) splash.findViewById(R.id.txtNombreP)).getText().toString());
        assertEquals("Versión: 1.0", ((TextView) splash.findViewById(R.id.txtVersion)).getText().toString());
        // Nothing has started yet, which shows that Login is opened by a delayed message on the
        // main looper rather than during onCreate.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // idleFor moves the looper clock forward three seconds, so the splash delay must be no
        // longer than that for the next assertion to pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(Login.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void cadaRolVeSusBotonesYElMenuLateral() {
        // This password is the one the server accepts; the tests that save "otra" instead get a
        // rejected connection.
        guardarServidorNube("Inspecciones2024");
        // Columns are user, password, whether btnRegistro is visible, and whether the admin-only
        // items are visible (btnGraficos, the clients drawer item and the stored EsAdmin flag).
        // For example, supervisor sees Registro but not Graficos.
        String[][] casos = {{"admin", "admin123", "1", "1"}, {"supervisor", "super123", "1", "0"}, {"inspector", "insp123", "0", "0"}};
        for (String[] caso : casos) {
            // prepararEntorno runs only once for the whole loop, so the later cases pass only if
            // each login sets the role state again instead of keeping the previous user's.
            ActividadPrincipal principal = entrar(caso[0], caso[1]);
            assertFalse(MODULO.SINCONEXION);
            // The role name is the assertion message, so a failure says which user had the wrong
            // visibility.
            assertEquals(caso[0], caso[2].equals("1"), principal.findViewById(R.id.btnRegistro).getVisibility() == View.VISIBLE);
            assertEquals(caso[0], caso[3].equals("1"), principal.findViewById(R.id.btnGraficos).getVisibility() == View.VISIBLE);
            assertEquals(View.VISIBLE, principal.findViewById(R.id.btnSincronizar).getVisibility());
            Menu menu = ((NavigationView) principal.findViewById(R.id.nav_view)).getMenu();
            assertEquals(caso[0], caso[3].equals("1"), menu.findItem(R.id.nav_clientes).isVisible());
            assertTrue(menu.findItem(R.id.nav_salir).isVisible());
            // This stored flag is what the offline login reads back later, as the server-down test
            // shows by seeding it directly.
            assertEquals(caso[3].equals("1"), RuntimeEnvironment.getApplication()
                    .getSharedPreferences("ListasLocales", Context.MODE_PRIVATE).getBoolean("EsAdmin", false));
        }
    }

    @Test
    public void contrasenaIncorrectaYCamposVaciosSeAvisan() {
        guardarServidorNube("Inspecciones2024");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        // With both fields empty, only the user field is flagged, so validation stops at the first
        // empty field.
        login.findViewById(R.id.btnIniciar).performClick();
        assertNotNull(login.txtUsuario.getError());
        // Pending main-looper messages are run between clicks so the next performClick is not
        // ignored.
        shadowOf(Looper.getMainLooper()).idle();

        login.txtUsuario.setText("admin");
        login.findViewById(R.id.btnIniciar).performClick();
        assertNotNull(login.txtContrasena.getError());
        shadowOf(Looper.getMainLooper()).idle();

        login.txtContrasena.setText("equivocada");
        // Both fields are now filled, so the login reaches the server and the wrong password comes
        // back as a dialog message rather than a field error.
        login.findViewById(R.id.btnIniciar).performClick();
        assertEquals("Usuario o contraseña incorrectos", esperarMensaje());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void servidorCaidoEntraSinConexionConLosRolesGuardados() {
        guardarServidorNube("Inspecciones2024");
        // These are the roles a previous online login would have stored: not admin, but
        // semi-admin.
        RuntimeEnvironment.getApplication().getSharedPreferences("ListasLocales", Context.MODE_PRIVATE).edit()
                .putBoolean("EsAdmin", false).putBoolean("EsSemiAdmin", true).commit();
        // With the server stopped, the login cannot connect and must fall back to the offline
        // mode. entrar then skips waiting for the ProgressDialog, because MODULO.SINCONEXION is
        // true.
        servidor.detener();
        ActividadPrincipal principal = entrar("supervisor", "super123");
        assertTrue(MODULO.SINCONEXION);
        assertTrue(MODULO.ES_SEMIN_ADMIN);
        assertEquals(View.VISIBLE, principal.findViewById(R.id.btnRegistro).getVisibility());
        // Sync and download need the server, so both stay hidden while offline, even though
        // registering is allowed.
        assertEquals(View.GONE, principal.findViewById(R.id.btnSincronizar).getVisibility());
        assertEquals(View.GONE, principal.findViewById(R.id.btnDescargar).getVisibility());
    }

    @Test
    public void sinServidorGuardadoPideUnoQueSeCompruebaYGuarda() {
        // No server is saved here, yet entrar still reaches ActividadPrincipal, which then opens
        // the server setup dialog that the next line waits for.
        ActividadPrincipal principal = entrar("admin", "admin123");
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnComprobar) != null);
        android.app.Dialog dialogo = ShadowDialog.getLatestDialog();

        // Empty fields are refused before any connection is attempted.
        dialogo.findViewById(R.id.btnGuardar).performClick();
        assertEquals("Debe ingresar los datos correspondientes", esperarMensaje());

        ((EditText) dialogo.findViewById(R.id.txtDireccionIp)).setText("127.0.0.1");
        ((EditText) dialogo.findViewById(R.id.txtPuerto)).setText(String.valueOf(servidor.puerto()));
        ((EditText) dialogo.findViewById(R.id.txtBaseDatos)).setText("INSPECCIONES");
        ((EditText) dialogo.findViewById(R.id.txtUsuario)).setText("sa");
        ((EditText) dialogo.findViewById(R.id.txtContrasena)).setText("otra");
        dialogo.findViewById(R.id.btnComprobar).performClick();
        // The wrong password makes the check fail. The save that follows is then refused, because
        // a failed check does not count as checked.
        assertEquals("Algunos de los datos son incorrectos de la configuración del servidor de la nube", esperarMensaje());
        dialogo.findViewById(R.id.btnGuardar).performClick();
        assertEquals("Debe comprobar la conexión con el servidor de la nube", esperarMensaje());

        ((EditText) dialogo.findViewById(R.id.txtContrasena)).setText("Inspecciones2024");
        dialogo.findViewById(R.id.btnComprobar).performClick();
        assertEquals("Conexión establecida con exito (Servidor Nube)", esperarMensaje());
        // Saving is only accepted after a successful check with the current field values.
        dialogo.findViewById(R.id.btnGuardar).performClick();
        assertEquals("Configuración del servidor de la nube guardada con exito!", esperarMensaje());
        // The neutral button closes the success message, and that also closes the setup dialog.
        pulsar(DialogInterface.BUTTON_NEUTRAL);
        assertFalse(dialogo.isShowing());
        assertTrue(DETECTOR.DISPONIBLE1);
        assertEquals("PRINCIPALNUBE", principal.getSharedPreferences("SERVIDORNUBE", Context.MODE_PRIVATE).getString("nombre", ""));
        assertEquals(String.valueOf(servidor.puerto()), principal.getSharedPreferences("PRINCIPALNUBE", Context.MODE_PRIVATE).getString("miPuerto", ""));
    }

    @Test
    public void comprobarNoDetieneLaPantallaYGuardarPideComprobarLoQueSeAgrego() throws Exception {
        entrar("admin", "admin123");
        // This is the same path as the previous test: no saved server, so the setup dialog appears
        // after login.
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.btnComprobar) != null);
        android.app.Dialog dialogo = ShadowDialog.getLatestDialog();
        // Mientras se prueba un servidor que no responde la pantalla sigue atendiendo; el error se avisa al cerrarse
        comprobarSinEsperar(dialogo.findViewById(R.id.btnComprobar),
                puerto -> escribir(dialogo, NUBE, "127.0.0.1", String.valueOf(puerto), "INSPECCIONES", "sa", "Inspecciones2024"));
        // The failure appears only after comprobarSinEsperar closes the accepted socket, which
        // ends the pending check.
        assertEquals("Algunos de los datos son incorrectos de la configuración del servidor de la nube", esperarMensaje());

        escribir(dialogo, NUBE, "127.0.0.1", String.valueOf(servidor.puerto()), "INSPECCIONES", "sa", "Inspecciones2024");
        dialogo.findViewById(R.id.btnComprobar).performClick();
        assertEquals("Conexión establecida con exito (Servidor Nube)", esperarMensaje());
        // The local fields are filled but never checked, so the save must refuse and name both
        // servers, even though the cloud check passed.
        escribir(dialogo, LOCAL, "127.0.0.1", String.valueOf(servidor.puerto()), "INSPECCIONES", "sa", "Inspecciones2024");
        dialogo.findViewById(R.id.btnGuardar).performClick();
        assertEquals("Debe comprobar la conexión con el servidor de la nube y local", esperarMensaje());
        // The empty default shows that the refused save wrote no local server.
        assertEquals("", RuntimeEnvironment.getApplication().getSharedPreferences("PRINCIPALLOCAL", Context.MODE_PRIVATE).getString("miIp", ""));
    }

    /**
     * Field ids in the order ip, port, database, user, password; escribir takes its values in the
     * same order.
     */
    private static final int[] NUBE = {R.id.txtDireccionIp, R.id.txtPuerto, R.id.txtBaseDatos, R.id.txtUsuario, R.id.txtContrasena};
    private static final int[] LOCAL = {R.id.txtDireccionIp2, R.id.txtPuerto2, R.id.txtBaseDatos2, R.id.txtUsuario2, R.id.txtContrasena2};

    /**
     * valores needs at least as many entries as campos, or indexing throws; any extra values are
     * ignored.
     */
    private static void escribir(android.app.Dialog dialogo, int[] campos, String... valores) {
        for (int i = 0; i < campos.length; i++) ((EditText) dialogo.findViewById(campos[i])).setText(valores[i]);
    }

    @Test
    public void dispositivoDesconocidoSeRechaza() throws Exception {
        guardarServidorNube("Inspecciones2024");
        ActividadPrincipal principal = entrar("inspector", "insp123");
        // After login the main screen asks for a permission with request code 1999, which the next
        // line answers as READ_PHONE_STATE.
        assertEquals(1999, shadowOf(principal).getLastRequestedPermission().requestCode);
        principal.onRequestPermissionsResult(1999, new String[]{"android.permission.READ_PHONE_STATE"}, new int[]{PackageManager.PERMISSION_GRANTED});
        // No visible support AlertDialog means the seeded authorization row for this MAC let the
        // device through.
        assertFalse(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        try (Connection h2 = servidor.conexionH2()) {
            // Removing the authorization row on the server side makes the same device unknown on
            // the next login.
            h2.createStatement().executeUpdate("DELETE FROM DispositivosAutorizados WHERE Mac = '02:00:00:00:00:00'");
        }
        // This is reset to the value prepararEntorno gave it, so the second login runs the device
        // identification the same way the first did.
        DETECTOR.IDENTIFICARIMEI = false;
        principal = entrar("inspector", "insp123");
        principal.onRequestPermissionsResult(1999, new String[]{"android.permission.READ_PHONE_STATE"}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("Dispositivo no autorizado, Mac Address: 02:00:00:00:00:00", esperarMensaje());
    }

    @Test
    public void menuYCajonAbrenSusPantallas() {
        guardarServidorNube("Inspecciones2024");
        ActividadPrincipal principal = entrar("admin", "admin123");
        // Menu ids and target screens are matched by index.
        int[] opciones = {R.id.action_ConfiguracionNueva, R.id.action_Configuracion_Principal, R.id.action_ConfiguracionEliminar, R.id.action_ConfiguracionApp};
        Class<?>[] pantallas = {ActividadConfigNueva.class, ActividadConfigPrincipal.class, ActividadEliminarConfig.class, ActividadConfiguracionApp.class};
        for (int i = 0; i < opciones.length; i++) {
            shadowOf(principal).clickMenuItem(opciones[i]);
            esperarActividad(principal, pantallas[i]);
        }
        Menu cajon = ((NavigationView) principal.findViewById(R.id.nav_view)).getMenu();
        // Drawer items are passed straight to onNavigationItemSelected instead of being clicked in
        // an open drawer.
        principal.onNavigationItemSelected(cajon.findItem(R.id.nav_clientes));
        esperarActividad(principal, Clientes.class);
        principal.onNavigationItemSelected(cajon.findItem(R.id.nav_cobros));
        esperarActividad(principal, Cobros.class);
    }
}
