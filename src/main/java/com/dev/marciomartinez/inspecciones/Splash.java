/*
 * Shows a start screen for three seconds, then opens Login and closes itself. On create it shows
 * the app's version name, and it fills two titles and a background image from the
 * SharedPreferences file "ArchivoDatosApp". A delayed Runnable posted on the handler starts Login.
 * onDestroy clears that handler's queue, so leaving early cancels the step. The views must be
 * found before CargarDatosBase runs, because it writes to them.
 */
package com.dev.marciomartinez.inspecciones;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Splash extends Activity {
    LinearLayout ly;
    TextView txtNombreP, txtNombreS, txtNombreVersion;
    /**
     * Created when the activity is built, so it uses that thread's looper; the same instance posts
     * and cancels, which lets onDestroy remove exactly this work.
     */
    Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        txtNombreP = (TextView) findViewById(R.id.txtNombreP);
        txtNombreS = (TextView) findViewById(R.id.txtNombreS);
        txtNombreVersion = (TextView) findViewById(R.id.txtVersion);
        ly = (LinearLayout) findViewById(R.id.lysplash);

        try {
            // If the package lookup fails, the stack trace is printed and the version label keeps
            // its layout text.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String version = pInfo.versionName;
            txtNombreVersion.setText("Versión: "+ version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Must come after the findViewById calls, or the setText calls would hit null fields.
        CargarDatosBase(); //Obtener nombres e imagen

        // La pantalla se muestra por 3000 milisegundos
        int milisegundos = 3000;

        // Posted on the shared handler, so onDestroy's clear cancels it if the activity ends
        // first.
        handler.postDelayed(new Runnable(){
            public void run(){
                //Despues de los 3 segundos se abre la ventana de Login
                Intent intmain = new Intent(Splash.this,Login.class);
                Splash.this.startActivity(intmain);
                // finish closes the splash, so it does not stay under Login.
                Splash.this.finish();
            };
        }, milisegundos);


    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Si se sale antes de los 3 segundos, ya no se abre Login
        handler.removeCallbacksAndMessages(null);
    }
    /**
     * Reads three keys that default to an empty string. An empty primary name falls back to
     * "INSPECCIONES APP", an empty secondary name blanks its label, and an empty image leaves the
     * layout's own background. Names are upper-cased and then trimmed.
     */
    public void CargarDatosBase(){
        SharedPreferences pref = getSharedPreferences("ArchivoDatosApp", Context.MODE_PRIVATE);
        String nombreP = pref.getString("miNombreP","");
        String nombreS = pref.getString("miNombreS","");
        String imagen= pref.getString("miImagen","");

        if(!nombreP.equals(""))
            txtNombreP.setText(nombreP.toUpperCase().trim());
        else
            txtNombreP.setText("INSPECCIONES APP");


        if(!nombreS.equals(""))
            txtNombreS.setText(nombreS.toUpperCase().trim());
        else
            txtNombreS.setText("");



        // Base64.decode throws IllegalArgumentException on malformed text, and decodeByteArray
        // returns null when the bytes are not an image.
        if(!imagen.equals("")){
            // Obtenemos la imagen desde el SharedPreferences
            byte[] bytarray = Base64.decode(imagen, Base64.DEFAULT);
            Bitmap bmimage = BitmapFactory.decodeByteArray(bytarray, 0,bytarray.length);

            // Seteamos la imagen en el LinearLayout
            BitmapDrawable bdrawable=new BitmapDrawable(bmimage);
            // The drawable becomes the background of the whole layout, stretched to its size.
            this.ly.setBackgroundDrawable(bdrawable);
        }

    }
}
