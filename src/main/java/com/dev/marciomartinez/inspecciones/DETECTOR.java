/*
 * Static flags; Login sets DISPONIBLE1 after a cloud login and DISPONIBLE2 after a local login.
 */
package com.dev.marciomartinez.inspecciones;

public class DETECTOR {
    public static boolean DISPONIBLE1 = false;
    public static boolean DISPONIBLE2 = false;
    public static boolean DETECTAR = true;
    public static boolean IDENTIFICARIMEI = false;
}
