// Stand-in for the view library com.dev.marciomartinez.libdesignmarciomartinez (not published):
// written for this project from the app's calls, not the library's code.
package com.dev.marciomartinez.libdesignmarciomartinez;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

/** A digits-only field; android:hint is its hint; the listener gets the new text on each change. */
public class ElementoTextoNumero extends LinearLayout {
    private final EditText texto;
    private OnValorCambioListener oyente;

    public ElementoTextoNumero(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.libdesign_texto_numero, this, true);
        texto = findViewById(R.id.libdesign_texto);
        texto.setHint(ElementoSpinner.leerHint(context, attrs));
        texto.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                if (oyente != null) oyente.onValorCambio(s.toString());
            }
        });
    }

    public String getTexto() {
        return texto.getText().toString();
    }

    public boolean tieneTexto() {
        return getTexto().trim().length() > 0;
    }

    public void setOnValorCambio(OnValorCambioListener oyente) {
        this.oyente = oyente;
    }
}
