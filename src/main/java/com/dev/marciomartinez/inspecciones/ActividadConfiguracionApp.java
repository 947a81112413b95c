/*
 * Edits the app's two display names and its image, loaded from ArchivoDatosApp when the screen
 * opens. A picked gallery image is decoded, recompressed to JPEG at quality 90, and held as base64
 * in imagenBase64. Nothing is written until Guardar, so leaving without saving discards the
 * changes. If no new image is picked, the stored base64 is written back unchanged.
 */
package com.dev.marciomartinez.inspecciones;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

// Configuración de la app: nombre principal, nombre secundario e imagen, guardados en
// ArchivoDatosApp (miNombreP, miNombreS, miImagen en base64), que muestran Splash y el título de
// ActividadPrincipal.
public class ActividadConfiguracionApp extends AppCompatActivity {

    /**
     * Request code sent with the gallery intent and checked in onActivityResult to recognise its
     * result.
     */
    static final int PICK_IMAGE = 100;

    EditText txtNombreP;
    EditText txtNombreS;
    ImageView imgApp;

    // Imagen guardada en base64; cambia al elegir otra de la galería
    String imagenBase64 = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracion_app);

        setTitle("Configuración de la app");

        txtNombreP = (EditText) findViewById(R.id.txtNombreP);
        txtNombreS = (EditText) findViewById(R.id.txtNombreS);
        imgApp = (ImageView) findViewById(R.id.imgApp);

        CargarDatosBase();

        findViewById(R.id.btnSeleccionarImagen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openGallery();
            }
        });

        Button btnGuardar = (Button) findViewById(R.id.btnGuardar);
        btnGuardar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Guardar();
            }
        });
    }

    /**
     * An empty stored image skips decoding, so the ImageView keeps whatever the layout shows.
     */
    public void CargarDatosBase() {
        SharedPreferences pref = getSharedPreferences("ArchivoDatosApp", Context.MODE_PRIVATE);
        txtNombreP.setText(pref.getString("miNombreP", ""));
        txtNombreS.setText(pref.getString("miNombreS", ""));
        imagenBase64 = pref.getString("miImagen", "");

        if (!imagenBase64.equals("")) {
            byte[] bytarray = Base64.decode(imagenBase64, Base64.DEFAULT);
            Bitmap bmimage = BitmapFactory.decodeByteArray(bytarray, 0, bytarray.length);
            imgApp.setImageBitmap(bmimage);
        }
    }

    /**
     * The picked image comes back through onActivityResult under PICK_IMAGE.
     */
    public void openGallery() {
        Intent gallery = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(gallery, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick or an empty result is ignored, keeping the current image and base64
        // string.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri imageUri = data.getData();
            try {
                // If loading fails or yields null, imagenBase64 is only assigned after
                // compression, so the previous image is kept.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                if (bitmap == null)
                    throw new Exception("Imagen no válida");

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                // Encoded with Base64.DEFAULT, the same flag CargarDatosBase uses to decode it.
                imagenBase64 = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);

                imgApp.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
                MODULO.mostrarMensaje(ActividadConfiguracionApp.this, "Error", "No se pudo cargar la imagen seleccionada", false);
            }
        }
    }

    /**
     * Both names are trimmed; the image string is saved as held, so it is empty if none was ever
     * set.
     */
    public void Guardar() {
        SharedPreferences pref = getSharedPreferences("ArchivoDatosApp", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("miNombreP", txtNombreP.getText().toString().trim());
        editor.putString("miNombreS", txtNombreS.getText().toString().trim());
        editor.putString("miImagen", imagenBase64);
        editor.commit();

        MODULO.mostrarMensaje(ActividadConfiguracionApp.this, "Exito", "Configuración de la aplicación guardada con exito!", true);
    }

}
