/*
 * Screen for recording a client entry (a client picked from an autocomplete list, a date, optional
 * GPS coordinates and an optional photo) and for listing the entries of one chosen date. onCreate
 * picks the JDBC connection string cn, wires the widgets and starts MyTaskListado. The three
 * AsyncTask subclasses either call stored procedures over a jTDS connection or, when
 * MODULO.SINCONEXION is true, work on JSON lists kept in the "ListasLocales" SharedPreferences
 * file. UI handlers write the shared fields (_ID_CLIENTE, _FECHA, _FECHAL, _LATITUD, _LONGITUD,
 * hayImagen, imagenIV) and the tasks read them on a background thread, so each field must be set
 * before its task is executed. Photos come from the camera or gallery through onActivityResult,
 * are rotated upright from their orientation data, and are sent as Base64 JPEG text; every
 * successful save is also appended to listadoRegistrosLocales, which is stored and later filtered
 * by date for the offline list.
 */
package com.dev.marciomartinez.inspecciones;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tapadoo.alerter.Alerter;

import im.delight.android.location.SimpleLocation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.SimpleTextChangedWatcher;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

import uk.co.senab.photoview.PhotoViewAttacher;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class Clientes extends AppCompatActivity {
    /**
     * JDBC connection string passed to DriverManager.getConnection by every database method;
     * onCreate fills it from one of two ActividadPrincipal strings, and it keeps its empty start
     * value when neither DETECTOR flag is true.
     */
    String cn = "";
    Context ctx = this;
    /**
     * Scratch buffers written by guardar and guardarLocal on each save: the JPEG bytes of imagenIV
     * and their Base64 text, or an empty string when no photo is attached.
     */
    byte[] byteArray;
    String encodedImage;
    /**
     * Source of the client autocomplete. Online, obtenerListado appends database rows to it and
     * mirrors it under "ListaClientes"; offline, recuperarDatosLocalesCliente replaces it with
     * that stored copy.
     */
    List<ModeloComboBox> listadoClientes = new ArrayList<>();
    /**
     * Entries saved offline by guardarLocal. The whole list is rewritten under "ListaRClientes" on
     * each save, so it must first be loaded from storage by recuperarDatosLocales, or earlier
     * stored entries are replaced.
     */
    List<ModeloClientesRegistro> listado = new ArrayList<>();
    /**
     * Rows currently bound to rvListado for the date in _FECHAL. The online query builds a new
     * list, while the offline filters either clear and refill it or replace it.
     */
    List<ModeloComboBox> listadoRegistros = new ArrayList<>();
    /**
     * Every entry saved successfully in either mode, each tagged with its date string. It is
     * persisted under "ListaRegistrosClientes" and is the source that the offline branches filter
     * by _FECHAL.
     */
    List<ModeloComboBox> listadoRegistrosLocales = new ArrayList<>();
    /**
     * Id of the picked client. Both save paths pass it to Integer.parseInt, so a non-numeric id
     * fails the save.
     */
    String _ID_CLIENTE = "";
    /**
     * Date text copied from txtFecha when save is pressed; read by the background save and by
     * onPostExecute when tagging the new entry.
     */
    String _FECHA = "";
    /**
     * Coordinates as text, filled only by the location button and emptied after each successful
     * save, so an entry saved without pressing the button sends empty strings.
     */
    String _LATITUD = "";
    String _LONGITUD = "";
    /**
     * Date whose entries the list shows. It is built with the same unpadded year-month-day pattern
     * as _FECHA, so the offline filters can match the two with plain string equality.
     */
    String _FECHAL = "";
    @BindView(R.id.tfbCliente)
    TextFieldBoxes tfbCliente;
    @BindView(R.id.txtCliente)
    ExtendedEditText txtCliente;
    @BindView(R.id.tfbFecha)
    TextFieldBoxes tfbFecha;
    @BindView(R.id.txtFecha)
    ExtendedEditText txtFecha;
    @BindView(R.id.tfbUbicacion)
    TextFieldBoxes tfbUbicacion;
    @BindView(R.id.txtUbicacion)
    ExtendedEditText txtUbicacion;
    /**
     * Created in onCreate once both location permissions are granted, or in the request-1000
     * callback, and recreated on each press of the location button.
     */
    private SimpleLocation location;
    @BindView(R.id.tfbFechaL)
    TextFieldBoxes tfbFechaL;
    @BindView(R.id.txtFechaL)
    ExtendedEditText txtFechaL;
    @BindView(R.id.rvListado)
    RecyclerView rvListado;
    /**
     * Replaced by a new AdaptadorCobros on every reload rather than updated in place.
     */
    AdaptadorCobros adaptadorCobros;
    @BindView(R.id.IVFoto)
    ImageView imgFoto;
    /**
     * Bitmap taken from imgFoto on the UI thread when save is pressed, so the background save can
     * compress it without touching the view.
     */
    Bitmap imagenIV;
    /**
     * Request code for the gallery result. The camera permission request also uses 100, but that
     * answer arrives in onRequestPermissionsResult, not onActivityResult, so the two never meet.
     */
    private static final int PICK_IMAGE = 100;
    Uri imageUri;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clientes);
        ButterKnife.bind(this);
        // DETECTOR.DISPONIBLE1 takes priority: conPrincipalNube is used when it is true, and
        // conPrincipalLocal only when it is false and DETECTOR.DISPONIBLE2 is true.
        if (DETECTOR.DISPONIBLE1) {
            cn = ActividadPrincipal.conPrincipalNube;
        } else if (DETECTOR.DISPONIBLE2) {
            cn = ActividadPrincipal.conPrincipalLocal;
        }
        // Request code 1000 is answered in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(Clientes.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(Clientes.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Both permissions are already held, so the location helper can be built now instead
            // of in the permission callback.
            location = new SimpleLocation(Clientes.this);
        } else {
            ActivityCompat.requestPermissions(Clientes.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1000);
        }
         // The bottom bar switches between the registro and listado panels by toggling their
         // visibility.
         BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        MODULO.ocultarTecladoForzado(Clientes.this);
        // Stored entries are loaded before any task runs, so the offline filter in MyTaskListado
        // sees them and the first save appends to them instead of overwriting the stored list with
        // only the new entry.
        recuperarDatosLocalesClientesR();
        // Removing the key listener stops typing, so the date only changes through the picker and
        // always keeps the pattern that the string comparisons expect.
        txtFecha.setKeyListener(null);
        txtUbicacion.setKeyListener(null);
        final Calendar calendario = Calendar.getInstance();
        final int yy = calendario.get(Calendar.YEAR);
        final int mm = calendario.get(Calendar.MONTH);
        final int dd = calendario.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, hence the +1; nothing is zero-padded, so day 5 of month
        // index 2 gives "-3-5" at the end.
        txtFecha.setText(yy + "-" + (mm + 1) + "-" + dd);
        // The picker always opens on today's date, not on the date already shown in the field.
        tfbFecha.getEndIconImageButton().setOnClickListener(v -> {
            final Calendar calendario1 = Calendar.getInstance();
            int y = calendario1.get(calendario1.YEAR);
            int m = calendario1.get(calendario1.MONTH);
            int d = calendario1.get(calendario1.DAY_OF_MONTH);
            DatePickerDialog recogerFecha = new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    txtFecha.setText(year + "-" + (month + 1) + "-" + dayOfMonth);

                }
            }, y, m, d);
            recogerFecha.show();
        });
        txtFechaL.setKeyListener(null);
        txtFechaL.setText(yy + "-" + (mm + 1) + "-" + dd);
        // _FECHAL starts as today so the first MyTaskListado run lists today's entries.
        _FECHAL = yy + "-" + (mm + 1) + "-" + dd;
        tfbFechaL.getEndIconImageButton().setOnClickListener(v -> {
            final Calendar calendario1 = Calendar.getInstance();
            int y = calendario1.get(calendario1.YEAR);
            int m = calendario1.get(calendario1.MONTH);
            int d = calendario1.get(calendario1.DAY_OF_MONTH);
            DatePickerDialog recogerFecha = new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {

                    txtFechaL.setText(year + "-" + (month + 1) + "-" + dayOfMonth);
                    // _FECHAL must be set before the task starts, since doInBackground reads it on
                    // another thread.
                    _FECHAL = year + "-" + (month + 1) + "-" + dayOfMonth;
                    new Clientes.MyTaskListadoRegistros().execute();

                }
            }, y, m, d);
            recogerFecha.show();
        });
        // Started after _FECHAL is set. It loads the client dropdown and the list for today, in
        // the mode chosen by MODULO.SINCONEXION.
        new Clientes.MyTaskListado().execute();
        // The start icon opens the dropdown without typing.
        tfbCliente.getIconImageButton().setOnClickListener(v -> txtCliente.showDropDown());
        txtCliente.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // An entry picked while the text is blank does not change the id.
                if (!txtCliente.getText().toString().trim().equals("")) {
                    ModeloComboBox dataModel = (ModeloComboBox) parent.getItemAtPosition(position);
                    // _ID_CLIENTE changes only when a dropdown entry is picked or when the field
                    // becomes blank. The save button requires it to be non-empty.
                    _ID_CLIENTE = dataModel.getIdMiembro();
                }
            }
        });
        tfbCliente.setSimpleTextChangeWatcher(new SimpleTextChangedWatcher() {
            @Override
            public void onTextChanged(String s, boolean b) {
                if (s.trim().equals("")) {
                    _ID_CLIENTE = "";
                }
            }
        });
        // Each press builds a new SimpleLocation and reads its coordinates at once. When location
        // is off, the system settings screen is opened, but the coordinates are still read and
        // shown right away.
        tfbUbicacion.getEndIconImageButton().setOnClickListener(v -> {
            location = new SimpleLocation(Clientes.this);
            if (!location.hasLocationEnabled())
                SimpleLocation.openSettings(Clientes.this);
            _LATITUD = String.valueOf(location.getLatitude());
            _LONGITUD = String.valueOf(location.getLongitude());
            // Shown as "latitude; longitude"; only the two separate fields are saved.
            txtUbicacion.setText(_LATITUD.concat("; ").concat(_LONGITUD));
        });
        // Tapping the thumbnail opens a dialog with the same drawable in a zoomable view; nothing
        // happens while no photo is set.
        imgFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (imgFoto.getDrawable() != null) {
                    AlertDialog.Builder cuadro = new AlertDialog.Builder(ctx);
                    View v = getLayoutInflater().inflate(R.layout.layoutvisualizarfoto, null);
                    TextView txtTituloImg = (TextView) v.findViewById(R.id.txtTituloImg);
                    ImageView imagenVisual = (ImageView) v.findViewById(R.id.ImagenVisualizar);
                    imagenVisual.setImageDrawable(imgFoto.getDrawable());
                    PhotoViewAttacher photoAttacher = new PhotoViewAttacher(imagenVisual);
                    photoAttacher.update();
                    cuadro.setView(v);
                    cuadro.create().show();
                }
            }
        });
        // validaPermisos returns false while permissions are missing and starts a request instead;
        // in that case the camera is opened later from onRequestPermissionsResult with code 100.
        findViewById(R.id.btnTomarF).setOnClickListener(v -> {
            if (validaPermisos()) {
                openBackCamera();
            }
        });
        findViewById(R.id.btnNuevaF).setOnClickListener(v -> {
            // Clearing the drawable is what makes the next save go without a photo, because the
            // save handler checks getDrawable, not hayImagen.
            imgFoto.setImageDrawable(null);
            hayImagen = false;
        });
        findViewById(R.id.btnSeleccionarF).setOnClickListener(v -> {
            openGallery();
        });
        findViewById(R.id.btnGuardarCliente).setOnClickListener(v -> {
            // A blank id means no client was picked from the list, so the field shows an error and
            // no task starts.
            if (!_ID_CLIENTE.trim().equals("")) {
                if (imgFoto.getDrawable() != null) {
                    _FECHA = txtFecha.getText().toString().trim();
                    hayImagen = true;
                    // The cast holds for images set with setImageBitmap, which wraps the bitmap in
                    // a BitmapDrawable; the bitmap is read here on the UI thread for the
                    // background save.
                    imagenIV = ((BitmapDrawable) imgFoto.getDrawable()).getBitmap();
                    new Clientes.MyTaskGuardar().execute();
                } else {
                    // Without a photo, hayImagen false makes the save send an empty image string.
                    _FECHA = txtFecha.getText().toString().trim();
                    hayImagen = false;
                    new Clientes.MyTaskGuardar().execute();
                }
            } else {
                tfbCliente.setError("Seleccione el cliente", true);
            }

        });

    }

    /**
     * Runs the layout animation for the newly bound rows; called after each new adapter is set on
     * rvListado.
     */
    private void runLayoutAnimation(final RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.ly_animacion3);

        recyclerView.setLayoutAnimation(controller);
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    /**
     * Returns true only for the two known items, which tells the view to mark them as selected.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            switch (item.getItemId()) {
                case R.id.navigation_listado:

                    findViewById(R.id.registro).setVisibility(View.GONE);
                    findViewById(R.id.listado).setVisibility(View.VISIBLE);
                    return true;
                case R.id.navigation_registro:
                    findViewById(R.id.listado).setVisibility(View.GONE);
                    findViewById(R.id.registro).setVisibility(View.VISIBLE);
                    return true;
            }
            return false;
        }
    };

    /**
     * Runs on an AsyncTask worker thread and sets the StrictMode policy for that thread. It fills
     * listadoRegistros with the ids of entries for _FECHAL and returns "exito", or the exception
     * message, which callers test with contains("exito").
     */
    public String obtenerListadoRegistros() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(policy);
        String resultado = "";
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection con = DriverManager.getConnection(cn);
            PreparedStatement pst = con.prepareStatement("{ call SP_Listado_Clientes_Fecha(?) }");
            // java.sql.Date.valueOf parses the unpadded _FECHAL; an IllegalArgumentException from
            // a bad string lands in the last catch and becomes the result text.
            pst.setDate(1, java.sql.Date.valueOf(_FECHAL));
            ResultSet rs = pst.executeQuery();
            // The rows go into a new list, so the adapter still shown keeps its own list until
            // onPostExecute hands it the new one on the UI thread.
            listadoRegistros = new ArrayList<>();
            while (rs.next()) {
                ModeloComboBox item = new ModeloComboBox();
                // Only the first column is read; the text is left blank because the list shows
                // ids.
                item.setIdMiembro(rs.getString(1));
                item.setTextoMiembro("");
                listadoRegistros.add(item);
            }

            resultado = "exito";
            con.close();
        } catch (SQLException e) {
            resultado = e.getMessage();
            e.printStackTrace();
        } catch (ClassNotFoundException cnfex) {
            resultado = cnfex.getMessage();
            cnfex.printStackTrace();
        } catch (Exception ex) {
            resultado = ex.getMessage();
            ex.printStackTrace();
        }
        return resultado;
    }

    /**
     * Loads the client id and name pairs for the autocomplete. Rows are appended to the existing
     * list without clearing it; the only caller is MyTaskListado, which onCreate starts once.
     */
    public String obtenerListado() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(policy);
        String resultado = "";
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection con = DriverManager.getConnection(cn);
            PreparedStatement pst = con.prepareStatement("{ call SP_Listado_ClientesII }");
            ResultSet rs = pst.executeQuery();

            while (rs.next()) {
                ModeloComboBox item = new ModeloComboBox();
                item.setIdMiembro(rs.getString(1));
                item.setTextoMiembro(rs.getString(2));
                listadoClientes.add(item);
            }
            // The fresh list is copied to storage before success is reported, so a later offline
            // run can rebuild the dropdown from it.
            guardarClientesLocalesCN();
            resultado = "exito";
            con.close();
        } catch (SQLException e) {
            resultado = e.getMessage();
            e.printStackTrace();
        } catch (ClassNotFoundException cnfex) {
            resultado = cnfex.getMessage();
            cnfex.printStackTrace();
        } catch (Exception ex) {
            resultado = ex.getMessage();
            ex.printStackTrace();
        }
        return resultado;
    }
    /**
     * Top banner with a progress indicator and no set duration; the tasks remove it with
     * Alerter.hide in onPostExecute.
     */
    private void showAlertWithProgressListado(String mensaje, String detalle) {
        Alerter alerter = Alerter.create((Activity) this.ctx)
                .setTitle(mensaje)
                .setText(detalle)
                .enableProgress(true)
                .setIcon(R.drawable.listado)
                .setBackgroundColorRes(R.color.colorPrimary)
                .setProgressColorRes(R.color.fondo_panel);
        alerter.show();
    }

    /**
     * Same progress banner as the list version, with an upload icon, shown while a save runs.
     */
    private void showAlertWithProgressSave(String mensaje, String detalle) {
        Alerter alerter = Alerter.create((Activity) this.ctx)
                .setTitle(mensaje)
                .setText(detalle)
                .enableProgress(true)
                .setBackgroundColorRes(R.color.colorPrimary)
                .setProgressColorRes(R.color.fondo_panel)
                .setIcon(R.drawable.ic_subiendo);
        alerter.show();
    }
    /**
     * Success banner that hides itself after 3500 ms and can also be swiped away.
     */
    private void showAlertExito(String mensaje, String detalle) {
        Alerter alerter = Alerter.create((Activity) this.ctx)
                .setTitle(mensaje)
                .setText(detalle)
                .setDuration(3500)
                .enableSwipeToDismiss()
                .setBackgroundColorRes(R.color.colorPrimary)
                .setIcon(R.drawable.ic_save);
        alerter.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 1000 is the location request from onCreate; both answers must be granted for the
        // helper to be built.
        if (requestCode == 1000) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                location = new SimpleLocation(Clientes.this);
            }
        } else if (requestCode == 100) {
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                openBackCamera();
            } else {
                solicitarPermisosManual();
            }
        }
    }

    /**
     * Online save through SP_Actualizar_Cliente with seven parameters: client id, date, latitude,
     * longitude, a SQL NULL, the Base64 photo and the text from MODULO.getMacAddr, upper-cased and
     * trimmed. Returns "exito" or the exception message.
     */
    public String guardar() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(policy);
        String resultado = "";
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection con = DriverManager.getConnection(cn);
            PreparedStatement pst = con.prepareStatement("{ call SP_Actualizar_Cliente(?,?,?,?,?,?,?) }");
            if (hayImagen) {
                Bitmap bmp = imagenIV;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // JPEG at quality 90; Base64.DEFAULT also inserts line breaks into the encoded
                // text.
                bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                byteArray = baos.toByteArray();
                encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
            } else {
                encodedImage = "";
            }
            // A non-numeric _ID_CLIENTE throws NumberFormatException, which the final catch turns
            // into the result message.
            pst.setInt(1, Integer.parseInt(_ID_CLIENTE));
            pst.setDate(2, java.sql.Date.valueOf(_FECHA));
            pst.setString(3, _LATITUD);
            pst.setString(4, _LONGITUD);
            // The fifth parameter is always bound as SQL NULL.
            pst.setNull(5, Types.NULL);
            pst.setString(6, encodedImage);
            pst.setString(7, MODULO.getMacAddr().toUpperCase().trim());
            pst.execute();
            resultado = "exito";
            con.close();
        } catch (SQLException e) {
            resultado = e.getMessage();
            e.printStackTrace();
        } catch (ClassNotFoundException cnfex) {
            resultado = cnfex.getMessage();
            cnfex.printStackTrace();
        } catch (Exception ex) {
            resultado = ex.getMessage();
            ex.printStackTrace();
        }
        return resultado;
    }

    /**
     * Offline save. It builds the same fields as guardar (minus the NULL and device string),
     * appends them to listado and rewrites the whole list as JSON under "ListaRClientes" with a
     * synchronous commit. It always returns "exito" once it reaches the end.
     */
    public String guardarLocal() {
        if (hayImagen) {
            Bitmap bmp = imagenIV;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, baos);
            byteArray = baos.toByteArray();
            encodedImage = Base64.encodeToString(byteArray, Base64.DEFAULT);
        } else {
            encodedImage = "";
        }
        ModeloClientesRegistro item = new ModeloClientesRegistro();
        // Integer.parseInt here is not inside a try block, so a non-numeric id throws out of the
        // method.
        item.setIdCliente(Integer.parseInt(_ID_CLIENTE));
        item.setFecha(_FECHA);
        item.setLatitud(_LATITUD);
        item.setLongitud(_LONGITUD);
        item.setFoto(encodedImage);
        listado.add(item);
        Gson gson = new Gson();
        String json = gson.toJson(listado);
        SharedPreferences preferences = getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
        SharedPreferences.Editor miEditorSecundario = preferences.edit();
        miEditorSecundario.putString("ListaRClientes", json);
        miEditorSecundario.commit();
        return "exito";
    }

    /**
     * Initial load. Offline, it rebuilds the dropdown and the day's list from storage; online, it
     * queries both from the database. onPostExecute binds the results or shows an error dialog
     * that closes the activity.
     */
    class MyTaskListado extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        String resultado = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(ctx);
            pd.setMessage("Obteniendo el listado de clientes"); // Mensaje a mostrar
            pd.setIcon(R.drawable.listado);
            pd.setTitle("Por favor espere");
            pd.setCancelable(false);
            showAlertWithProgressListado("Por favor espere", "Obteniendo el listado de clientes");
        }

        @Override
        protected String doInBackground(String... strings) {
            if (MODULO.SINCONEXION) {
                // Both stored lists are read here, so listadoClientes and listado hold the saved
                // data before any offline save appends to them.
                recuperarDatosLocalesCliente();
                recuperarDatosLocales();
                // The list is cleared and refilled in place; no adapter is bound yet on this first
                // run.
                listadoRegistros.clear();
                for (ModeloComboBox item : listadoRegistrosLocales) {
                    if (item.getFecha().trim().equals(_FECHAL)) {
                        listadoRegistros.add(item);
                    }
                }
                resultado = "exito";
            } else {
                // Only the client query decides success; the result of the registros query is not
                // checked.
                resultado = obtenerListado();
                obtenerListadoRegistros();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (Alerter.isShowing()) {
                Alerter.hide();
            }
            if (resultado.contains("exito")) {
            // A threshold of 1 lets suggestions appear after the first typed character.
            txtCliente.setAdapter(new AdaptadorBuscadorAutoCompleteTextView(Clientes.this, R.layout.activity_clientes, R.id.lbl_name, listadoClientes));
            txtCliente.setThreshold(1);
            rvListado.setLayoutManager(new LinearLayoutManager(ctx));
                adaptadorCobros = new AdaptadorCobros(listadoRegistros);
                rvListado.setAdapter(adaptadorCobros);
                runLayoutAnimation(rvListado);
            } else {
                AlertDialog.Builder alerta = new AlertDialog.Builder(ctx);
                alerta.setTitle("Error!");
                alerta.setIcon(R.drawable.close);
                alerta.setMessage("Error al obtener los datos: " + resultado);
                alerta.setCancelable(false);
                alerta.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Confirming the error closes the whole screen.
                        finish();
                    }
                });
                alerta.show();
            }
        }
    }

    /**
     * Save task. doInBackground stores the entry in the mode chosen by MODULO.SINCONEXION and
     * refreshes listadoRegistros; onPostExecute records the entry locally, rebinds the list and
     * resets the form.
     */
    class MyTaskGuardar extends AsyncTask<String, String, String> {
        String resultado = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showAlertWithProgressSave("Por favor espere", "Actualizando el Cliente");
        }

        @Override
        protected String doInBackground(String... strings) {
            if (MODULO.SINCONEXION) {
                // The offline filter right below runs before onPostExecute adds the new entry to
                // listadoRegistrosLocales, which is why onPostExecute filters again when offline.
                resultado = guardarLocal();
                listadoRegistros = new ArrayList<>();
                for (ModeloComboBox item : listadoRegistrosLocales) {
                    if (item.getFecha().trim().equals(_FECHAL)) {
                        listadoRegistros.add(item);
                    }
                }
            } else {
                resultado = guardar();
                // After an online save the list is reloaded from the database; that reload's
                // result is not checked.
                obtenerListadoRegistros();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (Alerter.isShowing()) {
                Alerter.hide();
            }
            if (resultado.contains("exito")) {
                ModeloComboBox item = new ModeloComboBox();
                // The stored id is the field's visible text, not _ID_CLIENTE. It must be read here,
                // before the field is cleared further down.
                item.setIdMiembro(txtCliente.getText().toString().trim());
                item.setTextoMiembro("");
                // The entry is tagged with _FECHA, so it shows in the offline list only when it
                // equals _FECHAL: an entry saved for today appears while the list shows today, but
                // one saved for another day does not.
                item.setFecha(_FECHA);
                listadoRegistrosLocales.add(item);
                // Both online and offline saves are added to the stored list, which keeps it
                // complete for later offline runs.
                guardarRegistrosLocalesCN();
                if (MODULO.SINCONEXION) {
                    listadoRegistros.clear();
                    for (ModeloComboBox item2 : listadoRegistrosLocales) {
                        if (item2.getFecha().trim().equals(_FECHAL)) {
                            listadoRegistros.add(item2);
                        }
                    }
                }
                // A new adapter over listadoRegistros replaces the old one, which picks up either
                // the database reload or the offline refilter.
                adaptadorCobros = new AdaptadorCobros(listadoRegistros);
                rvListado.setAdapter(adaptadorCobros);
                runLayoutAnimation(rvListado);

                showAlertExito("Exito!", "Cliente Actualizado satisfactoriamente!");
                // Clearing the text fires the watcher set in onCreate, which also empties
                // _ID_CLIENTE.
                txtCliente.getText().clear();
                txtUbicacion.getText().clear();
                _LONGITUD = "";
                _LATITUD = "";
                final Calendar calendario = Calendar.getInstance();
                final int yy = calendario.get(Calendar.YEAR);
                final int mm = calendario.get(Calendar.MONTH);
                final int dd = calendario.get(Calendar.DAY_OF_MONTH);
                // The form goes back to today's date with no photo; _FECHAL and the list date are
                // left unchanged.
                txtFecha.setText(yy + "-" + (mm + 1) + "-" + dd);
                imgFoto.setImageDrawable(null);
                hayImagen = false;
            } else {
                AlertDialog.Builder alerta = new AlertDialog.Builder(ctx);
                alerta.setTitle("Error!");
                alerta.setIcon(R.drawable.close);
                alerta.setMessage("Error al guardar los datos: " + resultado);
                alerta.setCancelable(false);
                alerta.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Confirming a save error closes the screen, and the entered data is lost.
                        finish();
                    }
                });
                alerta.show();
            }
        }
    }

    /**
     * Reload for a new list date. Offline it filters listadoRegistrosLocales by _FECHAL into a new
     * list; online it runs obtenerListadoRegistros. Success binds a new adapter; failure shows a
     * dialog that closes the activity.
     */
    class MyTaskListadoRegistros extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        String resultado = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(ctx);
            pd.setMessage("Obteniendo el listado de cobros"); // Mensaje a mostrar
            pd.setIcon(R.drawable.listado);
            pd.setTitle("Por favor espere");
            pd.setCancelable(false);
            showAlertWithProgressListado("Por favor espere", "Obteniendo el listado de cobros");
        }

        @Override
        protected String doInBackground(String... strings) {
            if (MODULO.SINCONEXION) {
                listadoRegistros = new ArrayList<>();
                for (ModeloComboBox item : listadoRegistrosLocales) {
                    if (item.getFecha().trim().equals(_FECHAL)) {
                        listadoRegistros.add(item);
                    }
                }
                resultado = "exito";
            } else {
                resultado = obtenerListadoRegistros();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (Alerter.isShowing()) {
                Alerter.hide();
            }
            if (resultado.contains("exito")) {
                // A new LinearLayoutManager is set on each reload together with the new adapter.
                rvListado.setLayoutManager(new LinearLayoutManager(ctx));
                adaptadorCobros = new AdaptadorCobros(listadoRegistros);
                rvListado.setAdapter(adaptadorCobros);
                runLayoutAnimation(rvListado);
            } else {
                AlertDialog.Builder alerta = new AlertDialog.Builder(ctx);
                alerta.setTitle("Error!");
                alerta.setIcon(R.drawable.close);
                alerta.setMessage("Error al obtener los datos: " + resultado);
                alerta.setCancelable(false);
                alerta.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                alerta.show();
            }
        }
    }

    /**
     * Opens a chooser for an image-picking app; the picked image comes back in onActivityResult
     * under PICK_IMAGE.
     */
    public void openGallery() {
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.INTERNAL_CONTENT_URI);
        gallery.setType("image/");
        startActivityForResult(Intent.createChooser(gallery, "Seleccione la Aplicación"), PICK_IMAGE);
    }

    /**
     * Path of the file that openBackCamera asks the camera app to write; empty until a capture
     * starts, and read by onActivityResult for request code 1.
     */
    private String pictureImagePath = "";
    /**
     * Decides whether the background save encodes imagenIV. It is set on save click and reset when
     * the photo is cleared or a save succeeds.
     */
    Boolean hayImagen = false;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Gallery result: decode the chosen image through the content resolver, rotate it by its
        // stored orientation and show it.
        if (resultCode == RESULT_OK && requestCode == PICK_IMAGE) {
            imageUri = data.getData();
            Bitmap rotatedBitmap = null;
            try {
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(
                        getContentResolver(), imageUri);
                rotatedBitmap = rotateImageIfRequired(bitmap, this, imageUri);
                imgFoto.setImageBitmap(rotatedBitmap);

            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == 1) {
            try {
                if (resultCode == Activity.RESULT_OK) {
                    File imgFile = new File(pictureImagePath);
                    if (imgFile.exists()) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());//obtenemos el mapa de bits directamente del archivo.
                        ExifInterface ei = null;
                        try {
                            ei = new ExifInterface(imgFile.getAbsolutePath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // The EXIF orientation tag is mapped to a rotation; any value other than
                        // the three rotate cases leaves the matrix at identity, so the bitmap is
                        // copied unrotated.
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                        Matrix matrix = new Matrix();
                        switch (orientation) {

                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix.setRotate(90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix.setRotate(180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                matrix.setRotate(270);
                                break;

                            default:
                                break;
                        }
                        // With the filter flag true, the rotated copy is smoothed; its size
                        // follows the rotation, so 90 or 270 degrees swap width and height.
                        Bitmap rotatedBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);

                        imgFoto.setImageBitmap(rotatedBitmap);

                    }
                } else {
                    // Even when the camera does not report RESULT_OK, a file already present at
                    // the path is still loaded and shown the same way.
                    if (!pictureImagePath.equals("")) {
                        File imgFile = new File(pictureImagePath);
                        if (imgFile.exists()) {
                            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());//obtenemos el mapa de bits directamente del archivo.
                            ExifInterface ei = null;
                            try {
                                ei = new ExifInterface(imgFile.getAbsolutePath());
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                            Matrix matrix = new Matrix();
                            switch (orientation) {

                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    matrix.setRotate(90);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    matrix.setRotate(180);
                                    break;
                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    matrix.setRotate(270);
                                    break;

                                default:
                                    break;
                            }
                            Bitmap rotatedBitmap = Bitmap.createBitmap(myBitmap, 0, 0, myBitmap.getWidth(), myBitmap.getHeight(), matrix, true);
                            imgFoto.setImageBitmap(rotatedBitmap);
                        }
                    }
                }
            } catch (Exception ex) {

            }
        }
    }

    /**
     * Starts the camera app writing a JPEG named from the current time with the pattern
     * yyyyMMdd_HHmmss into the public Pictures folder, and records that path for onActivityResult.
     */
    private void openBackCamera() {
        SimpleDateFormat timeStampFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        String fileName = timeStampFormat.format(new java.util.Date()) + ".jpg";
        pictureImagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/" + fileName;
        File file = new File(pictureImagePath);
        Uri outputFileUri = Uri.fromFile(file);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= 24) {
            outputFileUri = FileProvider.getUriForFile(
                    this,
                    getApplicationContext()
                            .getPackageName() + ".provider", file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);

        } else {

            intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
        }
        // Request code 1 routes the result to the camera branch of onActivityResult.
        startActivityForResult(intent, 1);
    }

    /**
     * Returns the image turned by its recorded orientation. For content URIs the MediaStore
     * ORIENTATION column gives the angle in degrees directly; for other schemes the EXIF tag of
     * the file path is mapped to 90, 180 or 270, and any other tag leaves the image unrotated.
     */
    public static Bitmap rotateImageIfRequired(Bitmap img, Context context, Uri selectedImage) throws IOException {

        // Detect rotation
        int rotation = 0;
        if (selectedImage.getScheme().equals("content")) {
            String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
            Cursor cursor = context.getContentResolver().query(selectedImage, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                rotation = cursor.getInt(0);
                cursor.close();
                return rotateImage(img, rotation);
            }
            // No row, or no cursor, means the image is returned unrotated.
            if (cursor != null) cursor.close();
            return img;

        } else {
            ExifInterface ei = new ExifInterface(selectedImage.getPath());
            int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90;
                    return rotateImage(img, rotation);
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180;
                    return rotateImage(img, rotation);
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270;
                    return rotateImage(img, rotation);
            }
            return img;
        }
    }

    /**
     * Rotates about the origin and lets createBitmap fit the result to the rotated bounds, so a
     * 400x300 image turned 90 degrees comes back as 300x400.
     */
    private static Bitmap rotateImage(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }

    /**
     * Returns true only when the camera can be opened at once. Before API 23 permissions are
     * granted at install; otherwise both CAMERA and WRITE_EXTERNAL_STORAGE must be held. If not,
     * it shows an explanation or requests them with code 100 and returns false.
     */
    private boolean validaPermisos() {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if ((checkSelfPermission(CAMERA) == PackageManager.PERMISSION_GRANTED) && (checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
            return true;
        }

        if ((shouldShowRequestPermissionRationale(CAMERA)) || (shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE))) {
            cargarDialogoRecomendacion();
        } else {
            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE, CAMERA}, 100);
        }

        return false;
    }


    /**
     * Shown when the system says a rationale is due; Aceptar repeats the code 100 request, whose
     * answer arrives in onRequestPermissionsResult.
     */
    private void cargarDialogoRecomendacion() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setTitle("Permisos Desactivados");
        dialog.setMessage("Debe aceptar los permisos para el correcto funcionamiento de la App");

        dialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            // requestPermissions on Activity needs API 23, which holds here because validaPermisos
            // returns before this point on older versions.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE, CAMERA}, 100);
            }
        });
        dialog.show();
    }

    /**
     * Offered after a denied camera request: "si" opens this app's details page in system
     * settings, "no" shows a toast; neither choice opens the camera afterwards.
     */
    private void solicitarPermisosManual() {
        final CharSequence[] opciones = {"si", "no"};
        final AlertDialog.Builder alertOpciones = new AlertDialog.Builder(ctx);
        alertOpciones.setTitle("¿Desea configurar los permisos de forma manual?");
        alertOpciones.setItems(opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (opciones[i].equals("si")) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                } else {
                    Toast.makeText(getApplicationContext(), "Los permisos no fueron aceptados", Toast.LENGTH_SHORT).show();
                    dialogInterface.dismiss();
                }
            }
        });
        alertOpciones.show();
    }

    //Redimensionar la imagen
    public Bitmap redimensionarImagen(Bitmap mBitmap, float newWidth, float newHeight) {
//Redimensionamos
        int width = mBitmap.getWidth();
        // Width and height are scaled by separate factors, so the aspect ratio is not kept:
        // 400x300 to 200x200 gives factors 0.5 and about 0.667.
        int height = mBitmap.getHeight();
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;
// Si la imagen es más pequeña no la estiramos
        if (width > newWidth || height > newHeight) {
            Matrix matrix = new Matrix();
            matrix.postScale(scaleWidth, scaleHeight);
            // The filter flag is false, so pixels are sampled without smoothing.
            return Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix, false);
        } else {
            return mBitmap;
        }
    }

    /**
     * Writes the whole client list as JSON under "ListaClientes" with a synchronous commit; it
     * runs on the background thread inside obtenerListado.
     */
    private void guardarClientesLocalesCN() {
        Gson gson = new Gson();
        String json = gson.toJson(listadoClientes);
        SharedPreferences preferences = getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
        SharedPreferences.Editor miEditorSecundario = preferences.edit();
        miEditorSecundario.putString("ListaClientes", json);
        miEditorSecundario.commit();
    }

    /**
     * Replaces listadoClientes only when stored text exists; with nothing stored, the current list
     * (empty at start) stays as it is.
     */
    private void recuperarDatosLocalesCliente() {
        SharedPreferences preferences = getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = preferences.getString("ListaClientes", "");
        if (!json.trim().equals("")) {
            listadoClientes = gson.fromJson(json, new TypeToken<ArrayList<ModeloComboBox>>() {
            }.getType());
        }
    }

    /**
     * Same rule for the offline entries under "ListaRClientes": listado is replaced only when
     * something is stored.
     */
    private void recuperarDatosLocales() {
        SharedPreferences preferences = getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = preferences.getString("ListaRClientes", "");
        if (!json.trim().equals("")) {
            listado = gson.fromJson(json, new TypeToken<ArrayList<ModeloClientesRegistro>>() {
            }.getType());
        }
    }

    /**
     * Stores every saved entry under "ListaRegistrosClientes"; it is called on the UI thread from
     * MyTaskGuardar.onPostExecute after each successful save.
     */
    private void guardarRegistrosLocalesCN() {
        Gson gson = new Gson();
        String json = gson.toJson(listadoRegistrosLocales);
        SharedPreferences preferences = getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
        SharedPreferences.Editor miEditorSecundario = preferences.edit();
        miEditorSecundario.putString("ListaRegistrosClientes", json);
        miEditorSecundario.commit();
    }

    /**
     * Called from onCreate before any task, so listadoRegistrosLocales holds the stored entries
     * before it is filtered or appended to.
     */
    private void recuperarDatosLocalesClientesR() {
        SharedPreferences preferences = getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = preferences.getString("ListaRegistrosClientes", "");
        if (!json.trim().equals("")) {
            listadoRegistrosLocales = gson.fromJson(json, new TypeToken<ArrayList<ModeloComboBox>>() {
            }.getType());
        }
    }

}
