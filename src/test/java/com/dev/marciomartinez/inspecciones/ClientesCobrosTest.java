/*
 * Robolectric tests that log in, open the Clientes and Cobros screens from ActividadPrincipal's
 * drawer, and fill them the way a user would: autocomplete suggestions, date pickers, the location
 * button, and camera or gallery results. After each save, the test reads the listing tab's
 * RecyclerView rows. It then checks the rows in the H2 database behind servidor or, with the
 * server stopped, the JSON in the ListasLocales preferences. abrir must be used to open a screen,
 * because it installs the fake GPS fix at 14.1, -87.2 and grants the permissions first. Each
 * gesture helper idles or waits on the main looper before returning, so assertions see finished
 * work.
 */
package com.dev.marciomartinez.inspecciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

@RunWith(RobolectricTestRunner.class)
public class ClientesCobrosTest extends Entorno {

    /**
     * Covers the permission request, location and camera photo, and saving with the listing
     * filtered by date, then checks both stored rows.
     */
    @Test
    public void clientesGuardaActualizacionesConUbicacionYFotoYLasListaPorFecha() throws Exception {
        guardarServidorNube("Inspecciones2024");
        ActividadPrincipal principal = entrar("admin", "admin123");
        // Sin el permiso, Clientes pide las dos ubicaciones con el código que espera su respuesta
        principal.onNavigationItemSelected(((NavigationView) principal.findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_clientes));
        ShadowActivity.PermissionsRequest pedido = shadowOf(Robolectric.buildActivity(Clientes.class,
                esperarActividad(principal, Clientes.class)).setup().get()).getLastRequestedPermission();
        assertEquals(1000, pedido.requestCode);
        assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                Arrays.asList(pedido.requestedPermissions));
        // Opening through abrir grants the permissions first, so this second instance requests
        // nothing.
        Clientes clientes = abrir(principal, R.id.nav_clientes, Clientes.class);
        assertNull(shadowOf(clientes).getLastRequestedPermission());
        assertEquals(Collections.emptyList(), listado(clientes));
        // "Ferr" must match exactly one client; the stored row shows it as IdCliente 1.
        elegir(clientes.txtCliente, "Ferr");
        // The end icon fills the field from the last known fix that abrir set: 14.1 and -87.2
        // become "14.1; -87.2".
        clientes.tfbUbicacion.getEndIconImageButton().performClick();
        assertEquals("14.1; -87.2", clientes.txtUbicacion.getText().toString());
        // La cámara escribe la foto (girada según su EXIF) en el archivo que le entrega el FileProvider;
        // como en el dispositivo, Pictures queda dentro del almacenamiento externo
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The camera intent carries a content Uri from the app's FileProvider as its output
        // target.
        clientes.findViewById(R.id.btnTomarF).performClick();
        Intent camara = shadowOf(clientes).getNextStartedActivity();
        Uri salida = camara.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.dev.marciomartinez.inspecciones.provider", salida.getAuthority());
        // Removing the leading /imagenes segment turns the Uri path into a path under external
        // storage, where the 8x4 JPEG tagged as rotated 90 degrees is written.
        Files.write(new File(Environment.getExternalStorageDirectory(), salida.getPath().replaceFirst("^/imagenes", "")).toPath(),
                jpeg(ExifInterface.ORIENTATION_ROTATE_90));
        shadowOf(clientes).receiveResult(camara, Activity.RESULT_OK, null);
        // A width of 4 rather than 8 shows that the 8x4 image was turned by its EXIF tag into a
        // 4x8 bitmap.
        assertEquals(4, ((BitmapDrawable) clientes.imgFoto.getDrawable()).getBitmap().getWidth());
        // El trabajo de fondo del guardado corre entero antes de que su resultado llegue al hilo
        // principal: hasta entonces la lista que muestra la pantalla no cambia
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        clientes.findViewById(R.id.btnGuardarCliente).performClick();
        // Restores the default executor, so later tasks run asynchronously again.
        ShadowPausedAsyncTask.overrideExecutor(null);
        assertEquals(0, clientes.rvListado.getAdapter().getItemCount());
        // A cleared client field means the result reached the main thread and the save completed.
        esperar(() -> clientes.txtCliente.getText().length() == 0);
        assertEquals(Arrays.asList("Ferretería El Martillo|"), listado(clientes));

