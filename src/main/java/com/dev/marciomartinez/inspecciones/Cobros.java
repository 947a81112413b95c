/*
 * Runs a screen for recording payments (cobros) against clients and for listing those taken on a
 * chosen day. It works either through stored procedures reached with the jTDS JDBC driver or, when
 * MODULO.SINCONEXION is set, from lists kept as JSON in the "ListasLocales" SharedPreferences.
 * onCreate picks the connection URL, fills both date fields with today and starts MyTaskListado,
 * which loads the client suggestions and the day's records. The list date picker reruns the
 * listing through MyTaskListadoRegistros, and the save button copies the form into the underscore
 * fields before MyTaskGuardar writes them. The background methods return "exito" or an exception
 * message, and each task's onPostExecute either rebuilds the RecyclerView adapter or shows an
 * error dialog that closes the activity.
 */
package com.dev.marciomartinez.inspecciones;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AdapterView;
import android.widget.DatePicker;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tapadoo.alerter.Alerter;

import im.delight.android.location.SimpleLocation;

import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.SimpleTextChangedWatcher;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

public class Cobros extends AppCompatActivity {
    /**
     * JDBC URL chosen in onCreate. When neither DETECTOR flag is set it stays empty, every connect
     * attempt fails, and the tasks show that failure's message.
     */
    String cn = "";
    /**
     * The activity itself, used as the context for dialogs and cast to Activity for Alerter.
     */
    Context ctx = this;
    AdaptadorCobros adaptadorCobros;
    /**
     * Client id and name pairs behind the txtCliente suggestions. Online they are appended from
     * SP_Listado_Clientes; offline they are replaced from the "ListaClientes" preference.
     */
    List<ModeloComboBox> listadoClientes = new ArrayList<>();
    /**
     * Rows shown in rvListado for the date in _FECHAL. Each task refills or replaces this list
     * before building a new adapter over it.
     */
    List<ModeloComboBox> listadoRegistros = new ArrayList<>();
    /**
     * Display entries (client text, amount label, date) persisted under "ListaCobros". They are
     * loaded in onCreate, grow after each successful save in either mode, and are filtered by date
     * to fill the list when offline.
     */
    List<ModeloComboBox> listadoRegistrosLocales = new ArrayList<>();
    /**
     * Full payment records kept offline under "ListaRCobros" by guardarLocal.
     */
    List<ModeloCobrosRegistro> listado = new ArrayList<>();
    /**
     * Stays null until both location permissions are granted or until the save button creates it.
     */
    private SimpleLocation location;

    @BindView(R.id.txtCliente)
    ExtendedEditText txtCliente;

    @BindView(R.id.txtFecha)
    ExtendedEditText txtFecha;

    @BindView(R.id.txtMonto)
    ExtendedEditText txtMonto;

    @BindView(R.id.txtObservacion)
    ExtendedEditText txtObservacion;

    @BindView(R.id.txtFechaL)
    ExtendedEditText txtFechaL;

    @BindView(R.id.tfbCliente)
    TextFieldBoxes tfbCliente;

    @BindView(R.id.tfbFecha)
    TextFieldBoxes tfbFecha;

    @BindView(R.id.tfbMonto)
    TextFieldBoxes tfbMonto;

    @BindView(R.id.tfbFechaL)
    TextFieldBoxes tfbFechaL;

    @BindView(R.id.rvListado)
    RecyclerView rvListado;

    /**
     * Form values copied on save and read by the worker methods. _FECHA and _FECHAL hold dates as
     * year-month-day without zero padding, and _FECHAL selects which day the list shows.
     */
    String _ID_CLIENTE = "", _FECHA = "", _MONTO = "", _OBSERVACION = "", _LATITUD = "", _LONGITUD = "",_FECHAL="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cobros);
        ButterKnife.bind(this);

