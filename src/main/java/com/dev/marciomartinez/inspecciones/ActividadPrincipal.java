/*
 * Main screen of an inspections app. At startup it builds JDBC connection strings for a cloud
 * server and a local SQL Server from saved preferences and probes both on a background thread. If
 * neither answers, it either tells the user to check the connection and exits, or opens a dialog
 * where both servers can be entered, tested and saved. When a server does answer, it asks for the
 * phone-state permission and then calls a stored procedure to check whether the device's MAC
 * address is authorized. Buttons open other screens, download catalog lists into SharedPreferences
 * as JSON, and upload locally stored inspections with their photos through stored procedures. Role
 * flags in MODULO decide which buttons and drawer items are visible, and the public static
 * connection strings and DETECTOR flags hold the connection outcome.
 */
package com.dev.marciomartinez.inspecciones;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tapadoo.alerter.Alerter;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

/**
 * Registers itself as the drawer's item listener in onCreate, so drawer taps arrive at
 * onNavigationItemSelected.
 */
public class ActividadPrincipal extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Filled by obtenerListadoSucursales from the cloud server and written by
     * guardarRegistrosLocales as JSON under the ListaSucursales key of the ListasLocales
     * preferences.
     */
    List<ModeloComboBox> listadoSucursales = new ArrayList<>();
    /**
     * Departments, cleared and refilled by the third query in obtenerListadoSucursales. Each item
     * also carries its branch and sede ids, and the list is saved under ListaDeptos.
     */
    List<ModeloComboBox> listadoDeptos = new ArrayList<>();
    /**
     * Categories from the second query in obtenerListadoSucursales, saved under ListaCategorias
     * once the whole download succeeds.
     */
    List<ModeloComboBox> listadoCategorias = new ArrayList<>();

    /**
     * Inspections waiting to be uploaded, loaded from ListaRegistrosInspecciones by
     * recuperarDatosLocales. MyTaskSincronizar uploads them in order and resetear empties them
     * once every upload has succeeded.
     */
    List<ModeloInspeccion> listadoInspecciones = new ArrayList<>();

    /**
     * Connection strings used by every query in this class; the data methods use only the cloud
     * one. They start as Login's values in onCreate and are replaced by cn1/cn2 when a probe
     * succeeds, or by conec1/conec2 when the user confirms a saved configuration.
     */
    public static String conPrincipalNube;
    public static String conPrincipalLocal;

    /**
     * Cloud server fields read in onCreate from the preference file named by SERVIDORNUBE's
     * "nombre" entry; cn1 is assembled from them. IngresoInicialServidor also reads Ip to tell
     * whether a cloud configuration was ever saved.
     */
    String Ip;
    String Puerto;
    String BaseDatos;
    String Usuario;
    String Contrasena;
    String cn1;

    /**
     * Local server fields, read the same way from the file named by SERVIDORLOCA; cn2 is built
     * from them and Ip2 plays the same role as Ip in IngresoInicialServidor.
     */
    String Ip2;
    String Puerto2;
    String BaseDatos2;
    String Usuario2;
    String Contrasena2;
    String cn2;

    /**
     * Written by IniciarApp2 inside MyTask.doInBackground and read in MyTask.onPostExecute. The
     * two are reset to false before each probe, so only the latest run counts.
     */
    boolean respondioNube;
    boolean respondioLocal;

    /**
     * Which server answered the last startup probe, copied from the respondio flags in MyTask or
     * set by IniciarApp. permisoAutorizacion2 uses them to pick a connection, preferring the cloud
     * one.
     */
    boolean conectadoNube;
    boolean conectadoLocal;

    /**
     * Strings built from the dialog fields each time the check runs. They are copied into
     * conPrincipalNube/conPrincipalLocal only when the user taps OK on the "saved" message.
     */
    String conec1;
    String conec2;
    /**
     * Probe results for the cloud and local strings, set on the background thread of the Comprobar
     * button; null means the connection opened. The comprobar listener rethrows a non-null value
     * so its catch blocks report the failure.
     */
    Exception errorNube;
    Exception errorLocal;

    /**
     * Gate for the Guardar button. It is set true only by a successful check and goes back to
     * false on any edit of the ten fields or on a failed check.
     */
    boolean comprobado;

    /**
     * Sets up the toolbar, drawer and buttons, applies role visibility, reads both server
     * configurations into cn1/cn2, and starts the startup probe unless the app runs without
     * connection.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_actividad_principal);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle links the toolbar's drawer icon to the drawer, and syncState makes the icon
        // match the drawer's current open or closed state.
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // A null tint list leaves drawer icons in their own colors instead of the theme tint.
        navigationView.setItemIconTintList(null);

        findViewById(R.id.btnRegistro).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(ActividadPrincipal.this, RegistroInspecciones.class));

            }
        });

        findViewById(R.id.btnListado).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                startActivity(new Intent(ActividadPrincipal.this, ListadoInspecciones.class));

            }
        });

        findViewById(R.id.btnSincronizar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A new task object is created on every click because an AsyncTask instance can be
                // executed only once.
                new MyTaskSincronizar().execute();

            }
        });

        findViewById(R.id.btnDescargar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                new MyTaskListadoDescargar().execute();

            }
        });

        // First pass at the charts button's visibility. In offline mode ES_ADMIN may be reloaded a
        // few lines below, and onStart applies the rule again once the activity becomes visible.
        if(MODULO.ES_ADMIN)
        {
            findViewById(R.id.btnGraficos).setVisibility(View.VISIBLE);
        }
        else{
            findViewById(R.id.btnGraficos).setVisibility(View.GONE);
        }

        findViewById(R.id.btnGraficos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // validaPermisos returns true only when camera and storage are already granted or
                // the API level is below 23. Otherwise it starts a request, and request code 100
                // in onRequestPermissionsResult opens VisorReport once both are granted.
                if(validaPermisos())
                startActivity(new Intent(ActividadPrincipal.this,VisorReport.class));

            }
        });

        // In offline mode the upload and download buttons are hidden, and the role flags are taken
        // from the EsAdmin and EsSemiAdmin entries of ListasLocales, each defaulting to false.
        if(MODULO.SINCONEXION)
        {
            findViewById(R.id.btnSincronizar).setVisibility(View.GONE);
            findViewById(R.id.btnDescargar).setVisibility(View.GONE);

            SharedPreferences mPrefs = getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
            MODULO.ES_ADMIN = mPrefs.getBoolean("EsAdmin",false);
            MODULO.ES_SEMIN_ADMIN = mPrefs.getBoolean("EsSemiAdmin",false);

        }

        // The registration button shows for admins and semi-admins and is hidden for everyone
        // else.
        if(!MODULO.ES_ADMIN) {

            if(!MODULO.ES_SEMIN_ADMIN)
            {
                findViewById(R.id.btnRegistro).setVisibility(View.GONE);
            }
            else{
                findViewById(R.id.btnRegistro).setVisibility(View.VISIBLE);
            }

        }
        else{
            findViewById(R.id.btnRegistro).setVisibility(View.VISIBLE);
        }
        // Runs after the role flags are settled, so the drawer items follow the same ES_ADMIN
        // value as the buttons.
        ocultarItems();

        // These two files hold only the name of another preference file that contains the server
        // fields; that name is written by the Guardar button of the config dialog.
        SharedPreferences preferences = getSharedPreferences("SERVIDORNUBE", Context.MODE_PRIVATE);
        String nombreServer = preferences.getString("nombre", "");

        SharedPreferences preferences2 = getSharedPreferences("SERVIDORLOCA", Context.MODE_PRIVATE);
        String nombreServer2 = preferences2.getString("nombre", "");

            // Any field missing from the named file comes back as an empty string, which
            // IngresoInicialServidor later reads as "not configured".
            SharedPreferences prefe = getSharedPreferences(nombreServer.trim(), Context.MODE_PRIVATE);
            Ip = prefe.getString("miIp", "");
            Puerto = prefe.getString("miPuerto", "");
            BaseDatos = prefe.getString("miBaseDatos", "");
            Usuario = prefe.getString("miUsuario", "");
            Contrasena = prefe.getString("miContra", "");

            cn1 = "jdbc:jtds:sqlserver://" + Ip + ":" + Puerto + ";databaseName=" + BaseDatos + ";user=" + Usuario
                    + ";password=" + Contrasena;

            // Same lookup for the local server through the file named by SERVIDORLOCA, producing
            // cn2.
            SharedPreferences prefer = getSharedPreferences(nombreServer2.trim(), Context.MODE_PRIVATE);
            Ip2 = prefer.getString("miIp", "");
            Puerto2 = prefer.getString("miPuerto", "");
            BaseDatos2 = prefer.getString("miBaseDatos", "");
            Usuario2 = prefer.getString("miUsuario", "");
            Contrasena2 = prefer.getString("miContra", "");

            cn2 = "jdbc:jtds:sqlserver://" + Ip2 + ":" + Puerto2 + ";databaseName=" + BaseDatos2 + ";user=" + Usuario2
                    + ";password=" + Contrasena2;

            // The shared strings start from Login's values. IniciarApp2 overwrites each one with
            // cn1 or cn2 only if that server answers.
            conPrincipalNube=Login.conPrincipalNube;
            conPrincipalLocal=Login.conPrincipalLocal;

        // The startup probe runs on a background thread through MyTask, and its result decides
        // between the config dialog and the authorization check.
        if(!MODULO.SINCONEXION)
            new MyTask().execute();
    }

    /**
     * Runs every time the activity becomes visible, including after returning from another screen,
     * so the charts button and the title reflect the current role flag and saved app name.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if(MODULO.ES_ADMIN)
        {
            findViewById(R.id.btnGraficos).setVisibility(View.VISIBLE);
        }
        else{
            findViewById(R.id.btnGraficos).setVisibility(View.GONE);
        }

        CargarDatosBase();
    }

    /**
     * Probes both servers synchronously on the calling thread with a 6-second login timeout.
     * Locals shadow the fields so that the fields change only when at least one server answered.
     * If neither answered, it opens IngresoInicialServidor and clears the DETECTOR flags.
     */
    public void IniciarApp() {
        boolean conectadoNube=false;
        boolean conectadoLocal=false;

            try {
                // Replaces the calling thread's StrictMode policy with one that detects every
                // violation; no penalty is chosen here.
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
                StrictMode.setThreadPolicy(policy);
                // Loading the jTDS class registers its driver with DriverManager, which
                // getConnection needs in order to accept a "jdbc:jtds:" URL.
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
                // DriverManager's login timeout is process-wide, so this value also applies to
                // later getConnection calls that do not pass their own timeout.
                DriverManager.setLoginTimeout(6);
                Connection con = DriverManager.getConnection(cn1);
                // The connection is opened only to prove the server is reachable with these
                // credentials and is closed at once.
                con.close();
                conPrincipalNube = cn1;
                DETECTOR.DISPONIBLE1 = true;
                conectadoNube=true;

            } catch (Exception e) {
                conectadoNube=false;
            }

        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
            StrictMode.setThreadPolicy(policy);
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            DriverManager.setLoginTimeout(6);
            Connection con2 = DriverManager.getConnection(cn2);
            con2.close();
            conPrincipalLocal = cn2;
            DETECTOR.DISPONIBLE2 = true;
            conectadoLocal=true;

        } catch (Exception e) {
            conectadoLocal=false;
        }

            // Both failing is the only case that opens the configuration flow. Any single success
            // keeps the app running with that server.
            if(!conectadoNube && !conectadoLocal)
            {
                IngresoInicialServidor();
                DETECTOR.DETECTAR = false;
                DETECTOR.DISPONIBLE1 = false;
                DETECTOR.DISPONIBLE2 = false;
            }
            else{
                // The "this." prefix is needed because the locals declared at the top of the
                // method hide the fields of the same name.
                this.conectadoNube = conectadoNube;
                this.conectadoLocal = conectadoLocal;
            }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        CargarDatosBase();

    }

    /**
     * Sets the activity title from the app-name entries in ArchivoDatosApp, falling back to
     * INSPECCIONES when no primary name is saved.
     */
    public void  CargarDatosBase()
    {
        SharedPreferences pref = getSharedPreferences("ArchivoDatosApp", Context.MODE_PRIVATE);
        String pPrincipal = pref.getString("miNombreP", "");
        String pSecundario = pref.getString("miNombreS", "");
        String PMimagen = pref.getString("miImagen","");

        // With no primary name saved and a secondary name "NORTE", the title becomes "INSPECCIONES
        // NORTE". With neither saved it becomes "INSPECCIONES " with a trailing space.
        if(pPrincipal.equals(""))
            pPrincipal = "INSPECCIONES";

        if(pSecundario.equals(""))
            pSecundario = "";

        setTitle(pPrincipal + " " + pSecundario);
    }

    /**
     * Handles the case where no server answered. If a server address is already saved it shows a
     * non-cancelable error whose OK ends the process; otherwise it shows a non-cancelable dialog
     * for both servers. Comprobar tests the entered values in the background, and Guardar stores
     * them only after a passing check.
     */
    public void IngresoInicialServidor() {

        final AlertDialog.Builder alerdialog = new AlertDialog.Builder(ActividadPrincipal.this);

        LayoutInflater inflater = getLayoutInflater();
        // One inflated layout supplies five fields for the cloud server and five for the local
        // server, read by index-matched names with and without the trailing 2.
        View dialoglayout = inflater.inflate(R.layout.ly_configuracionservidor, null);

        final EditText eTxtDirecIp = (EditText) dialoglayout.findViewById(R.id.txtDireccionIp);
        final EditText eTxtPuerto = (EditText) dialoglayout.findViewById(R.id.txtPuerto);
        final EditText eTxtBaseDatos = (EditText) dialoglayout.findViewById(R.id.txtBaseDatos);
        final EditText eTxtUsuario = (EditText) dialoglayout.findViewById(R.id.txtUsuario);
        final EditText eTxtContra = (EditText) dialoglayout.findViewById(R.id.txtContrasena);

        final EditText eTxtDirecIp2 = (EditText) dialoglayout.findViewById(R.id.txtDireccionIp2);
        final EditText eTxtPuerto2 = (EditText) dialoglayout.findViewById(R.id.txtPuerto2);
        final EditText eTxtBaseDatos2 = (EditText) dialoglayout.findViewById(R.id.txtBaseDatos2);
        final EditText eTxtUsuario2 = (EditText) dialoglayout.findViewById(R.id.txtUsuario2);
        final EditText eTxtContra2 = (EditText) dialoglayout.findViewById(R.id.txtContrasena2);

        final Button btnGuardar = (Button) dialoglayout.findViewById(R.id.btnGuardar);
        final Button btnComprobar = (Button) dialoglayout.findViewById(R.id.btnComprobar);

        alerdialog.setView(dialoglayout);
        final AlertDialog dialogConfig = alerdialog.create();
        // The dialog cannot be dismissed by tapping outside or pressing back; only the OK of the
        // "saved" message closes it.
        dialogConfig.setCancelable(false);

        // A non-empty saved IP means a configuration exists but could not be reached, so the user
        // is sent to check the network instead of re-entering data. The title is plural when both
        // IPs are saved.
        if (!Ip.equals("") && !Ip2.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(ActividadPrincipal.this);
            builder.setTitle("Error al establecer conexión con los servidores");
            builder.setIcon(R.drawable.close);
            builder.setMessage("Compruebe su conexión a Internet");
            builder.setCancelable(false);
            builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The OK button finalizes pending objects and then ends the whole process with
                    // status 0.
                    System.runFinalization();
                    System.exit(0);
                }
            });
            builder.show();
        }
        else
        {
            if (!Ip.equals("")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActividadPrincipal.this);
                builder.setTitle("Error al establecer conexión con el servidor");
                builder.setIcon(R.drawable.close);
                builder.setMessage("Compruebe su conexión a Internet");
                builder.setCancelable(false);
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        System.runFinalization();
                        System.exit(0);
                    }
                });
                builder.show();
            } else {
                if (!Ip2.equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActividadPrincipal.this);
                    builder.setTitle("Error al establecer conexión con el servidor");
                    builder.setIcon(R.drawable.close);
                    builder.setMessage("Compruebe su conexión a Internet");
                    builder.setCancelable(false);
                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            System.runFinalization();
                            System.exit(0);
                        }
                    });
                    builder.show();
                } else {
                    // The entry dialog appears only when neither Ip nor Ip2 has a saved value.
                    dialogConfig.show();
                }
            }
        }

        // Reset before the watchers are attached, so a new dialog always starts unchecked.
        comprobado = false;

        // Lo que se cambia después de comprobar se debe comprobar de nuevo antes de guardar
        TextWatcher cambio = new TextWatcher() {
            // Only afterTextChanged matters; the other two callbacks are required by the interface
            // and do nothing.
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { comprobado = false; }
        };
        // A single watcher instance is shared by all ten fields, so editing any of them
        // invalidates an earlier successful check.
        for (EditText campo : new EditText[]{eTxtDirecIp, eTxtPuerto, eTxtBaseDatos, eTxtUsuario, eTxtContra,
                eTxtDirecIp2, eTxtPuerto2, eTxtBaseDatos2, eTxtUsuario2, eTxtContra2})
            campo.addTextChangedListener(cambio);

        // Runs on the UI thread after the background probes finish and only reports their outcome,
        // choosing a branch by which fields are complete. With everything filled it reports cloud
        // then local; with one complete set it reports only that server; with none it shows a
        // validation message.
        final View.OnClickListener comprobar = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // All ten fields must be non-empty for the combined cloud-and-local branch; a
                // partially filled local set falls through to the cloud-only branch below.
                if (!eTxtDirecIp.getText().toString().equals("") && !eTxtPuerto.getText().toString().equals("") && !eTxtBaseDatos.getText().toString().equals("")
                        && !eTxtUsuario.getText().toString().equals("") && !eTxtContra.getText().toString().equals("") && !eTxtDirecIp2.getText().toString().equals("")
                        && !eTxtPuerto2.getText().toString().equals("") && !eTxtBaseDatos2.getText().toString().equals("")
                        && !eTxtUsuario2.getText().toString().equals("") && !eTxtContra2.getText().toString().equals(""))
                {

                    try {
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
                        StrictMode.setThreadPolicy(policy);
                        // Loading the driver class here is what makes the ClassNotFoundException
                        // catch reachable.
                        Class.forName("net.sourceforge.jtds.jdbc.Driver");

                        // conec1 is rebuilt from the fields as they are now, trimmed, and kept
                        // until the user confirms a save.
                        conec1 = "jdbc:jtds:sqlserver://" + eTxtDirecIp.getText().toString().trim() + ":"+eTxtPuerto.getText().toString().trim()+";"
                                + "databaseName="+eTxtBaseDatos.getText().toString().trim()+";user="+eTxtUsuario.getText().toString().trim()+";password="+
                                eTxtContra.getText().toString().trim();

                        // errorNube is declared as Exception, so rethrowing it is routed to
                        // whichever catch matches its runtime type: SQLException for login or
                        // network failures, Exception for the rest.
                        if (errorNube != null) throw errorNube; // la conexión se probó en segundo plano
                        final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                        alertDialog.setTitle("Exito");
                        alertDialog.setMessage("Conexión establecida con exito (Servidor Nube)");
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                        // A cloud success sets the flag true; the local step that follows decides
                        // the final value in this combined branch.
                        comprobado = true;
                    } catch (ClassNotFoundException cn) {
                        cn.printStackTrace();
                        final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                        alertDialog.setTitle("Error en la Conexión");
                        alertDialog.setMessage("Algunos de los datos son incorrectos de la configuración del servidor de la nube");
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                        comprobado = false;

                    } catch (SQLException cn) {
                        cn.printStackTrace();
                        final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                        alertDialog.setTitle("Error en la Conexión");
                        alertDialog.setMessage("Algunos de los datos son incorrectos de la configuración del servidor de la nube");
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                        comprobado = false;

                    } catch (Exception es) {
                        es.printStackTrace();

                        final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                        alertDialog.setTitle("Error en la Conexión");
                        alertDialog.setMessage("Algunos de los datos son incorrectos de la configuración del servidor de la nube");
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                        comprobado = false;

                    }

                    // The local report runs even when the cloud one failed, so the user sees both
                    // results one after another.
                    try {
                        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
                        StrictMode.setThreadPolicy(policy);
                        Class.forName("net.sourceforge.jtds.jdbc.Driver");

                        conec2 = "jdbc:jtds:sqlserver://" + eTxtDirecIp2.getText().toString().trim() + ":"+eTxtPuerto2.getText().toString().trim()+";"
                                + "databaseName="+eTxtBaseDatos2.getText().toString().trim()+";user="+eTxtUsuario2.getText().toString().trim()+";password="+
                                eTxtContra2.getText().toString().trim();

                        // Same rethrow as for the cloud server, using the stored local probe
                        // error.
                        if (errorLocal != null) throw errorLocal; // la conexión se probó en segundo plano
                        final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                        alertDialog.setTitle("Exito");
                        alertDialog.setMessage("Conexión establecida con exito (Servidor Local)");
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                        // On local success the flag keeps the value the cloud step left. Example:
                        // cloud ok then local ok gives true, cloud ok then local failure gives
                        // false, and cloud failure then local ok stays false.
                        if(!comprobado){
                            comprobado = false;
                        }
                        else{
                            comprobado = true;
                        }

                    } catch (ClassNotFoundException cn) {
                        cn.printStackTrace();
                        final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                        alertDialog.setTitle("Error en la Conexión");
                        alertDialog.setMessage("Algunos de los datos son incorrectos de la configuración del servidor local");
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                        comprobado = false;

                    } catch (SQLException cn) {
                        cn.printStackTrace();
                        final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                        alertDialog.setTitle("Error en la Conexión");
                        alertDialog.setMessage("Algunos de los datos son incorrectos de la configuración del servidor local");
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                        comprobado = false;

                    } catch (Exception es) {
                        es.printStackTrace();

                        final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                        alertDialog.setTitle("Error en la Conexión");
                        alertDialog.setMessage("Algunos de los datos son incorrectos de la configuración del servidor local");
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                });
                        alertDialog.show();

                        comprobado = false;

                    }

                }
                else{
                    // Cloud-only branch: reached when the local set is incomplete but all five
                    // cloud fields are filled; only errorNube is consulted.
                    if(!eTxtDirecIp.getText().toString().equals("") && !eTxtPuerto.getText().toString().equals("") && !eTxtBaseDatos.getText().toString().equals("")
                            && !eTxtUsuario.getText().toString().equals("") && !eTxtContra.getText().toString().equals("")){

                        try {
                            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
                            StrictMode.setThreadPolicy(policy);
                            Class.forName("net.sourceforge.jtds.jdbc.Driver");

                            // Built as in the combined branch; conec2 is left untouched here.
                            conec1 = "jdbc:jtds:sqlserver://" + eTxtDirecIp.getText().toString().trim() + ":"+eTxtPuerto.getText().toString().trim()+";"
                                    + "databaseName="+eTxtBaseDatos.getText().toString().trim()+";user="+eTxtUsuario.getText().toString().trim()+";password="+
                                    eTxtContra.getText().toString().trim();

                            if (errorNube != null) throw errorNube; // la conexión se probó en segundo plano
                            final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                            alertDialog.setTitle("Exito");
                            alertDialog.setMessage("Conexión establecida con exito (Servidor Nube)");
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertDialog.dismiss();
                                        }
                                    });
                            alertDialog.show();

                            comprobado = true;
                        } catch (ClassNotFoundException cn) {
                            cn.printStackTrace();
                            final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                            alertDialog.setTitle("Error en la Conexión");
                            alertDialog.setMessage("Algunos de los datos son incorrectos de la configuración del servidor de la nube");
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertDialog.dismiss();
                                        }
                                    });
                            alertDialog.show();

                            comprobado = false;

                        } catch (SQLException cn) {
                            cn.printStackTrace();
                            final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                            alertDialog.setTitle("Error en la Conexión");
                            alertDialog.setMessage("Algunos de los datos son incorrectos de la configuración del servidor de la nube");
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertDialog.dismiss();
                                        }
                                    });
                            alertDialog.show();

                            comprobado = false;

                        } catch (Exception es) {
                            es.printStackTrace();

                            final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                            alertDialog.setTitle("Error en la Conexión");
                            alertDialog.setMessage("Algunos de los datos son incorrectos de la configuración del servidor de la nube");
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertDialog.dismiss();
                                        }
                                    });
                            alertDialog.show();

                            comprobado = false;

                        }

                    }else{
                        // Local-only branch: the cloud set is incomplete and all five local fields
                        // are filled.
                        if (!eTxtDirecIp2.getText().toString().equals("") && !eTxtPuerto2.getText().toString().equals("") && !eTxtBaseDatos2.getText().toString().equals("")
                                && !eTxtUsuario2.getText().toString().equals("") && !eTxtContra2.getText().toString().equals("")){

                            try {
                                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
                                StrictMode.setThreadPolicy(policy);
                                Class.forName("net.sourceforge.jtds.jdbc.Driver");

                                conec2 = "jdbc:jtds:sqlserver://" + eTxtDirecIp2.getText().toString().trim() + ":"+eTxtPuerto2.getText().toString().trim()+";"
                                        + "databaseName="+eTxtBaseDatos2.getText().toString().trim()+";user="+eTxtUsuario2.getText().toString().trim()+";password="+
                                        eTxtContra2.getText().toString().trim();

                                if (errorLocal != null) throw errorLocal; // la conexión se probó en segundo plano
                                final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                                alertDialog.setTitle("Exito");
                                alertDialog.setMessage("Conexión establecida con exito (Servidor Local)");
                                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                alertDialog.dismiss();
                                            }
                                        });
                                alertDialog.show();

                                comprobado = true;
                            } catch (ClassNotFoundException cn) {
                                cn.printStackTrace();
                                final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                                alertDialog.setTitle("Error en la Conexión");
                                alertDialog.setMessage("Algunos de los datos son incorrectos de la configuración del servidor local");
                                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                alertDialog.dismiss();
                                            }
                                        });
                                alertDialog.show();

                                comprobado = false;

                            } catch (SQLException cn) {
                                cn.printStackTrace();
                                final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                                alertDialog.setTitle("Error en la Conexión");
                                alertDialog.setMessage("Algunos de los datos son incorrectos de la configuración del servidor local");
                                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                alertDialog.dismiss();
                                            }
                                        });
                                alertDialog.show();

                                comprobado = false;

                            } catch (Exception es) {
                                es.printStackTrace();

                                final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                                alertDialog.setTitle("Error en la Conexión");
                                alertDialog.setMessage("Algunos de los datos son incorrectos de la configuración del servidor local");
                                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                alertDialog.dismiss();
                                            }
                                        });
                                alertDialog.show();

                                comprobado = false;

                            }

                        }
                        else {

                            // Neither set is complete, so nothing is tested and the flag is
                            // cleared.
                            final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                            alertDialog.setTitle("Validación");
                            alertDialog.setMessage("Debe ingresar los datos correspondientes");
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertDialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                            alertDialog.show();

                            comprobado = false;

                        }
                    }
                }

            }
        };

        // Las conexiones se prueban en segundo plano (no en el hilo principal); luego comprobar avisa el resultado
        btnComprobar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Both strings are built at click time from the trimmed fields through
                // MODULO.cadenaConexion and are probed even when one set is empty. The comprobar
                // listener later reads only the error that matches the branch it chooses.
                final String nube = MODULO.cadenaConexion(eTxtDirecIp.getText().toString().trim(), eTxtPuerto.getText().toString().trim(),
                        eTxtBaseDatos.getText().toString().trim(), eTxtUsuario.getText().toString().trim(), eTxtContra.getText().toString().trim());
                final String local = MODULO.cadenaConexion(eTxtDirecIp2.getText().toString().trim(), eTxtPuerto2.getText().toString().trim(),
                        eTxtBaseDatos2.getText().toString().trim(), eTxtUsuario2.getText().toString().trim(), eTxtContra2.getText().toString().trim());
                // The progress dialog blocks the screen until onPostExecute dismisses it.
                final ProgressDialog pd = ProgressDialog.show(ActividadPrincipal.this, "Por favor espere", "Comprobando la conexión con el servidor");
                new AsyncTask<String, String, String>() {
                    @Override
                    protected String doInBackground(String... strings) {
                        // The two probes run one after the other, so the wait is the sum of both
                        // attempts. AsyncTask makes writes done in doInBackground visible to
                        // onPostExecute, where comprobar reads errorNube and errorLocal.
                        errorNube = probarConexion(nube);
                        errorLocal = probarConexion(local);
                        return "";
                    }

                    @Override
                    protected void onPostExecute(String result) {
                        pd.dismiss();
                        // Reuses the report logic with the same clicked view; comprobar rebuilds
                        // conec1/conec2 from the field text as it is at this moment.
                        comprobar.onClick(v);
                    }
                }.execute();
            }
        });

        // Saves whichever complete field set the user entered, but only when comprobado is true.
        // It writes the server fields, points SERVIDORNUBE/SERVIDORLOCA at them, and adds the
        // fixed names to the saved server lists when they are missing.
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean igualNube = false;
                boolean igualLocal = false;

                // Comma-separated lists of saved server names, read before the save so that a name
                // already present is not appended twice.
                SharedPreferences preferencias = getSharedPreferences("SERVIDORESNUBE", Context.MODE_PRIVATE);
                String servidoresGuardadosNube = preferencias.getString("servidores", "");

                SharedPreferences preferencias2 = getSharedPreferences("SERVIDORESLOCAL", Context.MODE_PRIVATE);
                String servidoresGuardadosLocal = preferencias2.getString("servidores", "");

                String nombreDatoN = "PRINCIPALNUBE";
                // Matching is trimmed and case-insensitive. For example, "OFICINA, principalnube"
                // splits into "OFICINA" and " principalnube", and the second becomes
                // PRINCIPALNUBE, so posicionN is 1. An empty stored list gives no match and the
                // name is appended.
                String []cadenaDatosN = servidoresGuardadosNube.split(",");
                int posicionN =-1;
                for(int i=0;i<cadenaDatosN.length;i++){
                    String datoCInd = cadenaDatosN[i].trim().toUpperCase();
                    if(datoCInd.equals(nombreDatoN)){
                        posicionN=i;
                    }
                }

                // Any index found marks the name as already listed; posicionN keeps the last
                // match, but only whether it is non-negative matters.
                if(posicionN>=0) {
                    igualNube=true;
                }

                String nombreDatoLocal = "PRINCIPALLOCAL";
                String []cadenaDatosLocal = servidoresGuardadosLocal.split(",");
                int posicionL =-1;
                for(int i=0;i<cadenaDatosLocal.length;i++){
                    String datoCInd = cadenaDatosLocal[i].trim().toUpperCase();
                    if(datoCInd.equals(nombreDatoLocal)){
                        posicionL=i;
                    }
                }

                if(posicionL>=0) {
                    igualLocal=true;
                }

                // All ten filled: both servers are saved together, which requires the combined
                // check to have left comprobado true.
                if (!eTxtDirecIp.getText().toString().equals("") && !eTxtPuerto.getText().toString().equals("") && !eTxtBaseDatos.getText().toString().equals("")
                        && !eTxtUsuario.getText().toString().equals("") && !eTxtContra.getText().toString().equals("") && !eTxtDirecIp2.getText().toString().equals("")
                        && !eTxtPuerto2.getText().toString().equals("") && !eTxtBaseDatos2.getText().toString().equals("") && !eTxtUsuario2.getText().toString().equals("")
                        && !eTxtContra2.getText().toString().equals("")) {

                    // Without a passing check nothing is written, and the user is asked to test
                    // first.
                    if (comprobado) {

                        // The keys match those onCreate reads, so the next start builds cn1 from
                        // exactly these trimmed values.
                        SharedPreferences prefe = getSharedPreferences("PRINCIPALNUBE", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefe.edit();
                        editor.putString("miIp", eTxtDirecIp.getText().toString().trim());
                        editor.putString("miPuerto", eTxtPuerto.getText().toString().trim());
                        editor.putString("miBaseDatos", eTxtBaseDatos.getText().toString().trim());
                        editor.putString("miUsuario", eTxtUsuario.getText().toString().trim());
                        editor.putString("miContra", eTxtContra.getText().toString().trim());
                        // commit writes synchronously and returns once the value is stored, so the
                        // files are updated before the success message appears.
                        editor.commit(); //para guardar

                        SharedPreferences prefe2 = getSharedPreferences("PRINCIPALLOCAL", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor2 = prefe2.edit();
                        editor2.putString("miIp", eTxtDirecIp2.getText().toString().trim());
                        editor2.putString("miPuerto", eTxtPuerto2.getText().toString().trim());
                        editor2.putString("miBaseDatos", eTxtBaseDatos2.getText().toString().trim());
                        editor2.putString("miUsuario", eTxtUsuario2.getText().toString().trim());
                        editor2.putString("miContra", eTxtContra2.getText().toString().trim());
                        editor2.commit(); //para guardar

                        // These pointer files make the next onCreate look up the fields under
                        // PRINCIPALNUBE and PRINCIPALLOCAL.
                        SharedPreferences sharedPreferences = getSharedPreferences("SERVIDORNUBE", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor3 = sharedPreferences.edit();
                        editor3.putString("nombre", "PRINCIPALNUBE");
                        editor3.commit();

                        SharedPreferences sharedPreferences2 = getSharedPreferences("SERVIDORLOCA", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor4 = sharedPreferences2.edit();
                        editor4.putString("nombre", "PRINCIPALLOCAL");
                        editor4.commit();

                        // agregarALista adds the name to the existing list string only when the
                        // scan above found no match.
                        if(!igualNube) {
                            SharedPreferences prefef = getSharedPreferences("SERVIDORESNUBE", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editore = prefef.edit();
                            editore.putString("servidores", ActividadConfigNueva.agregarALista(servidoresGuardadosNube, "PRINCIPALNUBE"));
                            editore.commit(); //para guardar
                        }

                        if(!igualLocal) {
                            SharedPreferences prefef2 = getSharedPreferences("SERVIDORESLOCAL", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editore2 = prefef2.edit();
                            editore2.putString("servidores", ActividadConfigNueva.agregarALista(servidoresGuardadosLocal, "PRINCIPALLOCAL"));
                            editore2.commit(); //para guardar
                        }

                        // Non-cancelable, so the shared connection state is updated only through
                        // its OK button.
                        final AlertDialog dialog2 = new AlertDialog.Builder(ActividadPrincipal.this).create();
                        dialog2.setTitle("Exito");
                        dialog2.setCancelable(false);
                        dialog2.setMessage("Configuración de los servidores guardada con exito!");
                        dialog2.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only now do the shared strings and DETECTOR flags switch
                                        // to the values from the last check; closing the config
                                        // dialog returns the user to the main screen.
                                        conPrincipalNube = conec1;
                                        conPrincipalLocal=conec2;
                                        DETECTOR.DISPONIBLE1 = true;
                                        DETECTOR.DISPONIBLE2 = true;
                                        dialogConfig.dismiss();
                                    }
                                });
                        dialog2.show();

                    } else {
                        final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                        alertDialog.setTitle("Comprobar");
                        alertDialog.setMessage("Debe comprobar la conexión con el servidor de la nube y local");
                        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        alertDialog.dismiss();
                                    }
                                });
                        alertDialog.show();
                    }

                }else{
                    // Cloud-only save: the local pointer is blanked, so the next start treats the
                    // local server as not configured.
                    if(!eTxtDirecIp.getText().toString().equals("") && !eTxtPuerto.getText().toString().equals("") && !eTxtBaseDatos.getText().toString().equals("")
                            && !eTxtUsuario.getText().toString().equals("") && !eTxtContra.getText().toString().equals("")) {

                        if (comprobado) {

                            SharedPreferences prefe = getSharedPreferences("PRINCIPALNUBE", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefe.edit();
                            editor.putString("miIp", eTxtDirecIp.getText().toString().trim());
                            editor.putString("miPuerto", eTxtPuerto.getText().toString().trim());
                            editor.putString("miBaseDatos", eTxtBaseDatos.getText().toString().trim());
                            editor.putString("miUsuario", eTxtUsuario.getText().toString().trim());
                            editor.putString("miContra", eTxtContra.getText().toString().trim());
                            editor.commit(); //para guardar

                            SharedPreferences sharedPreferences = getSharedPreferences("SERVIDORNUBE", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor3 = sharedPreferences.edit();
                            editor3.putString("nombre", "PRINCIPALNUBE");
                            editor3.commit();

                            SharedPreferences sharedPreferences2 = getSharedPreferences("SERVIDORLOCA", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor4 = sharedPreferences2.edit();
                            // The local server name is set to an empty value so the cloud server
                            // is the only one selected.
                            editor4.putString("nombre", "");
                            editor4.commit();

                            if(!igualNube) {
                                SharedPreferences prefef = getSharedPreferences("SERVIDORESNUBE", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editore = prefef.edit();
                                editore.putString("servidores", ActividadConfigNueva.agregarALista(servidoresGuardadosNube, "PRINCIPALNUBE"));
                                editore.commit(); //para guardar
                            }

                            final AlertDialog dialog2 = new AlertDialog.Builder(ActividadPrincipal.this).create();
                            dialog2.setTitle("Exito");
                            dialog2.setCancelable(false);
                            dialog2.setMessage("Configuración del servidor de la nube guardada con exito!");
                            dialog2.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The local string is cleared and marked unavailable,
                                            // so later code that picks a connection by DETECTOR
                                            // flags uses the cloud one.
                                            conPrincipalNube = conec1;
                                            conPrincipalLocal="";
                                            DETECTOR.DISPONIBLE1 = true;
                                            DETECTOR.DISPONIBLE2 = false;
                                            dialogConfig.dismiss();
                                        }
                                    });
                            dialog2.show();

                        } else {
                            final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                            alertDialog.setTitle("Comprobar");
                            alertDialog.setMessage("Debe comprobar la conexión con el servidor de la nube");
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertDialog.dismiss();
                                        }
                                    });
                            alertDialog.show();
                        }

                    }else{
                        // Local-only save, mirroring the cloud-only case: local fields are stored
                        // and the cloud pointer is blanked.
                        if(!eTxtDirecIp2.getText().toString().equals("") && !eTxtPuerto2.getText().toString().equals("") && !eTxtBaseDatos2.getText().toString().equals("")
                                && !eTxtUsuario2.getText().toString().equals("") && !eTxtContra2.getText().toString().equals("")) {

                            if (comprobado) {

                                SharedPreferences prefe2 = getSharedPreferences("PRINCIPALLOCAL", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor2 = prefe2.edit();
                                editor2.putString("miIp", eTxtDirecIp2.getText().toString().trim());
                                editor2.putString("miPuerto", eTxtPuerto2.getText().toString().trim());
                                editor2.putString("miBaseDatos", eTxtBaseDatos2.getText().toString().trim());
                                editor2.putString("miUsuario", eTxtUsuario2.getText().toString().trim());
                                editor2.putString("miContra", eTxtContra2.getText().toString().trim());
                                editor2.commit(); //para guardar

                                SharedPreferences sharedPreferences = getSharedPreferences("SERVIDORNUBE", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor3 = sharedPreferences.edit();
                                // Blanking the cloud pointer leaves the local server as the only
                                // configured one on the next start.
                                editor3.putString("nombre", "");
                                editor3.commit();

                                SharedPreferences sharedPreferences2 = getSharedPreferences("SERVIDORLOCA", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor4 = sharedPreferences2.edit();
                                editor4.putString("nombre", "PRINCIPALLOCAL");
                                editor4.commit();

                                if(!igualLocal) {
                                    SharedPreferences prefef2 = getSharedPreferences("SERVIDORESLOCAL", Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editore2 = prefef2.edit();
                                    editore2.putString("servidores", ActividadConfigNueva.agregarALista(servidoresGuardadosLocal, "PRINCIPALLOCAL"));
                                    editore2.commit(); //para guardar
                                }

                                final AlertDialog dialog2 = new AlertDialog.Builder(ActividadPrincipal.this).create();
                                dialog2.setTitle("Exito");
                                dialog2.setCancelable(false);
                                dialog2.setMessage("Configuración del servidor local guardada con exito!");
                                dialog2.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Only the local server is marked available and the
                                                // cloud string is cleared.
                                                conPrincipalNube = "";
                                                conPrincipalLocal=conec2;
                                                DETECTOR.DISPONIBLE1 = false;
                                                DETECTOR.DISPONIBLE2 = true;
                                                dialogConfig.dismiss();
                                            }
                                        });
                                dialog2.show();

                            } else {
                                final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                                alertDialog.setTitle("Comprobar");
                                alertDialog.setMessage("Debe comprobar la conexión con el servidor local");
                                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                alertDialog.dismiss();
                                            }
                                        });
                                alertDialog.show();
                            }

                        }else {

                            // Neither set is complete, so nothing is saved and any earlier check
                            // is discarded.
                            final AlertDialog alertDialog = new AlertDialog.Builder(ActividadPrincipal.this).create();
                            alertDialog.setTitle("Validación");
                            alertDialog.setMessage("Debe ingresar los datos correspondientes");
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "OK",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            alertDialog.dismiss();
                                        }
                                    });
                            alertDialog.show();

                            comprobado = false;

                        }

                    }
                }
            }
        });

    }

    /**
     * Back closes the drawer when it is open; only with the drawer closed does it go through
     * normal back handling.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.actividad_principal, menu);
        return true;
    }

    /**
     * Exit ends the process; the other items open configuration screens. The super result is
     * returned in every case, including after starting an activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Same shutdown as the error dialogs: finalization, then System.exit(0).
        if(id == R.id.action_Salir){
            System.runFinalization();
            System.exit(0);
        }
        else if(id == R.id.action_ConfiguracionNueva){
            startActivity(new Intent(ActividadPrincipal.this, ActividadConfigNueva.class));
        }
        else if(id == R.id.action_Configuracion_Principal){
            startActivity(new Intent(ActividadPrincipal.this, ActividadConfigPrincipal.class));
        }
        else if(id == R.id.action_ConfiguracionEliminar){
            startActivity(new Intent(ActividadPrincipal.this, ActividadEliminarConfig.class));
        }
        else if(id == R.id.action_ConfiguracionApp){
            startActivity(new Intent(ActividadPrincipal.this, ActividadConfiguracionApp.class));
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Keeps the exit item always visible and shows every other drawer item only to admins. It is
     * called from onCreate after the role flags are final.
     */
    public void ocultarItems(){

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu menunav = navigationView.getMenu();

        for( int i = 0; i <menunav.size(); i++){

            MenuItem item= menunav.getItem(i);

            if(item.getItemId() == R.id.nav_salir) {
                item.setVisible(true);
            }else{
                // Visibility follows ES_ADMIN as it is when this runs.
                item.setVisible(MODULO.ES_ADMIN);
            }

        }

    }

    /**
     * Exit ends the process, and the client and collection items open their screens. Any other id
     * only closes the drawer, and returning true keeps the tapped item shown as selected.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if(id == R.id.nav_salir)
        {
            System.runFinalization();
            System.exit(0);
        }
        else if(id == R.id.nav_clientes)
            startActivity(new Intent(ActividadPrincipal.this, Clientes.class));
        else if(id == R.id.nav_cobros)
            startActivity(new Intent(ActividadPrincipal.this, Cobros.class));

        // The drawer is closed for every item except exit, which never returns from System.exit.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * Checks reachability by running a single system ping to a fixed host and waiting for it to
     * finish. Exit code 0 gives true; a non-zero code or any exception gives false.
     */
    public Boolean isOnlineNet() {

        try {
            // The child process is started through Runtime.exec, and waitFor blocks the calling
            // thread until the process ends.
            Process p = java.lang.Runtime.getRuntime().exec("ping -c 1 www.google.es");

            // The ping exit status is 0 only when a reply arrived.
            int val           = p.waitFor();
            boolean reachable = (val == 0);
            return reachable;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Startup probe run from MyTask.doInBackground. It tries each server with jTDS login and
     * socket timeouts of 10 seconds, records the outcome in respondioNube/respondioLocal, and on
     * success sets the shared string and DETECTOR flag. Unlike IniciarApp it opens no dialog;
     * MyTask reacts to the flags.
     */
    public void IniciarApp2() {


            // Both flags start false, so a failure leaves them false and MyTask can tell that
            // nothing answered.
            respondioNube=false;
            respondioLocal=false;

            try {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
                StrictMode.setThreadPolicy(policy);
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
                // The appended jTDS properties give this attempt its own login and socket timeouts
                // in seconds. For example, cn1 ending in "password=p" becomes
                // "...password=p;loginTimeout=10;socketTimeout=10".
                Connection con = DriverManager.getConnection(cn1 + ";loginTimeout=10;socketTimeout=10");
                con.close();
                conPrincipalNube = cn1;
                respondioNube=true;
                DETECTOR.DISPONIBLE1 = true;

            } catch (ClassNotFoundException | SQLException e) {
                // Driver and SQL failures are caught together, and the general catch after them
                // treats every other exception the same way, as no answer.
                respondioNube=false;
            }catch (Exception e) {
                respondioNube=false;
            }

        try {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
            StrictMode.setThreadPolicy(policy);
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            // The process-wide DriverManager timeout is raised to 10 seconds only before the local
            // attempt; the cloud attempt above relied on its URL properties.
            DriverManager.setLoginTimeout(10);
            Connection con = DriverManager.getConnection(cn2 + ";loginTimeout=10;socketTimeout=10");
            con.close();
            conPrincipalLocal = cn2;
            respondioLocal=true;
            DETECTOR.DISPONIBLE2 = true;

        } catch (ClassNotFoundException | SQLException e) {
            respondioLocal =false;
        }catch (Exception e) {
            respondioLocal = false;
        }

    }

    // Prueba la conexión; devuelve su error, o null si se pudo conectar
    public static Exception probarConexion(String conexion) {
        // Used from the Comprobar background task. It sets no timeout of its own, so the jTDS
        // default or the last DriverManager login timeout applies, and the connection is closed
        // right after opening.
        try {
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            DriverManager.getConnection(conexion).close();
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    // Consulta en el servidor si el dispositivo (por su MAC) está autorizado; si no, cierra la app
    public void permisoAutorizacion(){
        // The MAC sent to the stored procedure comes from MODULO.getMacAddr, upper-cased; when
        // that is empty, the whole check is skipped.
        String mac =((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        String macA= MODULO.getMacAddr().toUpperCase();

        // Runs only if some server is marked available in DETECTOR and the device has not been
        // checked yet. The cloud connection is chosen when DISPONIBLE1 is set, otherwise the local
        // one.
        if((DETECTOR.DISPONIBLE1 || DETECTOR.DISPONIBLE2) && !DETECTOR.IDENTIFICARIMEI && !macA.equals(""))
        {
            String conexionF = "";
            // The flag is raised before the query, so later calls skip the check while it stays
            // true, even when this attempt fails.
            DETECTOR.IDENTIFICARIMEI=true;

            if(DETECTOR.DISPONIBLE1){
                conexionF = conPrincipalNube;
            }
            else{
                if(DETECTOR.DISPONIBLE2){
                    conexionF = conPrincipalLocal;
                }
            }

            try {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
                StrictMode.setThreadPolicy(policy);
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
                // The query runs on the calling thread with the policy set just above.
                Connection con = DriverManager.getConnection(conexionF);

                CallableStatement cs;
                String sIniciarBase = "{ call MANTENIMIENTO.SPConsulta_Disp_Movil_Autorizado(?,?)}";
                cs = con.prepareCall(sIniciarBase);
                cs.setString(1,macA);
                // The procedure returns its answer through a BIT output parameter, which
                // getBoolean reads as true or false after execute.
                cs.registerOutParameter(2, Types.BIT);

                cs.execute();

                boolean respuesta = cs.getBoolean(2);

                // A false answer shows the MAC in a non-cancelable dialog whose OK ends the
                // process.
                if (!respuesta) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActividadPrincipal.this);
                    builder.setTitle("Error!");
                    builder.setIcon(R.drawable.close);
                    builder.setMessage("Dispositivo no autorizado, Mac Address: " + macA );
                    builder.setCancelable(false);
                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            System.runFinalization();
                            System.exit(0);
                        }
                    });

                    builder.show();

                }
                con.close();
            }
            catch(SQLException e){
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(ActividadPrincipal.this);
                builder.setTitle("Error!");
                builder.setIcon(R.drawable.close);
                // Any failure of the check also ends the app after showing the exception message.
                builder.setMessage(e.getMessage().toString());
                builder.setCancelable(false);
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        System.runFinalization();
                        System.exit(0);
                    }
                });

                builder.show();
            }
            catch(ClassNotFoundException e){
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(ActividadPrincipal.this);
                builder.setTitle("Error!");
                builder.setIcon(R.drawable.close);
                builder.setMessage(e.getMessage().toString());
                builder.setCancelable(false);
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        System.runFinalization();
                        System.exit(0);
                    }
                });

                builder.show();
            }
            catch(Exception e){
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(ActividadPrincipal.this);
                builder.setTitle("Error!");
                builder.setIcon(R.drawable.close);
                builder.setMessage(e.getMessage().toString());
                builder.setCancelable(false);
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        System.runFinalization();
                        System.exit(0);
                    }
                });

                builder.show();
            }
        }

    }

    /**
     * Handles permission results by request code. 1998 and 1999 cover phone-state reads, and 1999
     * continues into permisoAutorizacion2; 1000 and 1001 open registration or the list; 100 opens
     * the report viewer or offers the settings screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 1998) {
            // A granted 1998 needs no further action; a denial offers a restart instead.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                return;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActividadPrincipal.this);
                builder.setTitle("Error!");
                builder.setIcon(R.drawable.close);
                builder.setMessage("Usted denegó los permisos de lectura de datos del dispositivo, " +
                        "Por favor intente de nuevo");
                builder.setCancelable(false);
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Context context = getBaseContext();
                        Intent mStartActivity = context
                                .getPackageManager()
                                .getLaunchIntentForPackage(
                                        context.getPackageName());
                        // Restarts from the app's launch activity. CLEAR_TOP removes the
                        // activities above it when it is already in the task.
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mStartActivity);
                    }
                });

                builder.show();
            }
        }

        if (requestCode == 1000) {
            // Both the first and second results must be granted before the registration screen
            // opens.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(ActividadPrincipal.this, RegistroInspecciones.class));

                //Permisos concedidos
            }
        }

        if (requestCode == 1001) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                startActivity(new Intent(ActividadPrincipal.this, ListadoInspecciones.class));

                //Permisos concedidos
            }
        }

        if (requestCode == 1999) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Code 1999 is the one MyTask requests after a server answered, so a grant moves
                // straight on to the device authorization check.
                permisoAutorizacion2();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActividadPrincipal.this);
                builder.setTitle("Error!");
                builder.setIcon(R.drawable.close);
                builder.setMessage("Usted denegó los permisos de lectura de datos del dispositivo, " +
                        "Por favor intente de nuevo");
                builder.setCancelable(false);
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Context context = getBaseContext();
                        Intent mStartActivity = context
                                .getPackageManager()
                                .getLaunchIntentForPackage(
                                        context.getPackageName());
                        mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(mStartActivity);
                    }
                });

                builder.show();
            }
        }

        if(requestCode==100){
            // Code 100 is requested with storage and camera in that order, so exactly two results
            // are expected and both must be granted.
            if(grantResults.length==2 && grantResults[0]== PackageManager.PERMISSION_GRANTED && grantResults[1]== PackageManager.PERMISSION_GRANTED){
                startActivity(new Intent(ActividadPrincipal.this,VisorReport.class));
                //Permisos concedidos
            }
            else{
                // When either permission is refused, the user is offered the app settings screen
                // to grant them by hand.
                solicitarPermisosManual();
            }
        }
    }

    /**
     * Authorization check used after the startup probe, the same as permisoAutorizacion except
     * that it picks the server from conectadoNube/conectadoLocal, which MyTask set from the probe
     * results.
     */
    public void permisoAutorizacion2(){
        String mac =((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        String macA= MODULO.getMacAddr().toUpperCase();

        // The guard uses this activity's probe flags rather than DETECTOR, but the shared
        // IDENTIFICARIMEI flag still limits it to one check.
        if((conectadoNube || conectadoLocal) && !DETECTOR.IDENTIFICARIMEI && !macA.equals(""))
        {
            String conexionF = "";
            DETECTOR.IDENTIFICARIMEI=true;

            // The cloud string is preferred; the local one is used only when the cloud server did
            // not answer.
            if(conectadoNube){
                conexionF = conPrincipalNube;
            }
            else{
                if(conectadoLocal){
                    conexionF = conPrincipalLocal;
                }
            }

            try {
                StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
                StrictMode.setThreadPolicy(policy);
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
                // As in permisoAutorizacion, the connection and query run on the calling thread,
                // which here is the UI thread inside the permission callback.
                Connection con = DriverManager.getConnection(conexionF);

                CallableStatement cs;
                String sIniciarBase = "{ call MANTENIMIENTO.SPConsulta_Disp_Movil_Autorizado(?,?)}";
                cs = con.prepareCall(sIniciarBase);
                cs.setString(1,macA);
                cs.registerOutParameter(2, Types.BIT);

                cs.execute();

                boolean respuesta = cs.getBoolean(2);

                if (!respuesta) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActividadPrincipal.this);
                    builder.setTitle("Error!");
                    builder.setIcon(R.drawable.close);
                    builder.setMessage("Dispositivo no autorizado, Mac Address: " + macA );
                    builder.setCancelable(false);
                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            System.runFinalization();
                            System.exit(0);
                        }
                    });

                    builder.show();

                }
                con.close();
            }
            catch(SQLException e){
                e.printStackTrace();

                AlertDialog.Builder builder = new AlertDialog.Builder(ActividadPrincipal.this);
                builder.setTitle("Error!");
                builder.setIcon(R.drawable.close);
                builder.setMessage(e.getMessage().toString());
                builder.setCancelable(false);
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        System.runFinalization();
                        System.exit(0);
                    }
                });

                builder.show();
            }
            catch(ClassNotFoundException e){
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(ActividadPrincipal.this);
                builder.setTitle("Error!");
                builder.setIcon(R.drawable.close);
                builder.setMessage(e.getMessage().toString());
                builder.setCancelable(false);
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        System.runFinalization();
                        System.exit(0);
                    }
                });

                builder.show();
            }
            catch(Exception e){
                e.printStackTrace();
                AlertDialog.Builder builder = new AlertDialog.Builder(ActividadPrincipal.this);
                builder.setTitle("Error!");
                builder.setIcon(R.drawable.close);
                builder.setMessage(e.getMessage().toString());
                builder.setCancelable(false);
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        System.runFinalization();
                        System.exit(0);
                    }
                });

                builder.show();
            }
        }

    }

    /**
     * Loads pending inspections from JSON with Gson. An empty or whitespace-only entry leaves the
     * current list unchanged, so a first run with nothing saved keeps the empty list.
     */
    private void recuperarDatosLocales() {

        SharedPreferences preferencias = getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
        Gson gson = new Gson();

        String json = preferencias.getString("ListaRegistrosInspecciones", "");

        if (!json.trim().equals("")) {
            // The TypeToken carries the generic element type, so Gson builds ModeloInspeccion
            // objects instead of generic maps.
            listadoInspecciones = gson.fromJson(json, new TypeToken<ArrayList<ModeloInspeccion>>() {
            }.getType());
        }

    }

    /**
     * Empties the pending list in memory and in storage, where the entry becomes the Gson text
     * "[]" for an empty list.
     */
    private void resetear() {

        listadoInspecciones.clear();

        String json = new Gson().toJson(listadoInspecciones);

        SharedPreferences preferencias = getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putString("ListaRegistrosInspecciones", json);
        editor.commit(); //para guardar

    }

    /**
     * Runs three queries on the cloud connection, each with its own connection and the device MAC
     * as a parameter: branches, categories, then departments. It returns "exito" only when all
     * three succeed; otherwise it returns the message of the last query that failed, and lists
     * from failed queries keep their earlier contents.
     */
    public String obtenerListadoSucursales(){

        // Like the other data methods, it sets a detect-all StrictMode policy on the calling
        // thread, which here is MyTaskListadoDescargar's background thread.
        StrictMode.ThreadPolicy politica = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(politica);

        String miCadena = "";

        try{
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection con = DriverManager.getConnection(conPrincipalNube);

            PreparedStatement cs;
            String sIniciarBase = "{ call SucursalesAPP(?) }";
            cs = con.prepareStatement(sIniciarBase);
            cs.setString(1,MODULO.getMacAddr().trim());
            ResultSet rs;
            rs = cs.executeQuery();
            // Both lists are cleared only after the query has returned rows to read, so a
            // connection failure leaves the previous entries in place.
            listadoDeptos.clear();
            listadoSucursales.clear();

            while(rs.next()){
                ModeloComboBox item = new ModeloComboBox();
                item.setIdMiembro(rs.getString("IdSucursal"));
                item.setTextoMiembro(rs.getString("Sucursal"));
                listadoSucursales.add(item);
            }

            con.close();

        }
        catch(SQLException e){
            e.printStackTrace();
            miCadena = e.getMessage();
        }
        catch(ClassNotFoundException e){
            e.printStackTrace();
            miCadena = e.getMessage();
        }
        catch(Exception e){
            e.printStackTrace();
            miCadena = e.getMessage();
        }

        try{
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection con = DriverManager.getConnection(conPrincipalNube);

            PreparedStatement cs;
            String sIniciarBase = "{ call CategoriasAPP(?) }";
            cs = con.prepareStatement(sIniciarBase);
            cs.setString(1,MODULO.getMacAddr().trim());
            ResultSet rs;
            rs = cs.executeQuery();
            listadoCategorias.clear();

            while(rs.next()){
                ModeloComboBox item = new ModeloComboBox();
                item.setIdMiembro(rs.getString("IdCategoria"));
                item.setTextoMiembro(rs.getString("Categoria"));
                listadoCategorias.add(item);
            }

            con.close();

        }
        catch(SQLException e){
            e.printStackTrace();
            miCadena = e.getMessage();
        }
        catch(ClassNotFoundException e){
            e.printStackTrace();
            miCadena = e.getMessage();
        }
        catch(Exception e){
            e.printStackTrace();
            miCadena = e.getMessage();
        }

        try{

            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection con = DriverManager.getConnection(conPrincipalNube);

            PreparedStatement cs;
            String sIniciarBase = "{ call DepartamentosAPP(?,?,?) }";
            cs = con.prepareStatement(sIniciarBase);
            // The two integer parameters are passed as 0. Each result row carries the department
            // id and name, plus its branch id stored through setFecha and its sede id through
            // setIdMiembro2.
            cs.setInt(1,0);
            cs.setInt(2,0);
            cs.setString(3,MODULO.getMacAddr().trim());
            ResultSet rs;
            rs = cs.executeQuery();
            listadoDeptos.clear();

            while(rs.next()){
                ModeloComboBox item = new ModeloComboBox();
                item.setIdMiembro(rs.getString("IdDepartamento"));
                item.setTextoMiembro(rs.getString("Departamento"));
                item.setFecha(rs.getString("IdSucursal"));
                item.setIdMiembro2(rs.getString("IdSede"));
                listadoDeptos.add(item);
            }

            // "exito" is set only if neither earlier query left an error message; a failure in
            // this query overwrites it in the catch.
            if(miCadena.equals(""))
                miCadena="exito";

            con.close();

        }
        catch(SQLException e){
            e.printStackTrace();
            miCadena = e.getMessage();
        }
        catch(ClassNotFoundException e){
            e.printStackTrace();
            miCadena = e.getMessage();
        }
        catch(Exception e){
            e.printStackTrace();
            miCadena = e.getMessage();
        }

        return miCadena;
    }

    /**
     * Stores the three downloaded lists as JSON under separate keys of ListasLocales, committing
     * each write on its own. It is called only after a download that reported success.
     */
    private void guardarRegistrosLocales() {

        String jsonCategorias = new Gson().toJson(listadoCategorias);

        SharedPreferences preferencias = getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferencias.edit();
        editor.putString("ListaCategorias", jsonCategorias);
        editor.commit(); //para guardar

        String jsonSucursales = new Gson().toJson(listadoSucursales);

        SharedPreferences preferencias2 = getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor2 = preferencias2.edit();
        editor2.putString("ListaSucursales", jsonSucursales);
        editor2.commit(); //para guardar

        String jsonDeptos = new Gson().toJson(listadoDeptos);

        SharedPreferences preferencias3 = getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor3 = preferencias3.edit();
        editor3.putString("ListaDeptos", jsonDeptos);
        editor3.commit(); //para guardar

    }

    /**
     * Inserts one photo row for an inspection through SSO_InspeccionesDetInsert on the cloud
     * server, opening a new connection per photo. It returns "exito", or the exception message on
     * failure.
     */
    public String guardarFoto(int idInspeccion, String foto) {
        String miCadena = "";
        StrictMode.ThreadPolicy politica = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(politica);

        try{
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection con = DriverManager.getConnection(conPrincipalNube);
            PreparedStatement cs;

            //Realizamos llamada al SP:
            String sPA = "{ call SSO_InspeccionesDetInsert(?,?,?) }";
            // The stored procedure is called through a PreparedStatement with the JDBC call escape
            // syntax, since it returns no output parameter.
            cs = con.prepareStatement(sPA);
            cs.setInt(1, idInspeccion);
            // The second argument is always sent as SQL NULL.
            cs.setNull(2,Types.NULL);
            cs.setString(3,foto);
            cs.execute();
            miCadena = "exito";
            con.close();
        }
        catch(SQLException e){
            e.printStackTrace();
            miCadena = e.getMessage();
        }
        catch(ClassNotFoundException e){
            e.printStackTrace();
            miCadena = e.getMessage();
        }
        catch(Exception e){
            e.printStackTrace();
            miCadena = e.getMessage();
        }

        return miCadena;
    }

    /**
     * Inserts one inspection through SSO_InspeccionesInsert and, when the procedure returns a row,
     * uploads each photo under the id in its first column. It returns "exito", or the first error
     * met. The dates must be in the yyyy-mm-dd form that Date.valueOf parses; anything else throws
     * IllegalArgumentException, which the general catch turns into the returned message.
     */
    public String guardar(int idCategoria, int idDepto, String fechaInspeccion, String comentario, String fechaEntrega,
                          String personalInspeccion, List<String> fotos, int idSede) {

        String miCadena = "";
        StrictMode.ThreadPolicy politica = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(politica);

        try{
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection con = DriverManager.getConnection(conPrincipalNube);
            PreparedStatement cs;

            String sPA = "{ call SSO_InspeccionesInsert(?,?,?,?,?,?,?,?) }";
            cs = con.prepareStatement(sPA);
            cs.setInt(1, idCategoria);
            cs.setInt(2, idDepto);
            cs.setDate(3, Date.valueOf(fechaInspeccion));
            cs.setString(4,comentario);
            cs.setDate(5,Date.valueOf(fechaEntrega));
            cs.setString(6,personalInspeccion);
            // The device MAC is sent upper-cased and trimmed along with the inspection.
            cs.setString(7,MODULO.getMacAddr().toUpperCase().trim());
            cs.setInt(8,idSede);

            ResultSet rs = cs.executeQuery();

            // If the procedure returns no row, no photos are uploaded and the result is still
            // "exito".
            if(rs.next()){
                int idInserted = rs.getInt(1);
                for(String Sfoto : fotos) {
                    String respuesta = guardarFoto(idInserted, Sfoto);
                    // The first photo that fails stops the loop; the inspection row stays inserted
                    // and the photo's error is returned after closing this connection.
                    if(!respuesta.trim().equals("exito")){
                        con.close();
                        return respuesta;
                    }
                }
            }
            miCadena = "exito";
            con.close();
        }
        catch(SQLException e){
            e.printStackTrace();
            miCadena = e.getMessage();
        }
        catch(ClassNotFoundException e){
            e.printStackTrace();
            miCadena = e.getMessage();
        }
        catch(Exception e){
            e.printStackTrace();
            miCadena = e.getMessage();
        }
        return miCadena;
    }

    /**
     * Shrinks a bitmap when either side exceeds the target, scaling each axis on its own so the
     * result is about newWidth by newHeight. For example, 2000x1000 to 800x600 gives factors 0.4
     * and 0.6. A 1000x300 image with the same target is stretched vertically by 2.0, so the aspect
     * ratio is not kept.
     */
    public Bitmap redimensionarImagen(Bitmap mBitmap, float newWidth, float newHeight) {
        //Redimensionamos
        int width = mBitmap.getWidth();
        int height = mBitmap.getHeight();

        if(width>newWidth || height>newHeight)
        {
            // newWidth is a float, so this division is floating point and does not truncate to
            // zero.
            float scaleWidth = newWidth / width;
            float scaleHeight = newHeight / height;
            // create a matrix for the manipulation
            Matrix matrix = new Matrix();
            // resize the bit map
            matrix.postScale(scaleWidth, scaleHeight);
            // recreate the new Bitmap
            return Bitmap.createBitmap(mBitmap, 0, 0, width, height, matrix, false);
        }
        else{
            // An image that fits within both limits is returned as the same object, not a copy.
            return mBitmap;
        }
    }

    private void showAlertWithProgressListado(String titulo, String texto) {
        // The banner stays up with a progress bar until the download task calls Alerter.hide, and
        // taps outside it are ignored.
        Alerter.create(ActividadPrincipal.this)
                .setTitle(titulo)
                .setText(texto)

                .enableProgress(true)
                .setIcon(R.drawable.listado)
                .setBackgroundColorRes(R.color.colorPrimary)
                .setProgressColorRes(R.color.fondo_panel)
                .enableInfiniteDuration(true)
                .disableOutsideTouch()
                .show();
    }

    private void showAlertWithProgressSave(String titulo, String texto) {
        // Same persistent banner for the upload, differing only in its icon.
        Alerter.create(ActividadPrincipal.this)
                .setTitle(titulo)
                .setText(texto)
                .enableProgress(true)
                .setBackgroundColorRes(R.color.colorPrimary)
                .setProgressColorRes(R.color.fondo_panel)
                .setIcon(R.drawable.ic_subiendo)
                .enableInfiniteDuration(true)
                .disableOutsideTouch()
                .show();
    }

    private void showAlertExito(String titulo, String texto) {
        // The success banner hides itself after 5000 milliseconds or when swiped away.
        Alerter.create(ActividadPrincipal.this)
                .setTitle(titulo)
                .setText(texto)
                .setDuration(5000)
                .enableSwipeToDismiss()
                .setBackgroundColorRes(R.color.colorPrimary)
                .setIcon(R.drawable.ic_save)
                .show();
    }

    /**
     * Download flow: a persistent banner in onPreExecute, obtenerListadoSucursales on the
     * background thread, then in onPostExecute it saves the lists or shows an error whose OK
     * closes the activity.
     */
    class MyTaskListadoDescargar extends AsyncTask<String, String, String> {

        /**
         * The real result travels in this field instead of the doInBackground return value, which
         * is always an empty string.
         */
        String resultado = "";

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showAlertWithProgressListado("Por favor espere","Descargando los datos de la base de datos....");
        }

        @Override
        protected String doInBackground(String... strings) {

            resultado=obtenerListadoSucursales();

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(Alerter.isShowing()) {
                Alerter.hide();
            }

            // contains is used rather than equals, so any returned text that includes "exito"
            // counts as success.
            if(resultado.contains("exito")) {
                guardarRegistrosLocales();
                showAlertExito("Exito!","Datos descargados satisfactoriamente!");

            }
            else{
                AlertDialog.Builder builder = new AlertDialog.Builder(ActividadPrincipal.this);
                builder.setTitle("Error!");
                builder.setIcon(R.drawable.close);
                builder.setMessage("Error al descargar los datos: " + resultado );
                builder.setCancelable(false);
                builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // After a failed download, OK finishes this activity.
                        finish();
                    }
                });

                builder.show();
            }
        }
    }

    /**
     * Upload flow: loads pending inspections, uploads them in order with guardar, and stops at the
     * first failure. The failing item and those after it are kept and saved for the next attempt,
     * and a full success clears the stored list in onPostExecute.
     */
    class MyTaskSincronizar extends AsyncTask<String, String, String> {

        /**
         * Keeps the result of the last guardar call; it stays empty when there was nothing to
         * upload.
         */
        String resultado = "";

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            showAlertWithProgressSave("Por favor espere","Sincronizando los datos!");
        }

        @Override
        protected String doInBackground(String... strings) {

            recuperarDatosLocales();

                    for(ModeloInspeccion mi:listadoInspecciones){

                        // The inspection date is read from the field directly while the other
                        // values use getters; guardar needs it in yyyy-mm-dd form.
                        resultado = guardar(mi.getIdCategoria(), mi.getIdDepto(), mi.fechaInspeccion,
                                mi.getComentario(), mi.getFechaEntrega(), mi.getPersonalInspeccion(), mi.getImagenes2(), mi.getIdSede());

                        if(!resultado.trim().equals("exito"))
                        {
                            // Las que ya se subieron salen del teléfono, para no subirlas otra vez
                            listadoInspecciones.subList(0, listadoInspecciones.indexOf(mi)).clear();
                            getSharedPreferences("ListasLocales", Context.MODE_PRIVATE).edit()
                                    .putString("ListaRegistrosInspecciones", new Gson().toJson(listadoInspecciones)).commit();
                            return "";
                        }

                    }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(Alerter.isShowing()) {
                Alerter.hide();
            }

            if(resultado.contains("exito")) {
                // The count is taken before resetear empties the list, so the message shows how
                // many inspections were uploaded.
                showAlertExito("Exito!","Datos sincronizados satisfactoriamente!\nInspecciones: " + listadoInspecciones.size());
                resetear();
            }
            else{
                // An empty list means the loop never ran, so resultado is still empty and the
                // "nothing to sync" message is shown instead of an error.
                if(listadoInspecciones.size()==0)
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActividadPrincipal.this);
                    builder.setTitle("Error!");
                    builder.setIcon(R.drawable.close);
                    builder.setMessage("No hay datos para sincronizar!" );
                    builder.setCancelable(false);
                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    builder.show();
                }
                else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActividadPrincipal.this);
                    builder.setTitle("Error!");
                    builder.setIcon(R.drawable.close);
                    builder.setMessage("Error al sincronizar los datos: " + resultado );
                    builder.setCancelable(false);
                    builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // On an upload error, OK finishes the activity; the remaining
                            // inspections were already saved by doInBackground.
                            finish();
                        }
                    });

                    builder.show();
                }
            }
        }
    }

    /**
     * Startup probe task: it shows a blocking progress dialog, runs IniciarApp2 in the background,
     * and then either opens the server configuration flow or requests the phone-state permission
     * that leads to the authorization check.
     */
    class MyTask extends AsyncTask<String, String, String> {

        ProgressDialog pd;

        String resultado;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pd = new ProgressDialog(ActividadPrincipal.this);
            pd.setMessage("Estableciendo conexión con el Servidor");
            pd.setIcon(R.drawable.server);
            pd.setTitle("Por favor espere");
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected String doInBackground(String... strings) {

            // The probe flags it sets are read in onPostExecute, after the background work has
            // finished.
            IniciarApp2();

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            pd.dismiss();

            // With no server answering, the config dialog or exit alert is shown and every
            // DETECTOR flag is cleared.
            if (!respondioNube && !respondioLocal) {
                IngresoInicialServidor();
                DETECTOR.DETECTAR = false;
                DETECTOR.DISPONIBLE1 = false;
                DETECTOR.DISPONIBLE2 = false;

            } else {
                if (respondioNube || respondioLocal) {
                    conectadoNube=respondioNube;
                    conectadoLocal=respondioLocal;
                    // Request code 1999 routes the result to permisoAutorizacion2 in
                    // onRequestPermissionsResult, and the conectado flags set just above tell it
                    // which server to use.
                    ActivityCompat.requestPermissions(ActividadPrincipal.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 1999);
                }

            }
        }
    }

    /**
     * Returns true when runtime permissions do not apply (API below 23) or both camera and storage
     * are granted. Otherwise it shows a rationale or requests them with code 100, returns false,
     * and leaves the next step to onRequestPermissionsResult.
     */
    private boolean validaPermisos() {

        if(Build.VERSION.SDK_INT<23){
            return true;
        }

        if((checkSelfPermission(CAMERA) == PackageManager.PERMISSION_GRANTED)&&(checkSelfPermission(WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)){
            //Permisos concedidos
            return true;
        }

        // The rationale is shown when the system reports that either permission was denied before;
        // otherwise the request goes straight out.
        if((shouldShowRequestPermissionRationale(CAMERA)) || (shouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE))){
            cargarDialogoRecomendacion();
        }
        else{
            requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE,CAMERA},100);
        }

        return false;
    }

    /**
     * Explains why permissions are needed and re-requests the same two with code 100 when the user
     * accepts. It is only reached from validaPermisos after the API-23 check.
     */
    private void cargarDialogoRecomendacion() {

        AlertDialog.Builder dialogo = new AlertDialog.Builder(ActividadPrincipal.this);
        dialogo.setTitle("Permisos Desactivados");
        dialogo.setMessage("Debe aceptar los permisos para el correcto funcionamiento de la App");

        dialogo.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            // requestPermissions on an activity exists from API 23, which the annotation records
            // for this callback.
            @RequiresApi(api = Build.VERSION_CODES.M)
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                requestPermissions(new String[]{WRITE_EXTERNAL_STORAGE,CAMERA},100);
            }
        });
        dialogo.show();
    }

    /**
     * Offers "si" or "no": "si" opens this app's system settings page so permissions can be
     * granted by hand, and "no" shows a toast and closes the list.
     */
    private void solicitarPermisosManual() {

        final CharSequence[] opciones={"si","no"};
        final AlertDialog.Builder alertOpciones=new AlertDialog.Builder(ActividadPrincipal.this);
        alertOpciones.setTitle("¿Desea configurar los permisos de forma manual?");
        alertOpciones.setItems(opciones, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (opciones[i].equals("si")){
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    // The URI takes the form "package:" followed by the app's package name, which
                    // the settings page uses to show this app's details.
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }else{
                    Toast.makeText(getApplicationContext(),"Los permisos no fueron aceptados",Toast.LENGTH_SHORT).show();
                    dialogInterface.dismiss();
                }
            }
        });
        alertOpciones.show();
    }
}
