/*
 * Shared static helpers and flags for the app's screens. The three public booleans are global
 * state that other code sets and reads; the tests check SINCONEXION after a login. getMacAddr
 * gives a device address that the tests find stored with each record. cadenaConexion builds a jTDS
 * SQL Server URL, and the last two methods hide the keyboard or show an OK dialog for whatever
 * Activity is passed in. No instance state exists, so every member is used through the class.
 */
package com.dev.marciomartinez.inspecciones;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.net.NetworkInterface;
import java.util.Collections;

public class MODULO {
    public static boolean ES_ADMIN = false;
    public static boolean ES_SEMIN_ADMIN = false;
    /**
     * Set during login when the server cannot be reached; the offline tests expect it true before
     * records are saved locally.
     */
    public static boolean SINCONEXION = false;

    // MAC de la interfaz Wi-Fi (wlan0) en mayúsculas; sin ella, la dirección fija que da Android
    public static String getMacAddr() {
        try {
            // Returns at the first interface named wlan0; when none matches, the loop ends and the
            // fixed fallback at the end is returned.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.getName().equalsIgnoreCase("wlan0")) continue;
                byte[] macBytes = nif.getHardwareAddress();
                // A wlan0 with no readable hardware address yields an empty string rather than the
                // fallback.
                if (macBytes == null) return "";
                StringBuilder res = new StringBuilder();
                for (byte b : macBytes) {
                    // %02X pads each byte to two hex digits and formats a negative byte as
                    // unsigned, so the bytes 0x0A and -1 build "0A:FF:".
                    res.append(String.format("%02X:", b));
                }
                // Removes the trailing colon, so "0A:FF:" becomes "0A:FF"; an empty byte array
                // skips this and returns "".
                if (res.length() > 0) res.deleteCharAt(res.length() - 1);
                return res.toString();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Also reached after an exception, which is printed rather than thrown.
        return "02:00:00:00:00:00";
    }

    // Cadena de conexión jTDS a SQL Server con los datos de un servidor
    public static String cadenaConexion(String ip, String puerto, String baseDatos, String usuario, String contrasena) {
        return "jdbc:jtds:sqlserver://" + ip + ":" + puerto + ";databaseName=" + baseDatos + ";user=" + usuario + ";password=" + contrasena;
    }

    public static void ocultarTecladoForzado(Activity activity) {
        // The window flag keeps the keyboard hidden on later focus changes, while the call below
        // hides one already shown; with no focused view, only the flag applies.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        View vista = activity.getCurrentFocus();
        if (vista != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(vista.getWindowToken(), 0);
        }
    }

    // Aviso con un botón OK; con cerrar, no se puede descartar y OK cierra la pantalla
    public static void mostrarMensaje(final Activity activity, String titulo, String mensaje, final boolean cerrar) {
        final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(titulo);
        alertDialog.setMessage(mensaje);
        alertDialog.setCancelable(!cerrar);
        // Both variants show OK, but the button slot changes with cerrar: neutral when closing,
        // negative otherwise.
        alertDialog.setButton(cerrar ? DialogInterface.BUTTON_NEUTRAL : DialogInterface.BUTTON_NEGATIVE, "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener captures the dialog, which is why it is final; the Activity
                        // is finished only in the closing variant, after the dialog is gone.
                        alertDialog.dismiss();
                        if (cerrar) activity.finish();
                    }
                });
        alertDialog.show();
    }
}
