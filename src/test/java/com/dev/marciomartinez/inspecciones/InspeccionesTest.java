/*
 * Robolectric tests of inspection work against the H2-backed SQL server: registering with photos,
 * list filtering, the state changes (process, pre-close, close, reversal) and the role that may
 * perform each, and the offline path of downloading, registering on the phone and syncing back.
 * Each test seeds or changes server rows with sql, drives the screens through abrir, tarjeta,
 * confirmar and agregarFoto, and checks the stored result by turning a query into a compact string
 * with datos. confirmar and filtrar wait for the list's adapter to be replaced, so they depend on
 * the screen building a new adapter on each reload.
 */
package com.dev.marciomartinez.inspecciones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.gson.Gson;
import com.tapadoo.alerter.Alerter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.LocalDate;

/** Registro, listado, sincronización y descarga de inspecciones, desde la pantalla principal (pantalla alta: caben dos tarjetas). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class InspeccionesTest extends Entorno {
    /**
     * The list without a filter shows only today's inspections: just the row moved to HOY appears
     * until the date filter is widened. The tests therefore move seeded rows to this date before
     * opening the list.
     */
    private static final Date HOY = Date.valueOf(LocalDate.now());

    @Test
    public void registroGuardaLaInspeccionYSusFotosEnElServidor() throws Exception {
        guardarServidorNube("Inspecciones2024");
        RegistroInspecciones reg = abrir(entrar("supervisor", "super123"), R.id.btnRegistro, RegistroInspecciones.class);
        // The department combo fills asynchronously for the default branch, and the Alerter
        // progress notice must be gone before the next step.
        esperar(() -> opciones(reg).equals("Producción,Bodega") && !Alerter.isShowing());
        assertEquals("Seguridad", reg.cboCategoria.getValor().toString());
        reg.cboSucursal.setElemento(1);
        // Choosing the second branch reloads the departments, so the test waits for that branch's
        // list.
        esperar(() -> opciones(reg).equals("Mantenimiento,Administración") && !Alerter.isShowing());
        reg.cboDepto.setElemento(1);
        reg.cboCategoria.setElemento(2);
        reg.txtFecha.setValor("2024-01-28");
        escribir(reg.txtDias, "5");
        // The delivery date is the inspection date plus the day count: 2024-01-28 plus 5 gives
        // 2024-02-02, across the end of January.
        assertEquals("2024-02-02", reg.txtFechaEntrega.getTexto());
        escribir(reg.txtPersonalInspeccion, "Ana Cruz");
        escribir(reg.txtComentario, "Cables sueltos");

        // The different widths keep the two photos apart in the assertions.
        Bitmap primera = foto(20), segunda = foto(10);
        agregarFoto(reg, reg.getWindow().getDecorView(), primera);
        agregarFoto(reg, reg.getWindow().getDecorView(), segunda);
        assertEquals(2, reg.rvFotos.getAdapter().getItemCount());
        // Tapping a photo row opens a viewer that shows the very same Bitmap instance.
        fila(reg.rvFotos, 1).performClick();
        ImageView grande = ShadowDialog.getLatestDialog().findViewById(R.id.ImagenVisualizar);
        assertSame(segunda, ((BitmapDrawable) grande.getDrawable()).getBitmap());
        ShadowDialog.getLatestDialog().dismiss();
        fila(reg.rvFotos, 0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(1, reg.rvFotos.getAdapter().getItemCount());
        assertSame(segunda, reg.listadoFotos.get(0));

        // Si el servidor rechaza la conexión al guardar, la pantalla queda con sus datos para reintentar
        String servidorBueno = reg.cn;
        // Changing the password inside the connection string makes the save fail at connection
        // time, without touching the server data.
        reg.cn = servidorBueno.replace("Inspecciones2024", "otra");
        pulsarEn(reg, R.id.btnGuardarInspeccion);
        assertTrue(esperarMensaje().startsWith("Error al guardar los datos: "));
        pulsar(DialogInterface.BUTTON_NEGATIVE);
        // Dismissing the error leaves the screen open with its data, so the save can be repeated.
        assertFalse(reg.isFinishing());
        reg.cn = servidorBueno;
        pulsarEn(reg, R.id.btnGuardarInspeccion);
        // A successful save clears the photo list, which is the signal that it finished.
        esperar(() -> reg.listadoFotos.isEmpty() && !Alerter.isShowing());
        // Inspection 3 follows the two seeded rows. The ids are the server ids behind the chosen
        // combo positions, not the positions. The new row is active, not in process and not
        // pre-closed, and has one photo.
        assertEquals("3|4|3|2|2024-01-28|2024-02-02|Ana Cruz|Cables sueltos|02:00:00:00:00:00|TRUE|FALSE|FALSE|1",
                datos("SELECT i.IdInspeccion, IdDepartamento, IdCategoria, IdSede, FechaInspeccion, FechaEntrega, Personal, Comentario, Mac,"
                        + " Activo, Proceso, Precierre, (SELECT COUNT(*) FROM FotosInspeccion f WHERE f.IdInspeccion = i.IdInspeccion)"
                        + " FROM Inspecciones i WHERE IdInspeccion > 2"));
    }

    @Test
    public void registroRechazaSinFotoDepartamentoNiCategoria() throws Exception {
        guardarServidorNube("Inspecciones2024");
        // Sin categorías en el servidor el combo queda vacío
        sql("SET REFERENTIAL_INTEGRITY FALSE");
        sql("DELETE FROM Categorias");
        RegistroInspecciones reg = abrir(entrar("supervisor", "super123"), R.id.btnRegistro, RegistroInspecciones.class);
        esperar(() -> opciones(reg).equals("Producción,Bodega") && !Alerter.isShowing());

        // The checks run in this order: photo, then department, then category. Each one is passed
        // before the next message can appear.
        pulsarEn(reg, R.id.btnGuardarInspeccion);
        assertEquals("Seleccione al menos una foto", esperarMensaje());
        pulsar(DialogInterface.BUTTON_POSITIVE);
        agregarFoto(reg, reg.getWindow().getDecorView(), foto(8));
        pulsarEn(reg, R.id.btnGuardarInspeccion);
        assertEquals("Seleccione el departamento", esperarMensaje());
        pulsar(DialogInterface.BUTTON_POSITIVE);
        reg.cboDepto.setElemento(0);
        pulsarEn(reg, R.id.btnGuardarInspeccion);
        assertEquals("Seleccione la categoría", esperarMensaje());
        // The count stays at the two seeded rows, so none of the refused saves wrote anything.
        assertEquals("2", datos("SELECT COUNT(*) FROM Inspecciones"));
    }

    @Test
    public void inspectorFiltraLaListaProcesaYPreCierraConFotos() throws Exception {
        guardarServidorNube("Inspecciones2024");
        // Only inspection 1 is moved to today, so the unfiltered list holds one card.
        sql("UPDATE Inspecciones SET FechaInspeccion = ? WHERE IdInspeccion = 1", HOY);
        ListadoInspecciones lis = abrir(entrar("inspector", "insp123"), R.id.btnListado, ListadoInspecciones.class);
        esperar(() -> lis.adaptadorInspecciones != null);
        assertEquals(1, lis.adaptadorInspecciones.getItemCount());
        AdaptadorInspecciones.ViewHolder t = tarjeta(lis, 0);
        assertEquals("#1 ABIERTO Producción", t.txtCorrelativo.getText() + " " + t.txtEstado.getText() + " " + t.txtDepartamento.getText());
        t.imgInspeccion.performClick();
        ImageView grande = ShadowDialog.getLatestDialog().findViewById(R.id.ImagenVisualizar);
        // The viewer reuses the card's drawable instead of loading the photo again.
        assertSame(t.imgInspeccion.getDrawable(), grande.getDrawable());
        ShadowDialog.getLatestDialog().dismiss();

        escribir(t.txtComentarioProceso, "Se cambia el extintor");
        // The process action needs its comment field filled and moves the card to EN PROCESO.
        confirmar(lis, t.btnProcesar);
        t = tarjeta(lis, 0);
        assertEquals("EN PROCESO", t.txtEstado.getText().toString());
        t.btnFotos.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialogo = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        agregarFoto(lis, dialogo, foto(8));
        // The pre-close photo is saved from its own dialog before the pre-close.
        dialogo.findViewById(R.id.btnGuardarFotosInspeccion).performClick();
        escribir(t.txtComentarioPrecierre, "Extintor nuevo");
        confirmar(lis, t.btnPreCerrae);
        t = tarjeta(lis, 0);
        assertEquals("PRE-CERRADA", t.txtEstado.getText().toString());
        // Closing is not offered to this role, even on a pre-closed inspection.
        assertEquals(View.GONE, t.btnCerrar.getVisibility());
        // Expected state records: action 1 with the process comment and action 2 with the
        // pre-close comment. The one pre-close photo is linked through Correlativo to the action 2
        // record.
        assertEquals("TRUE|TRUE|TRUE|1,Se cambia el extintor;2,Extintor nuevo|1",
                datos("SELECT Activo, Proceso, Precierre, (SELECT LISTAGG(Accion || ',' || Comentario, ';') FROM RegistrosEstado WHERE IdInspeccion = 1),"
                        + " (SELECT COUNT(*) FROM FotosPrecierre f JOIN RegistrosEstado r ON r.IdRegistro = f.Correlativo AND r.Accion = 2"
                        + " WHERE f.IdInspeccion = 1) FROM Inspecciones WHERE IdInspeccion = 1"));

        shadowOf(lis).clickMenuItem(R.id.menu_item_filtro);
        lis.txtFechaDesdeFiltro.setValor("2024-01-01");
        // Position 1 of the state combo keeps in-process rows, so from 2024-01-01 only the seeded
        // #2 matches.
        lis.cboEstado.setElemento(1);
        filtrar(lis);
        assertEquals(1, lis.adaptadorInspecciones.getItemCount());
        assertEquals("#2 EN PROCESO Bodega", tarjeta(lis, 0).txtCorrelativo.getText() + " " + tarjeta(lis, 0).txtEstado.getText() + " "
                + tarjeta(lis, 0).txtDepartamento.getText());
        // Department position 0 (Producción) excludes #2, which leaves the list empty.
        lis.cboDepto.setElemento(0);
        filtrar(lis);
        assertEquals(0, lis.adaptadorInspecciones.getItemCount());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // como en el teléfono, una inspección sin foto queda sin Bitmap
    public void adminCierraUnaYReversaOtra() throws Exception {
        guardarServidorNube("Inspecciones2024");
        // Every row is dated today and pre-closed; the next line removes inspection 1's photos.
        sql("UPDATE Inspecciones SET FechaInspeccion = ?, Proceso = TRUE, Precierre = TRUE", HOY);
        sql("DELETE FROM FotosInspeccion WHERE IdInspeccion = 1");
        ListadoInspecciones lis = abrir(entrar("admin", "admin123"), R.id.btnListado, ListadoInspecciones.class);
        esperar(() -> lis.adaptadorInspecciones != null);
        AdaptadorInspecciones.ViewHolder t = tarjeta(lis, 0);
        // The card at position 0 is #2, so #2 is listed before #1.
        assertEquals("#2 PRE-CERRADA", t.txtCorrelativo.getText() + " " + t.txtEstado.getText());
        // Al reciclarse para la inspección 1 (sin foto), la tarjeta no guarda la foto ni el comentario de la 2
        escribir(t.txtComentarioCierre, "Listo");
        // Binding the same holder to position 1 (inspection 1, without a photo) must clear the
        // comment typed for #2 and the old image.
        lis.adaptadorInspecciones.bindViewHolder(t, 1);
        assertEquals("#1||null", t.txtCorrelativo.getText() + "|" + t.txtComentarioCierre.getTexto() + "|" + t.imgInspeccion.getDrawable());
        // The holder is bound back to #2 so the close acts on the intended inspection.
        lis.adaptadorInspecciones.bindViewHolder(t, 0);
        confirmar(lis, t.btnCerrar);
        assertEquals("CERRADA", tarjeta(lis, 0).txtEstado.getText().toString());

        // Position 1 is inspection 1, reversed here with a comment.
        t = tarjeta(lis, 1);
        escribir(t.txtComentarioReversion, "Faltan fotos");
        confirmar(lis, t.btnReversar);
        assertEquals("EN PROCESO", tarjeta(lis, 1).txtEstado.getText().toString());
        // IdRegistro > 1 skips the one seeded state record. Inspection 1 is back in process with
        // action 4 and its comment; inspection 2 is closed (inactive) with action 3 and no
        // comment, shown as empty through COALESCE.
        assertEquals("1|TRUE|TRUE|FALSE|4,Faltan fotos;2|FALSE|TRUE|TRUE|3,",
                datos("SELECT IdInspeccion, Activo, Proceso, Precierre, (SELECT LISTAGG(Accion || ',' || COALESCE(Comentario, ''), ';')"
                        + " FROM RegistrosEstado r WHERE r.IdInspeccion = i.IdInspeccion AND r.IdRegistro > 1) FROM Inspecciones i"));
    }

    @Test
    public void semiAdminActuaSegunSeguimientoYSeRechazanPreCierreSinFotosYReversionSinComentario() throws Exception {
        guardarServidorNube("Inspecciones2024");
        // Both rows are in process, but only inspection 2 is pre-closed.
        sql("UPDATE Inspecciones SET FechaInspeccion = ?, Proceso = TRUE, Precierre = (IdInspeccion = 2)", HOY);
        ListadoInspecciones lis = abrir(entrar("supervisor", "super123"), R.id.btnListado, ListadoInspecciones.class);
        esperar(() -> lis.adaptadorInspecciones != null);
        AdaptadorInspecciones.ViewHolder ajena = tarjeta(lis, 0), propia = tarjeta(lis, 1);
        assertEquals("#2 #1", ajena.txtCorrelativo.getText() + " " + propia.txtCorrelativo.getText());
        // The pre-closed #2 offers close and reversal, and #1 offers pre-close and photos.
        assertTrue(visibles(ajena.btnCerrar, ajena.btnReversar, propia.btnPreCerrae, propia.btnFotos));

        propia.btnPreCerrae.performClick();
        // The pre-close is confirmed first, and only then refused for lacking photos.
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Debe guardar al menos una foto", esperarMensaje());
        pulsar(DialogInterface.BUTTON_POSITIVE);
        ajena.btnReversar.performClick();
        // A reversal without a comment is refused before any confirmation is asked.
        assertEquals("Ingrese el comentario de la reversión!", esperarMensaje());
        // Nothing changed: the flags are as seeded and there is still the single seeded state
        // record.
        assertEquals("1|FALSE;2|TRUE;1", datos("SELECT IdInspeccion, Precierre FROM Inspecciones ORDER BY 1") + ";"
                + datos("SELECT COUNT(*) FROM RegistrosEstado"));
    }

    @Test
    public void preCierreQueElServidorRechazaSeAvisaSinGuardarFotos() throws Exception {
        guardarServidorNube("Inspecciones2024");
        sql("UPDATE Inspecciones SET FechaInspeccion = ?, Proceso = TRUE WHERE IdInspeccion = 1", HOY);
        // This constraint makes any update that sets Precierre fail on the server, so the
        // pre-close reaches the server and errors there.
        sql("ALTER TABLE Inspecciones ADD CHECK (NOT Precierre)");
        ListadoInspecciones lis = abrir(entrar("inspector", "insp123"), R.id.btnListado, ListadoInspecciones.class);
        esperar(() -> lis.adaptadorInspecciones != null);
        AdaptadorInspecciones.ViewHolder t = tarjeta(lis, 0);
        t.btnFotos.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View dialogo = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        agregarFoto(lis, dialogo, foto(8));
        dialogo.findViewById(R.id.btnGuardarFotosInspeccion).performClick();
        t.btnPreCerrae.performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        assertTrue(esperarMensaje().startsWith("Error al guardar los datos: "));
        // The failed pre-close left no FotosPrecierre row, so the photos are only stored together
        // with the state change.
        assertEquals("FALSE|0", datos("SELECT Precierre, (SELECT COUNT(*) FROM FotosPrecierre) FROM Inspecciones WHERE IdInspeccion = 1"));
    }

    @Test
    public void sinConexionRegistraConLoDescargadoYSincronizarLoSube() throws Exception {
        guardarServidorNube("Inspecciones2024");
        ActividadPrincipal principal = entrar("supervisor", "super123");
        principal.findViewById(R.id.btnDescargar).performClick();
        // The download stores the server lists on the phone, which the offline register uses next.
        esperar(() -> aviso(principal).contains("Datos descargados satisfactoriamente!"));

        // The server is saved again with a wrong password, so the next login falls back to offline
        // mode.
        guardarServidorNube("otra");
        ActividadPrincipal sinRed = entrar("supervisor", "super123");
        assertTrue(MODULO.SINCONEXION);
        RegistroInspecciones reg = abrir(sinRed, R.id.btnRegistro, RegistroInspecciones.class);
        esperar(() -> opciones(reg).equals("Producción,Bodega") && !Alerter.isShowing());
        reg.cboDepto.setElemento(1);
        reg.cboCategoria.setElemento(3);
        reg.txtFecha.setValor("2024-03-01");
        agregarFoto(reg, reg.getWindow().getDecorView(), foto(8));
        pulsarEn(reg, R.id.btnGuardarInspeccion);
        // Offline, the save goes to SharedPreferences and is reported through the Alerter notice.
        esperar(() -> aviso(reg).contains("Inspección almacenada satisfactoriamente!"));
        ModeloInspeccion[] locales = new Gson().fromJson(RuntimeEnvironment.getApplication().getSharedPreferences("ListasLocales",
                Context.MODE_PRIVATE).getString("ListaRegistrosInspecciones", ""), ModeloInspeccion[].class);
        // One stored inspection, with department id 2 and one image.
        assertEquals("1 2 1", locales.length + " " + locales[0].getIdDepto() + " " + locales[0].getImagenes2().size());

        ListadoInspecciones lis = abrir(sinRed, R.id.btnListado, ListadoInspecciones.class);
        esperar(() -> lis.adaptadorInspecciones != null);
        assertEquals(1, lis.adaptadorInspecciones.getItemCount());
        // The offline list shows the phone-stored inspection.
        assertEquals("Bodega ABIERTA", tarjeta(lis, 0).txtDepartamento.getText() + " " + tarjeta(lis, 0).txtEstado.getText());

        guardarServidorNube("Inspecciones2024");
        ActividadPrincipal enLinea = entrar("supervisor", "super123");
        enLinea.findViewById(R.id.btnSincronizar).performClick();
        // Sync uploads the stored inspection and reports how many went up.
        esperar(() -> aviso(enLinea).contains("Datos sincronizados satisfactoriamente!\nInspecciones: 1"));
        // The synced row becomes inspection 3 with its photo on the server.
        assertEquals("3|2|4|1|2024-03-01|1", datos("SELECT i.IdInspeccion, IdDepartamento, IdCategoria, IdSede, FechaInspeccion,"
                + " (SELECT COUNT(*) FROM FotosInspeccion f WHERE f.IdInspeccion = i.IdInspeccion) FROM Inspecciones i WHERE IdInspeccion > 2"));
        enLinea.findViewById(R.id.btnSincronizar).performClick();
        // After a successful sync nothing is left on the phone.
        assertEquals("No hay datos para sincronizar!", esperarMensaje());
        pulsar(DialogInterface.BUTTON_NEGATIVE);

        // Si una falla (su categoría ya no está en el servidor), las que ya subieron salen del teléfono
        ModeloInspeccion fallida = new Gson().fromJson(new Gson().toJson(locales[0]), ModeloInspeccion.class);
        // Category 99 has no server row, so this upload fails.
        fallida.setIdCategoria(99);
        locales[0].setIdCategoria(3);
        RuntimeEnvironment.getApplication().getSharedPreferences("ListasLocales", Context.MODE_PRIVATE).edit()
                .putString("ListaRegistrosInspecciones", new Gson().toJson(new ModeloInspeccion[]{locales[0], fallida})).commit();
        enLinea.findViewById(R.id.btnSincronizar).performClick();
        assertTrue(esperarMensaje().startsWith("Error al sincronizar los datos: "));
        locales = new Gson().fromJson(RuntimeEnvironment.getApplication().getSharedPreferences("ListasLocales",
                Context.MODE_PRIVATE).getString("ListaRegistrosInspecciones", ""), ModeloInspeccion[].class);
        // Only the failed inspection stays on the phone.
        assertEquals("1 99", locales.length + " " + locales[0].getIdCategoria());
        // The inspection that went up before the failure is on the server.
        assertEquals("1", datos("SELECT COUNT(*) FROM Inspecciones WHERE IdCategoria = 3"));
    }

    /** Pulsa el botón de la pantalla principal y abre la pantalla que ella inicia. */
    private <T extends Activity> T abrir(ActividadPrincipal principal, int boton, Class<T> pantalla) {
        principal.findViewById(boton).performClick();
        // esperarActividad skips other started intents, such as the permission one, and the
        // returned Intent builds the target screen.
        return Robolectric.buildActivity(pantalla, esperarActividad(principal, pantalla)).setup().get();
    }

    private static Bitmap foto(int ancho) {
        // Photos are 8 pixels high; only the width changes between calls.
        return Bitmap.createBitmap(ancho, 8, Bitmap.Config.ARGB_8888);
    }

    /** Toma la foto con la cámara del ElementoFoto de la vista (la cámara devuelve el Bitmap) y la agrega con su btnAgregarFoto. */
    private static void agregarFoto(Activity a, View vista, Bitmap foto) {
        // With camera permission already granted, the camera button starts the capture intent
        // instead of asking for permission.
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        vista.findViewById(R.id.libdesign_foto_camara).performClick();
        Intent camara = shadowOf(a).getNextStartedActivityForResult().intent;
        // The Bitmap is returned in the "data" extra of the result, which is where the photo
        // element reads it.
        shadowOf(a).receiveResult(camara, Activity.RESULT_OK, new Intent().putExtra("data", foto));
        vista.findViewById(R.id.btnAgregarFoto).performClick();
        // The photo is taken first and only added to the list by btnAgregarFoto; the idle lets the
        // list update.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pulsarEn(Activity a, int boton) {
        a.findViewById(boton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Pulsa el botón de la tarjeta, confirma con "Si" y espera la lista recargada. */
    private static void confirmar(ListadoInspecciones lis, View boton) {
        // The screen builds a new adapter when it reloads, so a different instance marks the end
        // of the reload.
        AdaptadorInspecciones anterior = lis.adaptadorInspecciones;
        // The button must be visible first, so a hidden action fails here instead of being clicked
        // silently.
        assertTrue(visibles(boton));
        boton.performClick();
        pulsar(DialogInterface.BUTTON_POSITIVE);
        esperar(() -> lis.adaptadorInspecciones != anterior);
    }

    private static void filtrar(ListadoInspecciones lis) {
        // The same adapter-replacement signal is used as in confirmar.
        AdaptadorInspecciones anterior = lis.adaptadorInspecciones;
        lis.btnFiltrar.performClick();
        esperar(() -> lis.adaptadorInspecciones != anterior);
    }

    private static AdaptadorInspecciones.ViewHolder tarjeta(ListadoInspecciones lis, int posicion) {
        return (AdaptadorInspecciones.ViewHolder) elemento(lis.rvInspecciones, posicion);
    }

    private static View fila(RecyclerView rv, int posicion) {
        return elemento(rv, posicion).itemView;
    }

    private static RecyclerView.ViewHolder elemento(RecyclerView rv, int posicion) {
        // Pending layout runs first; findViewHolderForAdapterPosition returns null for a position
        // not laid out, which is why the tall screen is needed to fit two cards.
        shadowOf(Looper.getMainLooper()).idle();
        return rv.findViewHolderForAdapterPosition(posicion);
    }

    private static String opciones(RegistroInspecciones reg) {
        // The adapter is null before the combo loads, and the loop then yields "", so esperar
        // keeps waiting.
        ListAdapter adaptador = reg.cboDepto.getElementoValor().getAdapter();
        StringBuilder s = new StringBuilder();
        // Items are joined with commas, for example "Producción,Bodega".
        for (int i = 0; adaptador != null && i < adaptador.getCount(); i++) s.append(i > 0 ? "," : "").append(adaptador.getItem(i));
        return s.toString();
    }

    /**
     * The text element's editable field has the id libdesign_texto.
     */
    private static void escribir(View elemento, String texto) {
        ((EditText) elemento.findViewById(R.id.libdesign_texto)).setText(texto);
    }

    private static boolean visibles(View... vistas) {
        // With no views passed this returns true.
        for (View v : vistas) if (v.getVisibility() != View.VISIBLE) return false;
        return true;
    }

    /** Textos del aviso de Alerter que se ve sobre la pantalla ("" si no hay). */
    private static String aviso(Activity a) {
        ViewGroup decor = (ViewGroup) a.getWindow().getDecorView();
        // The Alerter notice is added as the last child of the window's decor view, so its texts
        // are read from there.
        return Alerter.isShowing() ? textos(decor.getChildAt(decor.getChildCount() - 1)) : "";
    }

    private static String textos(View v) {
        // Each TextView's text ends in a newline and the tree is read depth-first, so callers
        // match with contains.
        if (v instanceof TextView) return ((TextView) v).getText() + "\n";
        StringBuilder s = new StringBuilder();
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) s.append(textos(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private void sql(String sentencia, Object... valores) throws Exception {
        try (Connection h2 = servidor.conexionH2(); PreparedStatement ps = h2.prepareStatement(sentencia)) {
            // Values bind to placeholders 1, 2 and so on, in order.
            for (int i = 0; i < valores.length; i++) ps.setObject(i + 1, valores[i]);
            ps.execute();
        }
    }

    /** Filas de la consulta, columnas separadas por "|" y filas por ";". */
    private String datos(String consulta) throws Exception {
        // The connection is opened per call on the H2 database behind the server.
        StringBuilder s = new StringBuilder();
        try (Connection h2 = servidor.conexionH2(); ResultSet rs = h2.createStatement().executeQuery(consulta)) {
            while (rs.next()) {
                s.append(s.length() > 0 ? ";" : "");
                // rs.getString gives the database's text form, such as TRUE for booleans, and a
                // null column appends "null". For example, two rows of two columns give
                // "1|FALSE;2|TRUE".
                for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) s.append(c > 1 ? "|" : "").append(rs.getString(c));
            }
        }
        return s.toString();
    }
}
