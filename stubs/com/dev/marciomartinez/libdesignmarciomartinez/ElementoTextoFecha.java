// Stand-in for the view library com.dev.marciomartinez.libdesignmarciomartinez (not published):
// written for this project from the app's calls, not the library's code.
package com.dev.marciomartinez.libdesignmarciomartinez;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date field holding yyyy-MM-dd, today's date at start. Tapping it opens a DatePickerDialog on
 * the current value; the picked date becomes the value. The listener gets each new value.
 */
public class ElementoTextoFecha extends LinearLayout {
    private final EditText texto;
    private OnValorCambioListener oyente;

    public ElementoTextoFecha(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.libdesign_texto_fecha, this, true);
        texto = findViewById(R.id.libdesign_texto);
        texto.setHint(ElementoSpinner.leerHint(context, attrs));
        texto.setText(formato().format(Calendar.getInstance().getTime()));
        texto.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                if (oyente != null) oyente.onValorCambio(s.toString());
            }
        });
        texto.setOnClickListener(v -> abrirCalendario());
    }

    private static SimpleDateFormat formato() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    private void abrirCalendario() {
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(formato().parse(getTexto()));
        } catch (ParseException e) {
            // not a date: the picker opens on today
        }
        new DatePickerDialog(getContext(),
                (vista, anio, mes, dia) -> setValor(String.format(Locale.US, "%04d-%02d-%02d", anio, mes + 1, dia)),
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    public String getTexto() {
        return texto.getText().toString();
    }

    public void setValor(String valor) {
        texto.setText(valor);
    }

    public void setOnValorCambio(OnValorCambioListener oyente) {
        this.oyente = oyente;
    }
}
