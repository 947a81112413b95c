/*
 * Loads both server lists, shows each in a spinner preselected on the saved principal, and on save
 * writes the selected names back. The static helpers listaServidores and posicionEnLista parse the
 * comma-separated lists and find names regardless of case. ActividadConfigNueva and
 * ActividadEliminarConfig reuse them, so all three screens read the lists the same way.
 */
package com.dev.marciomartinez.inspecciones;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

// Configuración principal: elige, entre los servidores guardados de cada lista (SERVIDORESNUBE,
// SERVIDORESLOCAL), el servidor principal de la nube y el local, y los guarda en SERVIDORNUBE y
// SERVIDORLOCA ("nombre"), que ActividadPrincipal.onCreate y Login leen para conectarse.
public class ActividadConfigPrincipal extends AppCompatActivity {

    Spinner cboServidorNube;
    Spinner cboServidorLocal;

    /**
     * Replaced in onCreate by the parsed lists; Guardar reads them only to check whether both are
     * empty.
     */
    List<String> listadoNube = new ArrayList<>();
    List<String> listadoLocal = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_principal);

        setTitle("Configuración principal");

        cboServidorNube = (Spinner) findViewById(R.id.cboServidorNube);
        cboServidorLocal = (Spinner) findViewById(R.id.cboServidorLocal);

        SharedPreferences preferencias = getSharedPreferences("SERVIDORESNUBE", Context.MODE_PRIVATE);
        listadoNube = listaServidores(preferencias.getString("servidores", ""));

        SharedPreferences preferencias2 = getSharedPreferences("SERVIDORESLOCAL", Context.MODE_PRIVATE);
        listadoLocal = listaServidores(preferencias2.getString("servidores", ""));

        // Name of the current principal; "" when none has been saved.
        SharedPreferences preferences = getSharedPreferences("SERVIDORNUBE", Context.MODE_PRIVATE);
        String nombreServer = preferences.getString("nombre", "");

        SharedPreferences preferences2 = getSharedPreferences("SERVIDORLOCA", Context.MODE_PRIVATE);
        String nombreServer2 = preferences2.getString("nombre", "");

        llenarCombo(cboServidorNube, listadoNube, nombreServer);
        llenarCombo(cboServidorLocal, listadoLocal, nombreServer2);

        Button btnGuardar = (Button) findViewById(R.id.btnGuardar);
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Guardar();
            }
        });
    }

    /**
     * The principal's name is matched regardless of case. If it is not in the list, for example
     * after it was deleted, the spinner keeps the adapter's default selection.
     */
    public void llenarCombo(Spinner combo, List<String> listado, String nombrePrincipal) {
        ArrayAdapter<String> adaptador = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, listado);
        adaptador.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        combo.setAdapter(adaptador);

        int posicion = posicionEnLista(listado, nombrePrincipal);
        if (posicion >= 0)
            combo.setSelection(posicion);
    }

    public void Guardar() {

        // If only one list is empty, its spinner has no selected item, and that principal is saved
        // as "".
        if (listadoNube.isEmpty() && listadoLocal.isEmpty()) {
            MODULO.mostrarMensaje(ActividadConfigPrincipal.this, "Validación", "No hay servidores guardados", false);
            return;
        }

        // Una lista vacía deja ese servidor principal sin nombre
        String nombreNube = "";
        if (cboServidorNube.getSelectedItem() != null)
            nombreNube = cboServidorNube.getSelectedItem().toString();

        String nombreLocal = "";
        if (cboServidorLocal.getSelectedItem() != null)
            nombreLocal = cboServidorLocal.getSelectedItem().toString();

        // Both files are always rewritten, so saving replaces both principals even if only one
        // spinner changed.
        SharedPreferences sharedPreferences = getSharedPreferences("SERVIDORNUBE", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor3 = sharedPreferences.edit();
        editor3.putString("nombre", nombreNube);
        editor3.commit();

        SharedPreferences sharedPreferences2 = getSharedPreferences("SERVIDORLOCA", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor4 = sharedPreferences2.edit();
        editor4.putString("nombre", nombreLocal);
        editor4.commit();

        MODULO.mostrarMensaje(ActividadConfigPrincipal.this, "Exito", "Servidores principales guardados con exito!", true);
    }

    // Nombres de la lista separada por comas, sin espacios, sin vacíos ni repetidos
    public static List<String> listaServidores(String servidoresGuardados) {
        // Example: "A, b ,,a," splits into "A", " b ", "", "a"; trimming drops the blank and the
        // later "a" duplicates "A", giving ["A", "b"]. An empty input yields an empty list.
        List<String> listado = new ArrayList<>();
        String[] cadenaDatos = servidoresGuardados.split(",");
        for (int i = 0; i < cadenaDatos.length; i++) {
            String dato = cadenaDatos[i].trim();
            if (!dato.equals("") && posicionEnLista(listado, dato) < 0)
                listado.add(dato);
        }
        return listado;
    }

    public static int posicionEnLista(List<String> listado, String nombre) {
        // Example: list ["SEDE1", "Local"] and " local " returns 1; no match returns -1. nombre
        // must not be null.
        String nombreDato = nombre.trim().toUpperCase();
        for (int i = 0; i < listado.size(); i++) {
            if (listado.get(i).trim().toUpperCase().equals(nombreDato))
                return i;
        }
        return -1;
    }

}
