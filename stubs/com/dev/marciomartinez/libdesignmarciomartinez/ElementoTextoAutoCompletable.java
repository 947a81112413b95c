// Stand-in for the view library com.dev.marciomartinez.libdesignmarciomartinez (not published):
// written for this project from the app's calls, not the library's code.
package com.dev.marciomartinez.libdesignmarciomartinez;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * An AutoCompleteTextView over a list (android:hint is its hint). Its value is the item picked
 * from the drop-down or set by setElemento; typing alone does not change it.
 */
public class ElementoTextoAutoCompletable extends LinearLayout {
    private final AutoCompleteTextView campo;
    private List<Object> elementos = new ArrayList<>();
    private Object valor;

    public ElementoTextoAutoCompletable(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.libdesign_autocompletable, this, true);
        campo = findViewById(R.id.libdesign_autocompletable);
        campo.setHint(ElementoSpinner.leerHint(context, attrs));
        // The drop-down's (filtered) adapter says which item sits at the picked position.
        campo.setOnItemClickListener((parent, vista, posicion, id) -> valor = campo.getAdapter().getItem(posicion));
    }

    /** Offers a copy of the list, filtered after {@code umbral} typed characters; clears the value. */
    public void setListadoConstruir(List<?> listado, int umbral) {
        elementos = new ArrayList<Object>(listado);
        campo.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_dropdown_item_1line, elementos));
        campo.setThreshold(umbral);
        valor = null;
    }

    /** Picks the item at that position of the list: it becomes the value and the text (no such item: nothing). */
    public void setElemento(int posicion) {
        if (posicion < 0 || posicion >= elementos.size()) return;
        valor = elementos.get(posicion);
        campo.setText(String.valueOf(valor), false);
    }

    public Object getValor() {
        return valor;
    }

    public String getTexto() {
        return campo.getText().toString();
    }

    public boolean tieneTexto() {
        return getTexto().trim().length() > 0;
    }

    public AutoCompleteTextView getElementoValor() {
        return campo;
    }
}
