/*
 * Prints the visible text of the Splash screen and then of the Login screen it opens, as a console
 * view of app startup. iniciar builds Splash, lets the main looper run three seconds of scheduled
 * work, then builds Login from the intent Splash started. The two imprimir overloads walk each
 * window's view tree depth first, starting from the decor view.
 */
package com.dev.marciomartinez.inspecciones;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Arranque de la app en Robolectric desde Splash hasta Login (README); no es una prueba y la corrida normal la omite. */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
    @Test
    public void iniciar() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        imprimir(splash);
        // The Login intent is read only after the looper has run the tasks due within these three
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        imprimir(Robolectric.buildActivity(Login.class, shadowOf(splash).getNextStartedActivity()).setup().get());
    }

    private static void imprimir(Activity pantalla) {
        System.out.println("== " + pantalla.getClass().getSimpleName());
        imprimir(pantalla.getWindow().getDecorView());
    }

    private static void imprimir(View vista) {
        // An invisible or gone view is skipped together with every child under it.
        if (vista.getVisibility() != View.VISIBLE) return;
        if (vista instanceof TextView) {
            TextView texto = (TextView) vista;
            // Empty text falls back to the hint in brackets; a field with neither gives "[null]",
            // which the next line suppresses.
            String contenido = texto.getText().length() > 0 ? texto.getText().toString() : "[" + texto.getHint() + "]";
            if (!contenido.equals("[null]")) System.out.println("   " + contenido);
        }
        if (vista instanceof ViewGroup) {
            // Recurses into children in layout order, so text prints top to bottom as the tree is
            // declared.
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) imprimir(((ViewGroup) vista).getChildAt(i));
        }
    }
}
