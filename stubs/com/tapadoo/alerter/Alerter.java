// Stand-in for the Alerter library (com.tapadoo.alerter): written for this project from the
// app's calls, not the library's code.
package com.tapadoo.alerter;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A banner at the top of an activity (added to its decor view) with a title, a text, an icon, a
 * background colour and an optional indeterminate progress bar. It hides itself after its
 * duration unless infinite. One banner shows at a time.
 */
public final class Alerter {
    private static final long DURACION_POR_DEFECTO = 3000;
    private static final Handler MANEJADOR = new Handler(Looper.getMainLooper());
    private static View actual;
    private static final Runnable OCULTAR = Alerter::hide;

    private final Activity actividad;
    private CharSequence titulo;
    private CharSequence texto;
    private int icono;
    private int colorFondoRes;
    private int colorProgresoRes;
    private boolean progreso;
    private boolean infinito;
    private boolean bloquearFuera;
    private boolean deslizarParaCerrar;
    private long duracion = DURACION_POR_DEFECTO;

    private Alerter(Activity actividad) {
        this.actividad = actividad;
    }

    public static Alerter create(Activity actividad) {
        return new Alerter(actividad);
    }

    public Alerter setTitle(CharSequence titulo) { this.titulo = titulo; return this; }
    public Alerter setText(CharSequence texto) { this.texto = texto; return this; }
    public Alerter setIcon(int iconoRes) { this.icono = iconoRes; return this; }
    public Alerter setBackgroundColorRes(int colorRes) { this.colorFondoRes = colorRes; return this; }
    public Alerter setProgressColorRes(int colorRes) { this.colorProgresoRes = colorRes; return this; }
    public Alerter enableProgress(boolean progreso) { this.progreso = progreso; return this; }
    public Alerter enableInfiniteDuration(boolean infinito) { this.infinito = infinito; return this; }
    public Alerter disableOutsideTouch() { this.bloquearFuera = true; return this; }
    public Alerter setDuration(long milisegundos) { this.duracion = milisegundos; return this; }
    public Alerter enableSwipeToDismiss() { this.deslizarParaCerrar = true; return this; }

    public static boolean isShowing() {
        return actual != null && actual.getParent() != null;
    }

    public static void hide() {
        MANEJADOR.removeCallbacks(OCULTAR);
        if (actual != null && actual.getParent() != null) {
            ((ViewGroup) actual.getParent()).removeView(actual);
        }
        actual = null;
    }

    /** Puts the banner over the activity's content, replacing any banner still showing. */
    public void show() {
        // The banner is added and removed at once in this stub, with no slide-in or slide-out
        // animation, unlike Alerter, which animates it onto and off the screen.
        hide();
        float dp = actividad.getResources().getDisplayMetrics().density;
        LinearLayout banner = new LinearLayout(actividad);
        banner.setOrientation(LinearLayout.HORIZONTAL);
        banner.setGravity(Gravity.CENTER_VERTICAL);
        int p = (int) (16 * dp);
        banner.setPadding(p, p, p, p);
        banner.setBackgroundColor(colorFondoRes != 0 ? ContextCompat.getColor(actividad, colorFondoRes) : Color.DKGRAY);
        banner.setClickable(true);
        if (icono != 0) {
            ImageView imagen = new ImageView(actividad);
            imagen.setImageResource(icono);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (36 * dp), (int) (36 * dp));
            lp.rightMargin = p;
            banner.addView(imagen, lp);
        }
        LinearLayout columna = new LinearLayout(actividad);
        columna.setOrientation(LinearLayout.VERTICAL);
        banner.addView(columna, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (titulo != null) {
            TextView vistaTitulo = new TextView(actividad);
            vistaTitulo.setText(titulo);
            vistaTitulo.setTextColor(Color.WHITE);
            vistaTitulo.setTypeface(Typeface.DEFAULT_BOLD);
            columna.addView(vistaTitulo);
        }
        if (texto != null) {
            TextView vistaTexto = new TextView(actividad);
            vistaTexto.setText(texto);
            vistaTexto.setTextColor(Color.WHITE);
            columna.addView(vistaTexto);
        }
        if (progreso) {
            ProgressBar barra = new ProgressBar(actividad, null, android.R.attr.progressBarStyleHorizontal);
            barra.setIndeterminate(true);
            if (colorProgresoRes != 0) {
                barra.setIndeterminateTintList(ColorStateList.valueOf(ContextCompat.getColor(actividad, colorProgresoRes)));
            }
            columna.addView(barra, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (deslizarParaCerrar) {
            banner.setOnTouchListener(new View.OnTouchListener() {
                private float inicioX;
                @Override public boolean onTouch(View v, MotionEvent e) {
                    if (e.getActionMasked() == MotionEvent.ACTION_DOWN) inicioX = e.getRawX();
                    if (e.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(e.getRawX() - inicioX) > v.getWidth() / 3f) hide();
                    return false;
                }
            });
        }

        View vista = banner;
        FrameLayout.LayoutParams lpBanner = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP);
        if (bloquearFuera) {
            // A clear layer over the whole screen takes the touches meant for the activity.
            FrameLayout capa = new FrameLayout(actividad);
            capa.setClickable(true);
            capa.addView(banner, lpBanner);
            vista = capa;
            lpBanner = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        ((ViewGroup) actividad.getWindow().getDecorView()).addView(vista, lpBanner);
        actual = vista;
        if (!infinito) MANEJADOR.postDelayed(OCULTAR, duracion);
    }
}
