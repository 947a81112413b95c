// Stand-in for the view library com.dev.marciomartinez.libdesignmarciomartinez (not published):
// written for this project from the app's calls, not the library's code.
package com.dev.marciomartinez.libdesignmarciomartinez;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;

/**
 * A photo picker: an ImageView with a camera button and a gallery button. Both start an activity
 * for result on the hosting Activity with the request code given by setCodigoSolicitud; the
 * Activity forwards its results here (metodoOnActivityResult, metodoOnRequestPermissionsResult).
 */
public class ElementoFoto extends LinearLayout {
    private final ImageView imgFoto;
    private int codigoSolicitud;

    public ElementoFoto(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.libdesign_foto, this, true);
        imgFoto = findViewById(R.id.libdesign_foto_imagen);
        TextView etiqueta = findViewById(R.id.libdesign_etiqueta);
        CharSequence hint = ElementoSpinner.leerHint(context, attrs);
        etiqueta.setText(hint);
        etiqueta.setVisibility(hint == null ? GONE : VISIBLE);
        findViewById(R.id.libdesign_foto_camara).setOnClickListener(v -> pedirCamara());
        findViewById(R.id.libdesign_foto_galeria).setOnClickListener(v -> abrir(
                new Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")));
    }

    public void setCodigoSolicitud(int codigoSolicitud) {
        this.codigoSolicitud = codigoSolicitud;
    }

    public boolean tieneFoto() {
        return imgFoto.getDrawable() != null;
    }

    /** The picture shown (a BitmapDrawable once one is loaded), or null. */
    public Drawable getFoto() {
        return imgFoto.getDrawable();
    }

    public ImageView getImgFoto() {
        return imgFoto;
    }

    private Activity actividad() {
        Context c = getContext();
        while (c instanceof ContextWrapper && !(c instanceof Activity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        return (Activity) c;
    }

    private void pedirCamara() {
        Activity a = actividad();
        if (ContextCompat.checkSelfPermission(a, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            abrir(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        } else {
            ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.CAMERA}, codigoSolicitud);
        }
    }

    private void abrir(Intent intent) {
        try {
            actividad().startActivityForResult(intent, codigoSolicitud);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "No hay aplicación para esta acción", Toast.LENGTH_SHORT).show();
        }
    }

    /** Opens the camera once the CAMERA permission asked with our request code is granted. */
    public void metodoOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == codigoSolicitud && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            abrir(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        }
    }

    /** Shows the picture returned: the camera's "data" Bitmap, or the gallery's Uri read back. */
    public void metodoOnActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != codigoSolicitud || resultCode != Activity.RESULT_OK || data == null) return;
        Bitmap foto = null;
        Object extra = data.getExtras() == null ? null : data.getExtras().get("data");
        if (extra instanceof Bitmap) {
            foto = (Bitmap) extra;
        } else if (data.getData() != null) {
            Uri uri = data.getData();
            try (InputStream entrada = getContext().getContentResolver().openInputStream(uri)) {
                foto = BitmapFactory.decodeStream(entrada);
            } catch (Exception e) {
                Toast.makeText(getContext(), "No se pudo leer la imagen", Toast.LENGTH_SHORT).show();
            }
        }
        if (foto != null) imgFoto.setImageBitmap(foto);
    }
}
