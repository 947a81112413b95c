// Stand-in for the MaterialStyledDialogs library (com.github.javiersantos.materialstyleddialogs):
// written for this project from the app's calls, not the library's code.
package com.github.javiersantos.materialstyleddialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

/** Only its Builder is used: it shows a support AlertDialog with a coloured header. */
public final class MaterialStyledDialog {
    private MaterialStyledDialog() { }

    public static class Builder {
        private final Context contexto;
        private CharSequence titulo;
        private CharSequence descripcion;
        private int icono;
        private int colorCabeceraRes;
        private boolean animarDialogo;
        private boolean animarIcono;
        private CharSequence textoPositivo;
        private DialogInterface.OnClickListener alPositivo;

        public Builder(Context contexto) {
            this.contexto = contexto;
        }

        public Builder setTitle(CharSequence titulo) { this.titulo = titulo; return this; }
        public Builder setDescription(CharSequence descripcion) { this.descripcion = descripcion; return this; }
        public Builder setIcon(int iconoRes) { this.icono = iconoRes; return this; }
        public Builder setHeaderColor(int colorRes) { this.colorCabeceraRes = colorRes; return this; }
        public Builder withDialogAnimation(boolean animar) { this.animarDialogo = animar; return this; }
        public Builder withIconAnimation(boolean animar) { this.animarIcono = animar; return this; }
        public Builder setPositiveText(CharSequence texto) { this.textoPositivo = texto; return this; }
        /** Called when the positive button is pressed; null just closes the dialog. */
        public Builder onPositive(DialogInterface.OnClickListener alPositivo) { this.alPositivo = alPositivo; return this; }

        /** Shows the dialog: title, the description as its message, icon and positive button. */
        public AlertDialog show() {
            // The dialog is a plain support AlertDialog whose title panel gets the header colour
            // after show(). The library instead builds its own layout with a large coloured header
            // holding the icon, and its show() returns a MaterialStyledDialog rather than an
            // AlertDialog.
            AlertDialog.Builder b = new AlertDialog.Builder(contexto).setTitle(titulo).setMessage(descripcion);
            if (icono != 0) b.setIcon(icono);
            if (textoPositivo != null || alPositivo != null) {
                b.setPositiveButton(textoPositivo != null ? textoPositivo : "OK", alPositivo);
            }
            AlertDialog dialogo = b.create();
            if (animarDialogo && dialogo.getWindow() != null) {
                dialogo.getWindow().setWindowAnimations(android.R.style.Animation_Dialog);
            }
            dialogo.show();
            if (colorCabeceraRes != 0) {
                View cabecera = dialogo.findViewById(android.support.v7.appcompat.R.id.topPanel);
                if (cabecera != null) cabecera.setBackgroundColor(ContextCompat.getColor(contexto, colorCabeceraRes));
                TextView vistaTitulo = dialogo.findViewById(android.support.v7.appcompat.R.id.alertTitle);
                if (vistaTitulo != null) vistaTitulo.setTextColor(Color.WHITE);
            }
            View vistaIcono = dialogo.findViewById(android.R.id.icon);
            if (animarIcono && vistaIcono != null) {
                vistaIcono.setScaleX(0f);
                vistaIcono.setScaleY(0f);
                vistaIcono.animate().scaleX(1f).scaleY(1f).setDuration(400).start();
            }
            return dialogo;
        }
    }
}
