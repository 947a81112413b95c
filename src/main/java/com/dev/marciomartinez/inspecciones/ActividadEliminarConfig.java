/*
 * Lets the user choose cloud or local, lists that type's saved servers, and removes the chosen one
 * after confirmation. archivoLista and archivoPrincipal read rbNube each time they are called, so
 * the spinner and the files edited always follow the current radio state. Eliminar rewrites the
 * list without the name and clears the server's own file. It also resets the principal if the name
 * matches, then reloads the spinner.
 */
package com.dev.marciomartinez.inspecciones;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

// Eliminar configuración: quita un servidor guardado (de la nube o local) de su lista, limpia su
// archivo de preferencias y, si era el principal, deja vacío el "nombre" de SERVIDORNUBE o SERVIDORLOCA.
public class ActividadEliminarConfig extends AppCompatActivity {

    RadioButton rbNube;
    RadioButton rbLocal;
    Spinner cboServidor;

    List<String> listadoServidores = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eliminar_config);

        setTitle("Eliminar configuración");

        rbNube = (RadioButton) findViewById(R.id.rbNube);
        rbLocal = (RadioButton) findViewById(R.id.rbLocal);
        cboServidor = (Spinner) findViewById(R.id.cboServidor);

        CargarServidores();

        // Reloads whenever rbNube's checked state changes, in either direction.
        rbNube.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                CargarServidores();
            }
        });

        Button btnEliminar = (Button) findViewById(R.id.btnEliminar);
        btnEliminar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Confirmar();
            }
        });
    }

    /**
     * Same list files that ActividadConfigNueva appends to.
     */
    public String archivoLista() {
        return rbNube.isChecked() ? "SERVIDORESNUBE" : "SERVIDORESLOCAL";
    }

    /**
     * Same principal files that ActividadConfigPrincipal writes and Login reads.
     */
    public String archivoPrincipal() {
        return rbNube.isChecked() ? "SERVIDORNUBE" : "SERVIDORLOCA";
    }

    /**
     * Reads the list fresh on each call, and the new adapter sets the selection back to the start.
     */
    public void CargarServidores() {
        SharedPreferences preferencias = getSharedPreferences(archivoLista(), Context.MODE_PRIVATE);
        listadoServidores = ActividadConfigPrincipal.listaServidores(preferencias.getString("servidores", ""));

        ArrayAdapter<String> adaptador = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listadoServidores);
        adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cboServidor.setAdapter(adaptador);
    }

    public void Confirmar() {

        // A null selected item means the current list is empty.
        if (cboServidor.getSelectedItem() == null) {
            MODULO.mostrarMensaje(ActividadEliminarConfig.this, "Validación", "Debe seleccionar un servidor", false);
            return;
        }

        // Captured before the dialog opens; the "Si" listener uses this value.
        final String nombre = cboServidor.getSelectedItem().toString();

        AlertDialog.Builder builder = new AlertDialog.Builder(ActividadEliminarConfig.this);
        builder.setTitle("Eliminar");
        builder.setMessage("¿Desea eliminar el servidor " + nombre + "?");
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Deletion happens only on "Si"; "No" just closes the dialog.
                Eliminar(nombre);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public void Eliminar(String nombre) {

        // Quitar el nombre de su lista
        SharedPreferences preferencias = getSharedPreferences(archivoLista(), Context.MODE_PRIVATE);
        // Example: with "A,B,C," and nombre "b", the rebuilt string is "A,C,". Matching ignores
        // case, and removing the last name leaves "".
        List<String> listado = ActividadConfigPrincipal.listaServidores(preferencias.getString("servidores", ""));
        String servidores = "";
        for (String dato : listado) {
            if (!dato.trim().toUpperCase().equals(nombre.trim().toUpperCase()))
                servidores = servidores + dato + ",";
        }
        SharedPreferences.Editor editore = preferencias.edit();
        editore.putString("servidores", servidores);
        editore.commit();

        // Limpiar el archivo de datos del servidor
        SharedPreferences prefe = getSharedPreferences(nombre.trim(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefe.edit();
        editor.clear();
        editor.commit();

        // Si era el principal, ya no hay principal de ese tipo
        SharedPreferences sharedPreferences = getSharedPreferences(archivoPrincipal(), Context.MODE_PRIVATE);
        String nombrePrincipal = sharedPreferences.getString("nombre", "");
        // Compared regardless of case, like the list removal above.
        if (nombrePrincipal.trim().toUpperCase().equals(nombre.trim().toUpperCase())) {
            SharedPreferences.Editor editor3 = sharedPreferences.edit();
            editor3.putString("nombre", "");
            editor3.commit();
        }

        // Reload so the deleted name disappears from the spinner.
        CargarServidores();

        MODULO.mostrarMensaje(ActividadEliminarConfig.this, "Exito", "Servidor eliminado con exito!", false);
    }
}
