// Stand-in for the view library com.dev.marciomartinez.libdesignmarciomartinez (not published):
// written for this project from the app's calls, not the library's code.
package com.dev.marciomartinez.libdesignmarciomartinez;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A labelled Spinner (android:hint is the label) over a list shown with the item layout the app
 * gives. The listener gets the chosen item whenever the selected position changes.
 */
public class ElementoSpinner extends LinearLayout {
    private final Spinner spinner;
    private OnValorCambioListener oyente;
    private int avisada = AdapterView.INVALID_POSITION;

    public ElementoSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.libdesign_spinner, this, true);
        spinner = findViewById(R.id.libdesign_spinner);
        TextView etiqueta = findViewById(R.id.libdesign_etiqueta);
        CharSequence hint = leerHint(context, attrs);
        etiqueta.setText(hint);
        etiqueta.setVisibility(hint == null ? GONE : VISIBLE);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                avisar(position);
            }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        });
    }

    /** The android:hint the app's layout gives the view (its label or its field's hint). */
    static CharSequence leerHint(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
        CharSequence hint = a.getText(0);
        a.recycle();
        return hint;
    }

    /** Shows a copy of the list; the first item becomes selected (and is told to the listener). */
    public void setListadoConstruir(List<?> listado, int layoutElemento) {
        ArrayAdapter<Object> adaptador = new ArrayAdapter<>(getContext(), layoutElemento, new ArrayList<Object>(listado));
        adaptador.setDropDownViewResource(layoutElemento);
        avisada = AdapterView.INVALID_POSITION;
        spinner.setAdapter(adaptador);
        avisar(spinner.getSelectedItemPosition());
    }

    /** The selected item, or null when the list is empty or not built yet. */
    public Object getValor() {
        return spinner.getSelectedItem();
    }

    public void setElemento(int posicion) {
        spinner.setSelection(posicion);
        avisar(spinner.getSelectedItemPosition());
    }

    public void setOnValorCambio(OnValorCambioListener oyente) {
        this.oyente = oyente;
    }

    // The Spinner reports a selection only after its next layout; setListadoConstruir and
    // setElemento tell it at once, so the same position is told once only.
    private void avisar(int posicion) {
        if (posicion < 0 || posicion == avisada || spinner.getAdapter() == null
                || posicion >= spinner.getAdapter().getCount()) return;
        avisada = posicion;
        if (oyente != null) oyente.onValorCambio(spinner.getAdapter().getItem(posicion));
    }
}
