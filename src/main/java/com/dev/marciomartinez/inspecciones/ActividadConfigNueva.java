/*
 * Collects a named server's connection data, tests it in the background, and saves it only if the
 * tested connection string equals the one built from the current fields. Comprobar stores the
 * string it tested in conexionComprobada when the probe returns no exception. Guardar rebuilds the
 * string and refuses to save unless it matches, so editing any field after a test forces a new
 * test. Guardar also uppercases the name and rejects names found in either list. It then writes
 * the server's own preferences file and appends the name to the list picked by the radio button.
 */
package com.dev.marciomartinez.inspecciones;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

// Configuración nueva: guarda un servidor con nombre (de la nube o local). Sus datos van a un
// archivo de preferencias con el nombre del servidor (miIp, miPuerto, miBaseDatos, miUsuario,
// miContra) y el nombre se agrega a la lista SERVIDORESNUBE o SERVIDORESLOCAL ("servidores",
// separados por comas), como lo hace ActividadPrincipal.IngresoInicialServidor.
public class ActividadConfigNueva extends AppCompatActivity {

    /**
     * Its text is trimmed and uppercased by Guardar before it is checked or used as a file name.
     */
    EditText eTxtNombre;
    /**
     * Only rbNube.isChecked() is ever read; whenever it is false the server is treated as local.
     */
    RadioButton rbNube;
    RadioButton rbLocal;
    EditText eTxtDirecIp;
    EditText eTxtPuerto;
    EditText eTxtBaseDatos;
    EditText eTxtUsuario;
    EditText eTxtContra;

    // Cadena de conexión que Comprobar abrió con exito; Guardar la compara con la de los datos actuales
    String conexionComprobada = "";

    /**
     * Only binds views and wires the buttons; nothing is loaded from preferences, so the form
     * always starts empty.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_nueva);

        setTitle("Configuración nueva");

        eTxtNombre = (EditText) findViewById(R.id.txtNombreServidor);
        rbNube = (RadioButton) findViewById(R.id.rbNube);
        rbLocal = (RadioButton) findViewById(R.id.rbLocal);
        eTxtDirecIp = (EditText) findViewById(R.id.txtDireccionIp);
        eTxtPuerto = (EditText) findViewById(R.id.txtPuerto);
        eTxtBaseDatos = (EditText) findViewById(R.id.txtBaseDatos);
        eTxtUsuario = (EditText) findViewById(R.id.txtUsuario);
        eTxtContra = (EditText) findViewById(R.id.txtContrasena);

        Button btnComprobar = (Button) findViewById(R.id.btnComprobar);
        Button btnGuardar = (Button) findViewById(R.id.btnGuardar);

        btnComprobar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Comprobar();
            }
        });

        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Guardar();
            }
        });
    }

    /**
     * True only when all five connection fields are non-blank after trimming, so spaces alone
     * count as empty. The server name is not checked here; Guardar checks it separately.
     */
    public boolean datosConexionLlenos() {
        return !eTxtDirecIp.getText().toString().trim().equals("") && !eTxtPuerto.getText().toString().trim().equals("")
                && !eTxtBaseDatos.getText().toString().trim().equals("") && !eTxtUsuario.getText().toString().trim().equals("")
                && !eTxtContra.getText().toString().trim().equals("");
    }

    /**
     * Every field is trimmed first, so " 1433" and "1433" build the same string and Guardar's
     * comparison ignores surrounding spaces.
     */
    public String cadenaConexion() {
        return MODULO.cadenaConexion(eTxtDirecIp.getText().toString().trim(), eTxtPuerto.getText().toString().trim(),
                eTxtBaseDatos.getText().toString().trim(), eTxtUsuario.getText().toString().trim(), eTxtContra.getText().toString().trim());
    }

    public void Comprobar() {

        // Clearing the stored string keeps a later Guardar from relying on an earlier successful
        // test.
        if (!datosConexionLlenos()) {
            conexionComprobada = "";
            MODULO.mostrarMensaje(ActividadConfigNueva.this, "Validación", "Debe ingresar los datos correspondientes", false);
            return;
        }

        // Captured once before the task starts, so the value stored on success is the string
        // actually probed, even if the fields change while the probe runs.
        final String conec = cadenaConexion();

        // La conexión se prueba en segundo plano, no en el hilo principal
        final ProgressDialog pd = ProgressDialog.show(ActividadConfigNueva.this, "Por favor espere", "Comprobando la conexión con el servidor");
        new AsyncTask<String, String, Exception>() {
            @Override
            protected Exception doInBackground(String... strings) {
                // probarConexion returns null on success and the exception otherwise; that value
                // reaches onPostExecute on the main thread.
                return ActividadPrincipal.probarConexion(conec);
            }

            @Override
            protected void onPostExecute(Exception error) {
                pd.dismiss();

                if (error == null) {
                    // Remembers the exact string that connected; Guardar compares against it.
                    conexionComprobada = conec;

                    // The radio button only changes the message text; the test is the same for
                    // cloud and local.
                    if (rbNube.isChecked())
                        MODULO.mostrarMensaje(ActividadConfigNueva.this, "Exito", "Conexión establecida con exito (Servidor Nube)", false);
                    else
                        MODULO.mostrarMensaje(ActividadConfigNueva.this, "Exito", "Conexión establecida con exito (Servidor Local)", false);

                } else {
                    error.printStackTrace();

                    // A failed test clears the stored string, so Guardar will ask for a new test.
                    conexionComprobada = "";

                    if (rbNube.isChecked())
                        MODULO.mostrarMensaje(ActividadConfigNueva.this, "Error en la Conexión", "Algunos de los datos son incorrectos de la configuración del servidor de la nube", false);
                    else
                        MODULO.mostrarMensaje(ActividadConfigNueva.this, "Error en la Conexión", "Algunos de los datos son incorrectos de la configuración del servidor local", false);
                }
            }
        }.execute();
    }

