package com.dev.marciomartinez.inspecciones;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.tapadoo.alerter.Alerter;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;

import sqlserver.ServidorTds;

/** Base de las pruebas: un servidor SQL de reemplazo nuevo por prueba y el estado estático de la app limpio. */
public abstract class Entorno {
    protected ServidorTds servidor;

    @Before
    public void prepararEntorno() throws Exception {
        servidor = ServidorTds.iniciar(0);
        MODULO.ES_ADMIN = false;
        MODULO.ES_SEMIN_ADMIN = false;
        MODULO.SINCONEXION = false;
        DETECTOR.DISPONIBLE1 = false;
        DETECTOR.DISPONIBLE2 = false;
        DETECTOR.DETECTAR = true;
        DETECTOR.IDENTIFICARIMEI = false;
        Login.conPrincipalNube = "";
        Login.conPrincipalLocal = "";
        ActividadPrincipal.conPrincipalNube = "";
        ActividadPrincipal.conPrincipalLocal = "";
    }

    @After
    public void limpiarEntorno() {
        // Deja correr los mensajes pendientes (ButterKnife reinicia ahí su bloqueo de clics)
        if (Alerter.isShowing()) Alerter.hide();
        shadowOf(Looper.getMainLooper()).idle();
        servidor.detener();
    }

    /** Guarda el servidor de reemplazo como servidor principal de la nube, como lo hace IngresoInicialServidor. */
    protected void guardarServidorNube(String contrasena) {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("PRINCIPALNUBE", Context.MODE_PRIVATE).edit()
                .putString("miIp", "127.0.0.1").putString("miPuerto", String.valueOf(servidor.puerto()))
                .putString("miBaseDatos", "INSPECCIONES").putString("miUsuario", "sa")
                .putString("miContra", contrasena).commit();
        ctx.getSharedPreferences("SERVIDORNUBE", Context.MODE_PRIVATE).edit().putString("nombre", "PRINCIPALNUBE").commit();
        ctx.getSharedPreferences("SERVIDORESNUBE", Context.MODE_PRIVATE).edit().putString("servidores", "PRINCIPALNUBE,").commit();
    }

    /** Inicia sesión desde Login con el servidor guardado y devuelve la pantalla principal que abre. */
    protected ActividadPrincipal entrar(String usuario, String contrasena) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.txtUsuario.setText(usuario);
        login.txtContrasena.setText(contrasena);
        login.findViewById(R.id.btnIniciar).performClick();
        Intent siguiente = esperarActividad(login, ActividadPrincipal.class);
        ActividadPrincipal principal = Robolectric.buildActivity(ActividadPrincipal.class, siguiente).setup().get();
        if (!MODULO.SINCONEXION) {
            esperar(() -> !(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        }
        return principal;
    }

    /** Espera a que se abra la pantalla dada y devuelve su Intent (descarta otros, como el de permisos). */
    protected static Intent esperarActividad(Activity actividad, Class<?> pantalla) {
        Intent[] siguiente = new Intent[1];
        esperar(() -> (siguiente[0] = shadowOf(actividad).getNextStartedActivity()) != null && siguiente[0].getComponent() != null
                && siguiente[0].getComponent().getClassName().equals(pantalla.getName()));
        return siguiente[0];
    }

    /** Corre el hilo principal hasta que se cumpla la condición (las AsyncTask trabajan en su propio hilo). */
    protected static void esperar(BooleanSupplier condicion) {
        long fin = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) fail("tiempo agotado");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Espera el último diálogo visible y devuelve su mensaje. */
    protected static String esperarMensaje() {
        esperar(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        Dialog dialogo = ShadowDialog.getLatestDialog();
        TextView mensaje = dialogo.findViewById(android.R.id.message);
        assertNotNull(mensaje);
        return mensaje.getText().toString();
    }

    /** Pulsa Comprobar con los datos apuntando a un servidor que acepta la conexión y no responde: el clic vuelve enseguida. */
    protected static void comprobarSinEsperar(View comprobar, IntConsumer apuntar) throws Exception {
        try (ServerSocket mudo = new ServerSocket(0)) {
            mudo.setSoTimeout(30000);
            apuntar.accept(mudo.getLocalPort());
            long inicio = System.currentTimeMillis();
            comprobar.performClick();
            assertTrue(System.currentTimeMillis() - inicio < 2000);
            mudo.accept().close();
        }
    }

    /** Pulsa un botón del último diálogo (support AlertDialog). */
    protected static void pulsar(int boton) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
