/*
 * Signs in against the saved principal servers, trying the cloud one first and then the local one.
 * click checks both fields and starts MyTaskLogin; its doInBackground runs iniciarSesion off the
 * main thread, and its onPostExecute picks the next step from the result code. A successful login
 * stores the admin flags in MODULO and in ListasLocales. It also records the working connection
 * string and sets the matching DETECTOR flag. Without a reachable or configured server the main
 * screen still opens, and MODULO.SINCONEXION is true only when servers exist but none connected.
 */
package com.dev.marciomartinez.inspecciones;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

public class Login extends AppCompatActivity {

    /**
     * Static and set only by a successful login on that server; it stays "" otherwise.
     */
    public static String conPrincipalNube = "";
    public static String conPrincipalLocal = "";

    @BindView(R.id.tfbUsuario)
    TextFieldBoxes tfbUsuario;
    @BindView(R.id.tfbContrasena)
    TextFieldBoxes tfbContrasena;
    @BindView(R.id.txtUsuario)
    ExtendedEditText txtUsuario;
    @BindView(R.id.txtContrasena)
    ExtendedEditText txtContrasena;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.btnIniciar)
    public void click(View view) {
        String usuario = txtUsuario.getText().toString().trim();
        String contrasena = txtContrasena.getText().toString().trim();
        if (!usuario.equals("")) {
            if (!contrasena.equals("")) {
                new MyTaskLogin().execute(usuario, contrasena);
            } else {
                tfbContrasena.setError("Ingrese la contraseña", true);
            }
        } else {
            tfbUsuario.setError("Ingrese el usuario", true);
        }
    }

    // Cadena jTDS del servidor guardado como principal (igual que ActividadPrincipal.onCreate); "" si no hay
    private String cadenaConexion(String archivoPrincipal) {
        // Returns "" when the principal's server file has no miIp, for example after
        // ActividadEliminarConfig cleared it.
        String nombreServer = getSharedPreferences(archivoPrincipal, Context.MODE_PRIVATE).getString("nombre", "");
        SharedPreferences prefe = getSharedPreferences(nombreServer.trim(), Context.MODE_PRIVATE);
        if (prefe.getString("miIp", "").equals("")) {
            return "";
        }
        return MODULO.cadenaConexion(prefe.getString("miIp", ""), prefe.getString("miPuerto", ""), prefe.getString("miBaseDatos", ""),
                prefe.getString("miUsuario", ""), prefe.getString("miContra", ""));
    }

    // Inicia sesión en el primer servidor que responde: "exito", "incorrecto", "sinconexion", "sinservidor" o el error
    public String iniciarSesion(String usuario, String contrasena) {
        // The policy applies to the calling thread, the AsyncTask worker when called from
        // doInBackground.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(policy);
        // Index 0 is the cloud server and is tried first; the local server is used only if the
        // cloud one is not configured or fails to connect.
        String[] cadenas = {cadenaConexion("SERVIDORNUBE"), cadenaConexion("SERVIDORLOCA")};
        if (cadenas[0].equals("") && cadenas[1].equals("")) {
            return "sinservidor";
        }
        for (int i = 0; i < cadenas.length; i++) {
            if (cadenas[i].equals("")) continue;
            Connection con;
            try {
                Class.forName("net.sourceforge.jtds.jdbc.Driver");
                // Six seconds, set globally on DriverManager, bounds the wait for each connection
                // attempt.
                DriverManager.setLoginTimeout(6);
                con = DriverManager.getConnection(cadenas[i]);
            } catch (Exception e) {
                // A failed connection moves on to the next server; if both fail the loop ends with
                // "sinconexion".
                continue;
            }
            try {
                // The stored procedure receives user, password and the uppercased, trimmed MAC
                // address; any returned row counts as accepted.
                PreparedStatement cs = con.prepareStatement("{ call LoginAPP(?,?,?) }");
                cs.setString(1, usuario);
                cs.setString(2, contrasena);
                cs.setString(3, MODULO.getMacAddr().toUpperCase().trim());
                ResultSet rs = cs.executeQuery();
                // No row returns "incorrecto" at once; once a server connects, its answer is final
                // and the other server is not tried.
                if (!rs.next()) {
                    con.close();
                    return "incorrecto";
                }
                MODULO.ES_ADMIN = rs.getBoolean("EsAdmin");
                MODULO.ES_SEMIN_ADMIN = rs.getBoolean("EsSemiAdmin");
                con.close();
            } catch (Exception e) {
                e.printStackTrace();
                // Errors after connecting return the exception message, which onPostExecute shows
                // as a login error.
                return e.getMessage();
            }
            // The admin flags are also kept in ListasLocales, committed before the result is
            // returned.
            getSharedPreferences("ListasLocales", Context.MODE_PRIVATE).edit()
                    .putBoolean("EsAdmin", MODULO.ES_ADMIN)
                    .putBoolean("EsSemiAdmin", MODULO.ES_SEMIN_ADMIN)
                    .commit();
            // Example: cloud fails and local connects, so i is 1; conPrincipalLocal gets
            // cadenas[1] and DISPONIBLE2 becomes true, while DISPONIBLE1 is untouched.
            if (i == 0) {
                conPrincipalNube = cadenas[0];
                DETECTOR.DISPONIBLE1 = true;
            } else {
                conPrincipalLocal = cadenas[1];
                DETECTOR.DISPONIBLE2 = true;
            }
            return "exito";
        }
        return "sinconexion";
    }

    /**
     * The outcome travels in the resultado field: doInBackground returns "", and onPostExecute
     * ignores its argument and reads the field, which is set by then.
     */
    class MyTaskLogin extends AsyncTask<String, String, String> {
        ProgressDialog pd;
        String resultado = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(Login.this);
            pd.setMessage("Iniciando sesión");
            pd.setIcon(R.drawable.server);
            pd.setTitle("Por favor espere");
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            pd.setCancelable(false);
            pd.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            resultado = iniciarSesion(strings[0], strings[1]);
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pd.dismiss();
            // Three codes open the main screen; SINCONEXION is true only for "sinconexion", so
            // "sinservidor" enters with it false.
            if (resultado.equals("exito") || resultado.equals("sinconexion") || resultado.equals("sinservidor")) {
                MODULO.SINCONEXION = resultado.equals("sinconexion");
                startActivity(new Intent(Login.this, ActividadPrincipal.class));
                finish();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(Login.this);
                builder.setTitle("Error!");
                builder.setIcon(R.drawable.close);
                // "incorrecto" gets a fixed message; any other string is an exception message and
                // is shown after the prefix.
                builder.setMessage(resultado.equals("incorrecto") ? "Usuario o contraseña incorrectos" : "Error al iniciar sesión: " + resultado);
                builder.setNegativeButton("OK", null);
                builder.show();
            }
        }
    }
}