        elegir(clientes.txtCliente, "Super");
        // Only the record date changes; the location button is not pressed, so this row keeps
        // empty coordinates.
        fecha(clientes.tfbFecha, "2024-3-5");
        guardar(clientes, R.id.btnGuardarCliente);
        // Filtering the listing to 5 March 2024 hides the earlier row dated today.
        fecha(clientes.tfbFechaL, "2024-3-5");
        // The filtered list reloads asynchronously, so the test polls instead of reading once.
        esperar(() -> listado(clientes).equals(Arrays.asList("Supermercado La Colonia|")));
        try (Connection h2 = servidor.conexionH2()) {
            ResultSet rs = h2.createStatement().executeQuery("SELECT IdCliente, Fecha, Latitud, Longitud, Mac, Foto FROM ActualizacionesCliente ORDER BY IdActualizacion");
            assertTrue(rs.next());
            // fila joins five columns with spaces: id 1, today's ISO date, 14.1, -87.2, and the
            // fallback address from MODULO.getMacAddr.
            assertEquals("1 " + LocalDate.now() + " 14.1 -87.2 02:00:00:00:00:00", fila(rs, 5));
            assertTrue(rs.getString(6).startsWith("/9j/"));
            assertTrue(rs.next());
            // Three spaces after the date mean empty latitude and longitude, and the trailing
            // space is the empty photo; a null column would appear as "null".
            assertEquals("2 2024-03-05   02:00:00:00:00:00 ", fila(rs, 6));
        }
    }

    /**
     * Cobros fills the location itself without the button, and the listing shows amounts with two
     * decimals.
     */
    @Test
    public void cobrosGuardaConUbicacionYLosListaPorFecha() throws Exception {
        guardarServidorNube("Inspecciones2024");
        Cobros cobros = abrir(entrar("admin", "admin123"), R.id.nav_cobros, Cobros.class);
        elegir(cobros.txtCliente, "Farm");
        cobros.txtMonto.setText("150.5");
        cobros.txtObservacion.setText("Abono factura 12");
        guardar(cobros, R.id.btnGuardarCobro);
        // The amount 150.5 is shown as "L. 150.50".
        assertEquals(Arrays.asList("Farmacia San Rafael|L. 150.50"), listado(cobros));

        elegir(cobros.txtCliente, "Dist");
        fecha(cobros.tfbFecha, "2024-3-5");
        cobros.txtMonto.setText("80");
        guardar(cobros, R.id.btnGuardarCobro);
        fecha(cobros.tfbFechaL, "2024-3-5");
        esperar(() -> listado(cobros).equals(Arrays.asList("Distribuidora Morazán|L. 80.00")));
        try (Connection h2 = servidor.conexionH2()) {
            ResultSet rs = h2.createStatement().executeQuery("SELECT IdCliente, Fecha, Monto, Observacion, Latitud, Longitud, Mac FROM Cobros ORDER BY IdCobro");
            assertTrue(rs.next());
            assertEquals("3 " + LocalDate.now() + " 150.50 Abono factura 12 14.1 -87.2 02:00:00:00:00:00", fila(rs, 7));
            assertTrue(rs.next());
            // The amount 80 is stored as 80.00, and the two spaces before 14.1 are the empty
            // observation.
            assertEquals("4 2024-03-05 80.00  14.1 -87.2 02:00:00:00:00:00", fila(rs, 7));
        }
        // Al pausar, la pantalla deja de recibir la ubicación que pidió al reanudarse
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(cobros);
        assertEquals(Collections.emptyList(), shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).getLocationUpdateListeners());
    }

    /**
     * Checks that the client is validated before the amount, and that an empty amount and an
     * amount of 0 give different errors.
     */
    @Test
    public void sinClienteOConMontoVacioOCeroSeMarcaElCampo() {
        guardarServidorNube("Inspecciones2024");
        ActividadPrincipal principal = entrar("admin", "admin123");
        Clientes clientes = abrir(principal, R.id.nav_clientes, Clientes.class);
        clientes.findViewById(R.id.btnGuardarCliente).performClick();
        assertEquals("Seleccione el cliente", String.valueOf(clientes.txtCliente.getError()));

        Cobros cobros = abrir(principal, R.id.nav_cobros, Cobros.class);
        // A valid amount shows that the client check alone blocks the save.
        cobros.txtMonto.setText("10");
        cobros.findViewById(R.id.btnGuardarCobro).performClick();
        assertEquals("Seleccione el cliente", String.valueOf(cobros.txtCliente.getError()));
        elegir(cobros.txtCliente, "Farm");
        cobros.txtMonto.setText("");
        cobros.findViewById(R.id.btnGuardarCobro).performClick();
        assertEquals("Ingrese el monto", String.valueOf(cobros.txtMonto.getError()));
        cobros.txtMonto.setText("0");
        cobros.findViewById(R.id.btnGuardarCobro).performClick();
        assertEquals("El monto debe ser mayor que 0", String.valueOf(cobros.txtMonto.getError()));
    }

    /**
     * Stops the server after one online visit to Clientes; the offline login then still offers the
     * "Farm" and "Dist" suggestions, and records go to SharedPreferences as JSON.
     */
    @Test
    public void sinConexionGuardaLocalmenteYListaDelDia() throws Exception {
        guardarServidorNube("Inspecciones2024");
        abrir(entrar("admin", "admin123"), R.id.nav_clientes, Clientes.class);
        servidor.detener();
        ActividadPrincipal principal = entrar("admin", "admin123");
        assertTrue(MODULO.SINCONEXION);

        Clientes clientes = abrir(principal, R.id.nav_clientes, Clientes.class);
        elegir(clientes.txtCliente, "Farm");
        clientes.tfbUbicacion.getEndIconImageButton().performClick();
        // La galería devuelve una imagen de MediaStore
        ContentValues datos = new ContentValues();
        datos.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Uri imagen = clientes.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, datos);
        try (Cursor archivo = clientes.getContentResolver().query(imagen, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            archivo.moveToFirst();
            new File(archivo.getString(0)).getParentFile().mkdirs();
            Files.write(new File(archivo.getString(0)).toPath(), jpeg(0));
        }
        clientes.findViewById(R.id.btnSeleccionarF).performClick();
        // The gallery reply carries the MediaStore Uri as its data.
        shadowOf(clientes).receiveResult(shadowOf(clientes).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(imagen));
        assertNotNull(clientes.imgFoto.getDrawable());
        guardar(clientes, R.id.btnGuardarCliente);
        assertEquals(Arrays.asList("Farmacia San Rafael|"), listado(clientes));

        Cobros cobros = abrir(principal, R.id.nav_cobros, Cobros.class);
        elegir(cobros.txtCliente, "Dist");
        cobros.txtMonto.setText("80");
        guardar(cobros, R.id.btnGuardarCobro);
        // Offline, the amount is listed as "L. 80" without the two decimals used online.
        assertEquals(Arrays.asList("Distribuidora Morazán|L. 80"), listado(cobros));
        SharedPreferences locales = principal.getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
        // Offline dates use the unpadded form from hoyCorta, unlike the ISO dates in the database;
        // the photo is matched by its prefix only.
        assertTrue(locales.getString("ListaRClientes", "").matches("\\[\\{\"idCliente\":3,\"fecha\":\"" + hoyCorta() + "\",\"latitud\":\"14.1\",\"longitud\":\"-87.2\",\"foto\":\"/9j/.*\"}]"));
        // Farmacia and Distribuidora are ids 3 and 4, the amount is written as 80.0, and the empty
        // observation is kept as "".
        assertEquals("[{\"idCliente\":4,\"fecha\":\"" + hoyCorta() + "\",\"monto\":80.0,\"observacion\":\"\",\"latitud\":\"14.1\",\"longitud\":\"-87.2\"}]",
                locales.getString("ListaRCobros", ""));
    }

    /** Abre la pantalla desde el cajón de la principal, con la ubicación y los permisos que el usuario concede. */
    private <T extends Activity> T abrir(ActividadPrincipal principal, int opcion, Class<T> pantalla) {
        // Reinstalls the fix on every call, with the current time so it counts as recent.
        LocationManager gestor = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        shadowOf(gestor).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location ubicacion = new Location(LocationManager.GPS_PROVIDER);
        ubicacion.setLatitude(14.1);
        ubicacion.setLongitude(-87.2);
        ubicacion.setTime(System.currentTimeMillis());
        shadowOf(gestor).setLastKnownLocation(LocationManager.GPS_PROVIDER, ubicacion);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        principal.onNavigationItemSelected(((NavigationView) principal.findViewById(R.id.nav_view)).getMenu().findItem(opcion));
        // Builds the screen from the intent the drawer item started, not from a new intent.
        T actividad = Robolectric.buildActivity(pantalla, esperarActividad(principal, pantalla)).setup().get();
        // A set adapter means the screen's first listing load has finished.
        esperar(() -> ((RecyclerView) actividad.findViewById(R.id.rvListado)).getAdapter() != null);
        return actividad;
    }

    /** Escribe el comienzo del nombre y toca la primera sugerencia de la lista desplegable. */
    private static void elegir(ExtendedEditText campo, String texto) {
        // Typing triggers the autocomplete filter; the wait requires the prefix to match exactly
        // one client.
        campo.setText(texto);
        esperar(() -> campo.getAdapter().getCount() == 1);
        campo.showDropDown();
        // The suggestion popup is read from the field's private mPopup field, and clicking row 0
        // of its list performs the selection.
        ListView lista = ((ListPopupWindow) ReflectionHelpers.getField(campo, "mPopup")).getListView();
        lista.performItemClick(lista.getAdapter().getView(0, null, lista), 0, 0);
    }

    /**
     * The date is given as year-month-day with a 1-based month.
     */
    private static void fecha(TextFieldBoxes caja, String fecha) {
        String[] partes = fecha.split("-");
        caja.getEndIconImageButton().performClick();
        DatePickerDialog dialogo = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePickerDialog months start at 0, so "2024-3-5" becomes updateDate(2024, 2, 5).
        dialogo.updateDate(Integer.parseInt(partes[0]), Integer.parseInt(partes[1]) - 1, Integer.parseInt(partes[2]));
        dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the OK button's pending work before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulsa Guardar y espera a que el formulario se limpie (el guardado terminó bien). */
    private static void guardar(Activity pantalla, int boton) {
        // Both screens use the txtCliente id, so one helper serves Clientes and Cobros.
        ExtendedEditText cliente = pantalla.findViewById(R.id.txtCliente);
        pantalla.findViewById(boton).performClick();
        esperar(() -> cliente.getText().length() == 0);
    }

    /** Pasa a la pestaña del listado, deja dibujar la ventana, lee sus filas y vuelve al registro. */
    private static List<String> listado(Activity pantalla) {
        BottomNavigationView navegacion = pantalla.findViewById(R.id.navigation);
        navegacion.setSelectedItemId(R.id.navigation_listado);
        // Gives the RecyclerView 100 ms to lay out; only children already attached are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        RecyclerView lista = pantalla.findViewById(R.id.rvListado);
        List<String> filas = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++) {
            // Each row is read as txtIdMiembro, "|", txtTextoMiembro, so client updates show an
            // empty second part.
            filas.add(((TextView) lista.getChildAt(i).findViewById(R.id.txtIdMiembro)).getText() + "|"
                    + ((TextView) lista.getChildAt(i).findViewById(R.id.txtTextoMiembro)).getText());
        }
        // Returns to the form tab so the next gestures act on the registration fields.
        navegacion.setSelectedItemId(R.id.navigation_registro);
        return filas;
    }

    private static String fila(ResultSet rs, int columnas) throws Exception {
        StringBuilder texto = new StringBuilder();
        // Columns are 1-based and joined with single spaces; a null value is appended as "null".
        for (int i = 1; i <= columnas; i++) texto.append(i > 1 ? " " : "").append(rs.getString(i));
        return texto.toString();
    }

    /** Hoy como lo escribe la app: año-mes-día sin ceros. */
    private static String hoyCorta() {
        LocalDate hoy = LocalDate.now();
        // No zero padding: 5 March 2024 gives "2024-3-5".
        return hoy.getYear() + "-" + hoy.getMonthValue() + "-" + hoy.getDayOfMonth();
    }

    /** Una foto JPEG de 8x4 con la orientación EXIF dada. */
    private static byte[] jpeg(int orientacion) throws Exception {
        File archivo = File.createTempFile("foto", ".jpg");
        archivo.deleteOnExit();
        // Uses desktop ImageIO because the tests run on the JVM, and produces a plain 8x4 RGB
        // image.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", archivo);
        // Orientation 0 writes no EXIF tag at all.
        if (orientacion != 0) {
            ExifInterface exif = new ExifInterface(archivo.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientacion));
            exif.saveAttributes();
        }
        return Files.readAllBytes(archivo.toPath());
    }
}