    /**
     * Checks run in this order: missing data, duplicate name, untested connection. Only after all
     * of them pass are the server file and the list written.
     */
    public void Guardar() {

        // Example: " sede1 " becomes "SEDE1". posicionEnLista also compares in uppercase, so the
        // duplicate check ignores case.
        String nombre = eTxtNombre.getText().toString().trim().toUpperCase();

        if (nombre.equals("") || !datosConexionLlenos()) {
            MODULO.mostrarMensaje(ActividadConfigNueva.this, "Validación", "Debe ingresar los datos correspondientes", false);
            return;
        }

        SharedPreferences preferencias = getSharedPreferences("SERVIDORESNUBE", Context.MODE_PRIVATE);
        String servidoresGuardadosNube = preferencias.getString("servidores", "");

        SharedPreferences preferencias2 = getSharedPreferences("SERVIDORESLOCAL", Context.MODE_PRIVATE);
        String servidoresGuardadosLocal = preferencias2.getString("servidores", "");

        // Cada servidor tiene su propio archivo con su nombre: un nombre de la otra lista lo sobrescribiría
        if (ActividadConfigPrincipal.posicionEnLista(ActividadConfigPrincipal.listaServidores(servidoresGuardadosNube), nombre) >= 0
                || ActividadConfigPrincipal.posicionEnLista(ActividadConfigPrincipal.listaServidores(servidoresGuardadosLocal), nombre) >= 0) {
            MODULO.mostrarMensaje(ActividadConfigNueva.this, "Validación", "Ya existe un servidor con ese nombre", false);
            return;
        }

        // Example: test with port 1433, then change it to 1434; the strings differ, so saving is
        // refused until Comprobar runs again.
        if (!conexionComprobada.equals(cadenaConexion())) {
            if (rbNube.isChecked())
                MODULO.mostrarMensaje(ActividadConfigNueva.this, "Comprobar", "Debe comprobar la conexión con el servidor de la nube", false);
            else
                MODULO.mostrarMensaje(ActividadConfigNueva.this, "Comprobar", "Debe comprobar la conexión con el servidor local", false);
            return;
        }

        // The preferences file is named after the uppercased server name; commit writes it
        // synchronously before the list is updated.
        SharedPreferences prefe = getSharedPreferences(nombre, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefe.edit();
        editor.putString("miIp", eTxtDirecIp.getText().toString().trim());
        editor.putString("miPuerto", eTxtPuerto.getText().toString().trim());
        editor.putString("miBaseDatos", eTxtBaseDatos.getText().toString().trim());
        editor.putString("miUsuario", eTxtUsuario.getText().toString().trim());
        editor.putString("miContra", eTxtContra.getText().toString().trim());
        editor.commit(); //para guardar

        String mensaje;
        // Appends to the list string read before validation, using the same preferences objects
        // loaded above.
        if (rbNube.isChecked()) {
            SharedPreferences.Editor editore = preferencias.edit();
            editore.putString("servidores", agregarALista(servidoresGuardadosNube, nombre));
            editore.commit();
            mensaje = "Configuración del servidor de la nube guardada con exito!";
        } else {
            SharedPreferences.Editor editore2 = preferencias2.edit();
            editore2.putString("servidores", agregarALista(servidoresGuardadosLocal, nombre));
            editore2.commit();
            mensaje = "Configuración del servidor local guardada con exito!";
        }

        MODULO.mostrarMensaje(ActividadConfigNueva.this, "Exito", mensaje, true);
    }

    /**
     * Example: "A,B" gives "A,B,C,", "A," gives "A,C," and "" gives "C,". No duplicate check is
     * made here; Guardar checks for duplicates before calling it.
     */
    public static String agregarALista(String servidoresGuardados, String nombre) {
        String lista = servidoresGuardados.trim();
        if (!lista.equals("") && !lista.endsWith(","))
            lista = lista + ",";
        return lista + nombre + ",";
    }

}
