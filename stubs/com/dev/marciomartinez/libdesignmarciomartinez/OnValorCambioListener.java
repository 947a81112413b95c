// Stand-in for the view library com.dev.marciomartinez.libdesignmarciomartinez (not published):
// written for this project from the app's calls, not the library's code.
package com.dev.marciomartinez.libdesignmarciomartinez;

/** Told the new value when an Elemento's value changes (the app passes lambdas {@code (o) -> ...}). */
public interface OnValorCambioListener {
    void onValorCambio(Object valor);
}
