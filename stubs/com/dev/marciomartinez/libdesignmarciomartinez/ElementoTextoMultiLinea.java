// Stand-in for the view library com.dev.marciomartinez.libdesignmarciomartinez (not published):
// written for this project from the app's calls, not the library's code.
package com.dev.marciomartinez.libdesignmarciomartinez;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

/** A multi-line text field; android:hint from the XML is its hint. */
public class ElementoTextoMultiLinea extends LinearLayout {
    private final EditText texto;

    public ElementoTextoMultiLinea(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.libdesign_texto_multilinea, this, true);
        texto = findViewById(R.id.libdesign_texto);
        texto.setHint(ElementoSpinner.leerHint(context, attrs));
    }

    public String getTexto() {
        return texto.getText().toString();
    }

    public boolean tieneTexto() {
        return getTexto().trim().length() > 0;
    }

    public void limpiar() {
        texto.getText().clear();
    }
}