        // DISPONIBLE1 is checked first, so the cloud URL wins when both flags are set.
        if (DETECTOR.DISPONIBLE1) {
            cn = ActividadPrincipal.conPrincipalNube;
        } else if (DETECTOR.DISPONIBLE2) {
            cn = ActividadPrincipal.conPrincipalLocal;
        }
        // The location object is made now only when both permissions are already granted;
        // otherwise the request with code 1000 is answered in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            location = new SimpleLocation(this);
        } else {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1000);
        }
        MODULO.ocultarTecladoForzado(this);
        // Loads the "ListaCobros" entries before any task filters them by date.
        recuperarDatosLocalesCobros();

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);

        // With no key listener the field ignores typing, so the date changes only through the
        // picker.
        txtFecha.setKeyListener(null);
        Calendar _calendario = Calendar.getInstance();
        int anio = _calendario.get(Calendar.YEAR);
        int mes = _calendario.get(Calendar.MONTH);
        int dia = _calendario.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, hence the +1: 5 March 2024 gives month 2 and the text
        // "2024-3-5". Offline filtering compares these strings exactly, so every date here must
        // use this same unpadded form.
        txtFecha.setText(anio + "-" + (mes + 1) + "-" + dia);

        tfbFecha.getEndIconImageButton().setOnClickListener(v -> {
            Calendar calendario = Calendar.getInstance();
            int year = calendario.get(Calendar.YEAR);
            int month = calendario.get(Calendar.MONTH);
            int day = calendario.get(Calendar.DAY_OF_MONTH);
            // The picker opens on today, not on the date already in the field.
            DatePickerDialog datePickerDialog = new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                    txtFecha.setText(selectedYear + "-" + (selectedMonth + 1) + "-" + selectedDay);
                }
            }, year, month, day);
            datePickerDialog.show();
        });

        txtFechaL.setKeyListener(null);
        txtFechaL.setText(anio + "-" + (mes + 1) + "-" + dia);
        // _FECHAL must hold today before MyTaskListado runs below, since both the cobros query and
        // the offline filter read it.
        _FECHAL = anio + "-" + (mes + 1) + "-" + dia;
        tfbFechaL.getEndIconImageButton().setOnClickListener(v -> {
            Calendar calendario = Calendar.getInstance();
            int year = calendario.get(Calendar.YEAR);
            int month = calendario.get(Calendar.MONTH);
            int day = calendario.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog datePickerDialog = new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker datePicker, int selectedYear, int selectedMonth, int selectedDay) {
                    txtFechaL.setText(selectedYear + "-" + (selectedMonth + 1) + "-" + selectedDay);
                    _FECHAL = selectedYear + "-" + (selectedMonth + 1) + "-" + selectedDay;
                    // Reloads the list for the newly chosen day; only this picker changes _FECHAL.
                    new MyTaskListadoRegistros().execute();
                }
            }, year, month, day);
            datePickerDialog.show();
        });

        // Starts the initial load of the clients and of today's records.
        new MyTaskListado().execute();

        // The icon opens the suggestion list on demand. Typing opens it after one character,
        // through the threshold set in MyTaskListado.
        tfbCliente.getIconImageButton().setOnClickListener(view -> txtCliente.showDropDown());
        txtCliente.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // _ID_CLIENTE is set only by picking a suggestion. The watcher below clears it when
                // the text is emptied, so saving requires a choice from the dropdown.
                if (!txtCliente.getText().toString().trim().equals("")) {
                    ModeloComboBox item = (ModeloComboBox) parent.getItemAtPosition(position);
                    _ID_CLIENTE = item.getIdMiembro();
                }
            }
        });

        tfbCliente.setSimpleTextChangeWatcher(new SimpleTextChangedWatcher() {
            @Override
            public void onTextChanged(String theNewText, boolean isError) {
                if (theNewText.trim().equals("")) {
                    _ID_CLIENTE = "";
                }
            }
        });

        findViewById(R.id.btnGuardarCobro).setOnClickListener(view -> {
            // Checks run in order: a chosen client, then a non-empty amount, then an amount above
            // zero. Only the first failing check is flagged, so "0" with no client marks only the
            // client box.
            if (!_ID_CLIENTE.trim().equals("")) {
                if (!txtMonto.getText().toString().trim().equals("")) {
                    if (Double.parseDouble(txtMonto.getText().toString().trim()) > 0) {
                        _FECHA = txtFecha.getText().toString().trim();
                        _MONTO = txtMonto.getText().toString().trim();
                        _OBSERVACION = txtObservacion.getText().toString().trim();
                        // Coordinates are read right away as strings; opening the settings screen
                        // does not wait for the user. The object onResume started is kept, so
                        // onPause still ends its updates.
                        if (location == null) {
                            location = new SimpleLocation(this);
                        }
                        if (!location.hasLocationEnabled()) {
                            SimpleLocation.openSettings(this);
                        }
                        _LATITUD = String.valueOf(location.getLatitude());
                        _LONGITUD = String.valueOf(location.getLongitude());
                        new MyTaskGuardar().execute();
                    } else {
                        tfbMonto.setError("El monto debe ser mayor que 0", true);
                    }
                } else {
                    tfbMonto.setError("Ingrese el monto", true);
                }
            } else {
                tfbCliente.setError("Seleccione el cliente", true);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // location is still null while the permission request is pending
        if (location != null) {
            location.beginUpdates();
        }
    }

    @Override
    protected void onPause() {
        // stop location updates
        if (location != null) {
            location.endUpdates();
        }
        super.onPause();
    }

    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener
            = new BottomNavigationView.OnNavigationItemSelectedListener() {

        @Override
        public boolean onNavigationItemSelected(@NonNull MenuItem item) {
            // Switches between the entry panel and the list panel by visibility alone; both stay
            // in the layout, so the form keeps its contents. Returning true marks the tapped item
            // selected, and any other id returns false and leaves the selection unchanged.
            switch (item.getItemId()) {
                case R.id.navigation_registro:
                    findViewById(R.id.listado).setVisibility(View.GONE);
                    findViewById(R.id.registro).setVisibility(View.VISIBLE);
                    return true;
                case R.id.navigation_listado:
                    findViewById(R.id.registro).setVisibility(View.GONE);
                    findViewById(R.id.listado).setVisibility(View.VISIBLE);
                    return true;
            }
            return false;
        }
    };

    /**
     * Runs on a worker thread from MyTaskListado. It reads the client id and name pairs from
     * SP_Listado_Clientes into listadoClientes and saves a copy for offline use. It returns
     * "exito" or the exception's message.
     */
    public String obtenerListado() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(policy);
        String result;
        try {
            // Loading the jTDS class registers it with DriverManager, which then resolves the URL
            // in cn.
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection conVen = DriverManager.getConnection(cn);
            String query = "{ call SP_Listado_Clientes }";
            PreparedStatement prepStmt = conVen.prepareStatement(query);
            ResultSet rs = prepStmt.executeQuery();
            // Rows are appended to the existing list rather than replacing it, so a second call
            // would add the clients again.
            while (rs.next()) {
                ModeloComboBox _miembro = new ModeloComboBox();
                _miembro.setIdMiembro(rs.getString(1));
                _miembro.setTextoMiembro(rs.getString(2));
                listadoClientes.add(_miembro);
            }
            // The list is stored only after all rows are read, so offline mode later sees the full
            // list from the last successful load.
            guardarClientesLocalesCN();
            result = "exito";
            conVen.close();
        } catch (SQLException se) {
            se.printStackTrace();
            result = se.getMessage();
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
            result = e1.getMessage();
        } catch (Exception e2) {
            e2.printStackTrace();
            result = e2.getMessage();
        }
        return result;
    }

    /**
     * Fetches the id and text pairs of the payments for the day in _FECHAL. MyTaskListado and
     * MyTaskGuardar ignore its result, so a failed fetch there leaves listadoRegistros as it was.
     * MyTaskListadoRegistros uses the result as its status.
     */
    public String obtenerListadoCobros() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(policy);
        String result;
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection conVen = DriverManager.getConnection(cn);
            String query = "{ call SP_Listado_Cobros(?) }";
            PreparedStatement prepStmt = conVen.prepareStatement(query);
            // Date.valueOf parses the picker's year-month-day text; a parse failure is caught
            // below and its message becomes the result.
            prepStmt.setDate(1, Date.valueOf(_FECHAL));
            ResultSet rs = prepStmt.executeQuery();
            // Replaced only after the query has run, so on a failure before this point the previous
            // rows remain. The new list reaches the adapter in onPostExecute, on the UI thread.
            listadoRegistros = new ArrayList<>();
            while (rs.next()) {
                ModeloComboBox _miembro = new ModeloComboBox();
                _miembro.setIdMiembro(rs.getString(1));
                _miembro.setTextoMiembro(rs.getString(2));
                listadoRegistros.add(_miembro);
            }
            result = "exito";
            conVen.close();
        } catch (SQLException se) {
            se.printStackTrace();
            result = se.getMessage();
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
            result = e1.getMessage();
        } catch (Exception e2) {
            e2.printStackTrace();
            result = e2.getMessage();
        }
        return result;
    }

    /**
     * Inserts one payment from the underscore fields through SP_Insert_Cobro in online mode. It
     * returns "exito" or the exception message, which MyTaskGuardar shows in its error dialog.
     */
    public String guardar() {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(policy);
        String result;
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            // Establish the connection to the DB.
            Connection conVen = DriverManager.getConnection(cn);
            // Create the prepared statement and use it to
            // run the query.
            String query = "{ call SP_Insert_Cobro(?,?,?,?,?,?,?) }";
            PreparedStatement prepStmt = conVen.prepareStatement(query);
            // Argument order must match SP_Insert_Cobro: client id, date, amount, observation,
            // latitude, longitude, then MODULO.getMacAddr() in upper case. _ID_CLIENTE comes from
            // column 1 of SP_Listado_Clientes and must parse as an int.
            prepStmt.setInt(1, Integer.parseInt(_ID_CLIENTE));
            prepStmt.setDate(2, Date.valueOf(_FECHA));
            prepStmt.setDouble(3, Double.parseDouble(_MONTO));
            prepStmt.setString(4, _OBSERVACION);
            prepStmt.setString(5, _LATITUD);
            prepStmt.setString(6, _LONGITUD);
            prepStmt.setString(7, MODULO.getMacAddr().toUpperCase().trim());
            prepStmt.execute();
            result = "exito";
            conVen.close();
        } catch (SQLException se) {
            se.printStackTrace();
            result = se.getMessage();
        } catch (ClassNotFoundException e1) {
            e1.printStackTrace();
            result = e1.getMessage();
        } catch (Exception e2) {
            e2.printStackTrace();
            result = e2.getMessage();
        }
        return result;
    }

    /**
     * Replays the list's entry animation. It sets the layout animation, forces a rebind with
     * notifyDataSetChanged, and schedules the animation for the next layout pass. The RecyclerView
     * must already have an adapter, and every caller sets one just before calling.
     */
    private void runLayoutAnimation(final RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.ly_animacion3);
        recyclerView.setLayoutAnimation(controller);
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    /**
     * Saves the form in the background, then refreshes the day's list and resets the form.
     * Offline, guardarLocal stores the full record and the list is filtered from the local
     * entries; online, guardar runs the insert and obtenerListadoCobros rereads the day.
     */
    class MyTaskGuardar extends AsyncTask<String, String, String> {
        String status = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The progress alert stays up until onPostExecute hides it.
            showAlertWithProgressSave("Por favor espere", "Guardando el cobro");
        }

        @Override
        protected String doInBackground(String... strings) {
            // MODULO.SINCONEXION chooses the path here, read on the worker thread.
            if (MODULO.SINCONEXION) {
                status = guardarLocal();
                listadoRegistros = new ArrayList<>();
                // This filter runs before onPostExecute adds the new entry, so it lacks the
                // payment just saved; onPostExecute filters again afterwards.
                for (ModeloComboBox modeloCobro : listadoRegistrosLocales) {
                    if (modeloCobro.getFecha().trim().equals(_FECHAL)) {
                        listadoRegistros.add(modeloCobro);
                    }
                }
            } else {
                status = guardar();
                obtenerListadoCobros();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (Alerter.isShowing()) {
                Alerter.hide();
            }
            // On success in either mode, a display entry is added to listadoRegistrosLocales and
            // persisted under "ListaCobros", so the payment can appear in the offline list later.
            if (status.contains("exito")) {
                ModeloComboBox modeloCobro = new ModeloComboBox();
                // Holds the visible client text, not _ID_CLIENTE. The label is "L. " plus the
                // typed amount, e.g. "L. 150".
                modeloCobro.setIdMiembro(txtCliente.getText().toString().trim());
                modeloCobro.setTextoMiembro("L. " + _MONTO);
                modeloCobro.setFecha(_FECHA);
                listadoRegistrosLocales.add(modeloCobro);
                guardarCobrosLocalesCN();
                // Offline, the list is rebuilt here so that it includes the entry just added, but
                // only when the saved date equals the list date _FECHAL.
                if (MODULO.SINCONEXION) {
                    listadoRegistros.clear();
                    for (ModeloComboBox modeloCobro2 : listadoRegistrosLocales) {
                        if (modeloCobro2.getFecha().trim().equals(_FECHAL)) {
                            listadoRegistros.add(modeloCobro2);
                        }
                    }
                }
                showAlertExito("Exito!", "Cobro almacenado satisfactoriamente!");
                // Clearing txtCliente fires the watcher, which empties _ID_CLIENTE, so the next
                // save needs a fresh choice from the dropdown.
                txtCliente.getText().clear();
                txtMonto.getText().clear();
                Calendar _calendario = Calendar.getInstance();
                int anio = _calendario.get(Calendar.YEAR);
                int mes = _calendario.get(Calendar.MONTH);
                int dia = _calendario.get(Calendar.DAY_OF_MONTH);
                // The entry date returns to today, while _FECHAL and the list date field keep
                // their value.
                txtFecha.setText(anio + "-" + (mes + 1) + "-" + dia);
                txtObservacion.getText().clear();
                rvListado.setLayoutManager(new LinearLayoutManager(ctx));
                adaptadorCobros = new AdaptadorCobros(listadoRegistros);
                rvListado.setAdapter(adaptadorCobros);
                runLayoutAnimation(rvListado);
            } else {
                // Any failure shows a non-cancelable dialog whose OK button closes the activity.
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle("Error!");
                builder.setIcon(R.drawable.close);
                builder.setMessage("Error al guardar los datos: " + status);
                builder.setCancelable(false);
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Reloads only the list for the date in _FECHAL, and runs after the list date picker changes
     * it.
     */
    class MyTaskListadoRegistros extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        String status = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(ctx);
            pd.setMessage("Obteniendo el listado de cobros");
            pd.setIcon(R.drawable.listado);
            pd.setTitle("Por favor espere");
            pd.setCancelable(false);
            showAlertWithProgressListado("Por favor espere", "Obteniendo el listado de registros");
        }

        @Override
        protected String doInBackground(String... strings) {
            // Offline, the list is filtered from the stored entries and the status is always
            // "exito".
            if (MODULO.SINCONEXION) {
                listadoRegistros = new ArrayList<>();
                for (ModeloComboBox modeloCobro : listadoRegistrosLocales) {
                    if (modeloCobro.getFecha().trim().equals(_FECHAL)) {
                        listadoRegistros.add(modeloCobro);
                    }
                }
                status = "exito";
            } else {
                status = obtenerListadoCobros();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (Alerter.isShowing()) {
                Alerter.hide();
            }
            if (status.contains("exito")) {
                rvListado.setLayoutManager(new LinearLayoutManager(ctx));
                adaptadorCobros = new AdaptadorCobros(listadoRegistros);
                rvListado.setAdapter(adaptadorCobros);
                runLayoutAnimation(rvListado);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle("Error!");
                builder.setIcon(R.drawable.close);
                builder.setMessage("Error al obtener los datos: " + status);
                builder.setCancelable(false);
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Initial load started from onCreate: it fills the client suggestions and the list for today.
     */
    class MyTaskListado extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        String status = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(ctx);
            pd.setMessage("Obteniendo el listado de clientes y cobros");
            pd.setIcon(R.drawable.listado);
            pd.setTitle("Por favor espere");
            pd.setCancelable(false);
            showAlertWithProgressListado("Por favor espere", "Obteniendo el listado de clientes y cobros");
        }

        @Override
        protected String doInBackground(String... strings) {
            if (MODULO.SINCONEXION) {
                // Offline, the clients and the full records come from preferences. Loading
                // "ListaRCobros" here means later offline saves append to what is stored instead
                // of replacing it.
                recuperarDatosLocalesCliente();
                recuperarDatosLocales();
                // clear() empties the current list object in place instead of creating a new one.
                listadoRegistros.clear();
                for (ModeloComboBox modeloCobro : listadoRegistrosLocales) {
                    if (modeloCobro.getFecha().trim().equals(_FECHAL)) {
                        listadoRegistros.add(modeloCobro);
                    }
                }
                status = "exito";
            } else {
                // Only the client query sets status, so a failure in the following cobros query is
                // not reported.
                status = obtenerListado();
                obtenerListadoCobros();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (Alerter.isShowing()) {
                Alerter.hide();
            }
            if (status.contains("exito")) {
                // Suggestions are attached only after a successful load, and a threshold of 1
                // shows them after one typed character.
                txtCliente.setAdapter(new AdaptadorBuscadorAutoCompleteTextView(Cobros.this, R.layout.activity_clientes, R.id.lbl_name, listadoClientes));
                txtCliente.setThreshold(1);
                rvListado.setLayoutManager(new LinearLayoutManager(ctx));
                adaptadorCobros = new AdaptadorCobros(listadoRegistros);
                rvListado.setAdapter(adaptadorCobros);
                runLayoutAnimation(rvListado);
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                builder.setTitle("Error!");
                builder.setIcon(R.drawable.close);
                builder.setMessage("Error al obtener los datos: " + status);
                builder.setCancelable(false);
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                builder.show();
            }
        }
    }

    /**
     * Progress alert shown while a listing task runs; the task's onPostExecute hides it.
     */
    private void showAlertWithProgressListado(String pTitle, String pText) {
        Alerter.create((Activity) ctx)
                .setTitle(pTitle)
                .setText(pText)
                .enableProgress(true)
                .setIcon(R.drawable.listado)
                .setBackgroundColorRes(R.color.colorPrimary)
                .setProgressColorRes(R.color.fondo_panel)
                .show();
    }

    /**
     * Progress alert shown while MyTaskGuardar saves; its onPostExecute hides it.
     */
    private void showAlertWithProgressSave(String pTitle, String pText) {
        Alerter.create((Activity) ctx)
                .setTitle(pTitle)
                .setText(pText)
                .enableProgress(true)
                .setBackgroundColorRes(R.color.colorPrimary)
                .setProgressColorRes(R.color.fondo_panel)
                .setIcon(R.drawable.ic_subiendo)
                .show();
    }

    /**
     * Success notice shown for 3500 ms, which the user can also swipe away.
     */
    private void showAlertExito(String pTitle, String pText) {
        Alerter.create((Activity) ctx)
                .setTitle(pTitle)
                .setText(pText)
                .setDuration(3500)
                .enableSwipeToDismiss()
                .setBackgroundColorRes(R.color.colorPrimary)
                .setIcon(R.drawable.ic_save)
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1000: {
                // Both entries are checked because onCreate asks for fine and coarse location in
                // that order. If either is denied, location stays null and the save button creates
                // it later.
                if ((grantResults.length > 1) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) && (grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                    // both location permissions granted, start the location provider
                    location = new SimpleLocation(this);
                }
                return;
            }
        }
    }

    /**
     * Stores the whole client list as JSON under "ListaClientes". commit writes synchronously,
     * here on the worker thread that called obtenerListado.
     */
    private void guardarClientesLocalesCN() {
        Gson gson = new Gson();
        String json = gson.toJson(listadoClientes);
        SharedPreferences prefs = getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ListaClientes", json);
        editor.commit();
    }

    /**
     * Called from onPostExecute on the UI thread, and rewrites the whole list each time.
     */
    private void guardarCobrosLocalesCN() {
        Gson gson = new Gson();
        String json = gson.toJson(listadoRegistrosLocales);
        SharedPreferences prefs = getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ListaCobros", json);
        editor.commit();
    }

    /**
     * An absent or blank entry leaves the list as initialized; otherwise the stored JSON replaces
     * the list object.
     */
    private void recuperarDatosLocalesCobros() {
        SharedPreferences prefs = getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString("ListaCobros", "");
        if (!json.trim().equals("")) {
            listadoRegistrosLocales = gson.fromJson(json, new TypeToken<ArrayList<ModeloComboBox>>() {
            }.getType());
        }
    }

    /**
     * Same pattern for "ListaClientes": a blank entry leaves listadoClientes as it was, otherwise
     * it is replaced.
     */
    private void recuperarDatosLocalesCliente() {
        SharedPreferences prefs = getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString("ListaClientes", "");
        if (!json.trim().equals("")) {
            listadoClientes = gson.fromJson(json, new TypeToken<ArrayList<ModeloComboBox>>() {
            }.getType());
        }
    }

    /**
     * Same pattern for "ListaRCobros", restoring the full records into listado.
     */
    private void recuperarDatosLocales() {
        SharedPreferences prefs = getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        String json = prefs.getString("ListaRCobros", "");
        if (!json.trim().equals("")) {
            listado = gson.fromJson(json, new TypeToken<ArrayList<ModeloCobrosRegistro>>() {
            }.getType());
        }
    }

    /**
     * Builds one full record from the form fields, appends it to listado and rewrites
     * "ListaRCobros" with the whole list. Earlier stored records survive only if
     * recuperarDatosLocales has loaded them first. _ID_CLIENTE is parsed as an int, as in guardar.
     */
    public String guardarLocal() {
        ModeloCobrosRegistro modeloCobro = new ModeloCobrosRegistro();
        modeloCobro.setIdCliente(Integer.parseInt(_ID_CLIENTE));
        modeloCobro.setFecha(_FECHA);
        modeloCobro.setMonto(Double.parseDouble(_MONTO));
        modeloCobro.setLatitud(_LATITUD);
        modeloCobro.setLongitud(_LONGITUD);
        modeloCobro.setObservacion(_OBSERVACION);
        listado.add(modeloCobro);
        Gson gson = new Gson();
        String json = gson.toJson(listado);
        SharedPreferences prefs = getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("ListaRCobros", json);
        editor.commit();
        return "exito";
    }
}
