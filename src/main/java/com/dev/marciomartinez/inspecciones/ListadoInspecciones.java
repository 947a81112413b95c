/*
 * Lists workplace inspections and moves each one through its states against a remote database,
 * using jTDS JDBC stored-procedure calls made from AsyncTask background threads. onCreate builds a
 * filter bottom sheet and starts MyTaskListado, which loads the combo lists on its first run and
 * then the inspections into listado, or reads a cached JSON copy when MODULO.SINCONEXION is set.
 * Its onPostExecute rebuilds the list adapter and binds the combos once. fotosSolucion collects
 * bitmaps for one inspection, and pre_cerrar, cerrar, procesar and reversar set a flag on the
 * model and start a task that calls estadoInspecciones with state 2, 3, 1 or 4. The pre-close task
 * also uploads every encoded photo under the correlativo that call returns. The tasks and methods
 * share listado, listadoFotos, fotosBase64, inicio and cadenaConexion.
 */
package com.dev.marciomartinez.inspecciones;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.deishelon.roundedbottomsheet.RoundedBottomSheetDialog;
import com.dev.marciomartinez.libdesignmarciomartinez.ElementoFoto;
import com.dev.marciomartinez.libdesignmarciomartinez.ElementoSpinner;
import com.dev.marciomartinez.libdesignmarciomartinez.ElementoTextoAutoCompletable;
import com.dev.marciomartinez.libdesignmarciomartinez.ElementoTextoFecha;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tapadoo.alerter.Alerter;

import info.hoang8f.widget.FButton;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ListadoInspecciones extends AppCompatActivity {

    /**
     * JDBC URL used by every database method here; onCreate assigns it before starting the first
     * task, so no query runs with the empty default.
     */
    String cadenaConexion = "";
    /**
     * The activity itself, kept as a Context and cast back to Activity for Alerter.
     */
    Context ctx = this;
    /**
     * Replaced, not cleared, by obtenerListadoInspecciones and recuperarDatosLocales, so the
     * adapter only shows new rows once a task's onPostExecute builds a new AdaptadorInspecciones
     * over it.
     */
    List<ModeloInspeccion> listado = new ArrayList<>();
    /**
     * Bitmaps in the photo dialog that is open at the moment; fotosSolucion resets it on each
     * opening and construirRecycler reads it for display, zoom and deletion.
     */
    List<Bitmap> listadoFotos = new ArrayList<>();
    AdaptadorInspecciones adaptadorInspecciones;
    /**
     * Filled by obtenerListadoCombo on a background thread and handed to the filter combos only on
     * the first successful listing.
     */
    List<ModeloComboBox> listadoDeptos = new ArrayList<>();
    List<ModeloComboBox> listadoEstados = new ArrayList<>();
    /**
     * Set each time fotosSolucion inflates the photo dialog; onActivityResult and
     * onRequestPermissionsResult forward to whichever instance was assigned last.
     */
    ElementoFoto elementoFoto;
    RecyclerView rvFotos;
    AdaptadorFotos adaptadorFotos;
    RoundedBottomSheetDialog roundedBottomSheetDialog;
    ElementoSpinner cboEstado;
    ElementoTextoAutoCompletable cboDepto;
    ElementoTextoFecha txtFechaDesdeFiltro;
    ElementoTextoFecha txtFechaHastaFiltro;
    FButton btnFiltrar;
    /**
     * True until the first successful listing; it gates both loading the combo data and binding it
     * to the filter views, so both happen once.
     */
    boolean inicio = true;
    /**
     * Encoded photos prepared by pre_cerrar on the UI thread and read by MyTaskGuardar in the
     * background; they are cleared only after every upload succeeds.
     */
    List<String> fotosBase64 = new ArrayList<>();

    @BindView(R.id.rvInspecciones)
    RecyclerView rvInspecciones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado_inspecciones);

        // Binds rvInspecciones, which every task's onPostExecute uses, so it must run before the
        // first task is started below.
        ButterKnife.bind(this);

        cadenaConexion = ActividadPrincipal.conPrincipalNube;

        roundedBottomSheetDialog = new RoundedBottomSheetDialog(this);

        // The filter views live in this inflated sheet layout, not in the activity layout, so they
        // are looked up on this view.
        View roundedBottomSheetDialogView = getLayoutInflater().inflate(R.layout.filtro_inspeccion_visor,null);
        cboEstado = (ElementoSpinner) roundedBottomSheetDialogView.findViewById(R.id.cboEstado);
        cboDepto = (ElementoTextoAutoCompletable) roundedBottomSheetDialogView.findViewById(R.id.cboDepto);
        txtFechaDesdeFiltro = (ElementoTextoFecha) roundedBottomSheetDialogView.findViewById(R.id.txtFechaDesdeFiltro);
        txtFechaHastaFiltro = (ElementoTextoFecha) roundedBottomSheetDialogView.findViewById(R.id.txtFechaHastaFiltro);
        btnFiltrar = (FButton) roundedBottomSheetDialogView.findViewById(R.id.btnFiltrar);

        roundedBottomSheetDialog.setContentView(roundedBottomSheetDialogView);

        // The first listing sends the date fields' current text and "0" for both state and
        // department, the same value the filter button sends when nothing is chosen.
        MyTaskListado myTaskListado = new MyTaskListado();
        // The dates go through java.sql.Date.valueOf, so the text must read like "2023-04-01"; any
        // other text throws inside obtenerListadoInspecciones, and the error dialog that follows
        // finishes the activity.
        myTaskListado.execute(txtFechaDesdeFiltro.getTexto().trim(), txtFechaHastaFiltro.getTexto().trim(), "0", "0");

        //oculta el teclado al mostrar el filtro
        roundedBottomSheetDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // The expansion is posted with a zero delay so it runs after show() has finished, when the
        // sheet's design_bottom_sheet frame exists; the sheet then opens fully expanded.
        roundedBottomSheetDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                new Handler().postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                BottomSheetBehavior.from((FrameLayout)roundedBottomSheetDialog.findViewById(R.id.design_bottom_sheet))
                                        .setState(BottomSheetBehavior.STATE_EXPANDED);
                            }
                        },0
                );
            }
        });

        // Dismisses the sheet and starts a fresh listing with the chosen filters.
        btnFiltrar.setOnClickListener(v -> {
            roundedBottomSheetDialog.dismiss();
            MyTaskListado myTaskListado1 = new MyTaskListado();
            // With no state selected it sends "0"; otherwise the id is parsed and printed again,
            // so "07" is sent as "7".
            myTaskListado1.execute(txtFechaDesdeFiltro.getTexto().trim(), txtFechaHastaFiltro.getTexto().trim(), cboEstado.getValor() == null ? "0" : String.valueOf(Integer.parseInt(((ModeloComboBox) cboEstado.getValor()).getIdMiembro())),
                    cboDepto.getValor() != null && !cboDepto.getTexto().equals("") && !cboDepto.getTexto().toUpperCase().equals("TODOS")?
                            String.valueOf(Integer.parseInt(((ModeloComboBox) cboDepto.getValor()).getIdMiembro())) : "0");
        });
    }

    /**
     * Runs two procedures in turn, each in its own try block, so a failure loading states does not
     * stop departments from loading. The result is "exito" only when the department block
     * succeeds, and MyTaskListado ignores this return value.
     */
    public String obtenerListadoCombo()
    {
        // Installs a StrictMode thread policy that detects every violation type on the calling
        // thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(policy);

        String resultado = "";

        try {

            //Parametros de conexion
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection con = DriverManager.getConnection(cadenaConexion);

            //procedimiento almacenado
            PreparedStatement consulta = con.prepareStatement("{ call SSO_Estados_CbmVisor }");

            //ejecutamos la consulta
            ResultSet rsEstados = consulta.executeQuery();
            ModeloComboBox modeloComboBox;
            listadoEstados.clear();

            while (rsEstados.next()) {
                modeloComboBox = new ModeloComboBox();

                modeloComboBox.setIdMiembro(rsEstados.getString("IdEstado"));
                modeloComboBox.setTextoMiembro(rsEstados.getString("Estado"));

                // Rows whose IdEstado is -1 are left out of the state combo.
                if (rsEstados.getInt("IdEstado") != -1)
                    listadoEstados.add(modeloComboBox);
            }

            con.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
            resultado = ex.getMessage();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
            resultado = ex.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            resultado = e.getMessage();
        }

        try {

            //Parametros de conexion
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection con = DriverManager.getConnection(cadenaConexion);

            //procedimiento almacenado
            PreparedStatement consulta = con.prepareStatement("{ call SSO_Departamentos_CmbVisorMovil(?) }");

            // The device value from MODULO.getMacAddr() is passed trimmed only here; the listing
            // and state-update calls also upper-case it.
            consulta.setString(1, MODULO.getMacAddr().trim());

            //ejecutamos la consulta
            ResultSet rsEstados = consulta.executeQuery();
            ModeloComboBox modeloComboBox;
            listadoDeptos.clear();

            while (rsEstados.next()) {
                modeloComboBox = new ModeloComboBox();

                modeloComboBox.setIdMiembro(rsEstados.getString("IdDepartamento"));
                modeloComboBox.setTextoMiembro(rsEstados.getString("Departamento"));

                listadoDeptos.add(modeloComboBox);
            }

            con.close();
            // Set only after the second query, so this single value reports the department load.
            resultado = "exito";
        } catch (SQLException ex) {
            ex.printStackTrace();
            resultado = ex.getMessage();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
            resultado = ex.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            resultado = e.getMessage();
        }

        return resultado;
    }

    /**
     * params are, in order, the from date, the to date, the state id and the department id, all as
     * strings, as sent by onCreate and the filter button.
     */
    public String obtenerListadoInspecciones(String... params)
    {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(policy);

        String resultado = "";

        try {

            //Parametros de conexion
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection con = DriverManager.getConnection(cadenaConexion);

            //procedimiento almacenado
            PreparedStatement consulta = con.prepareStatement("{ call InspeccionesListadoFiltroAPP(?,?,?,?,?) }");

            //pasamos los parametros
            consulta.setDate(1, Date.valueOf(params[0].trim()));
            consulta.setDate(2, Date.valueOf(params[1].trim()));
            consulta.setString(3, MODULO.getMacAddr().toUpperCase().trim());
            // Parsed as ints; callers send "0" when no state or department filter is chosen.
            consulta.setInt(4, Integer.parseInt(params[2]));
            consulta.setInt(5, Integer.parseInt(params[3]));

            //ejecutamos la consulta
            ResultSet rsInspecciones = consulta.executeQuery();
            ModeloInspeccion modeloInspeccion;
            // A new list rather than clear(), so the adapter now on screen keeps its old rows
            // until onPostExecute swaps in a new adapter. If an exception stops the loop, the rows
            // read so far stay here.
            listado = new ArrayList<>();

            while (rsInspecciones.next()) {
                modeloInspeccion = new ModeloInspeccion();

                modeloInspeccion.setIdInspeccion(rsInspecciones.getInt("IdInspeccion"));
                modeloInspeccion.setCategoria(rsInspecciones.getString("Categoria"));
                modeloInspeccion.setDepartamento(rsInspecciones.getString("Departamento"));
                modeloInspeccion.setFechaInspeccion(rsInspecciones.getString("FechaInspeccion"));
                modeloInspeccion.setFechaEntrega(rsInspecciones.getString("FechaEntrega"));
                modeloInspeccion.setComentario(rsInspecciones.getString("Comentario"));
                modeloInspeccion.setActivo(rsInspecciones.getBoolean("Activo"));
                modeloInspeccion.setPrecierre(rsInspecciones.getBoolean("Precierre"));
                modeloInspeccion.setProceso(rsInspecciones.getBoolean("Proceso"));
                modeloInspeccion.setDarSeguimiento(rsInspecciones.getBoolean("DarSeguimiento"));
                modeloInspeccion.setCorrelativo(rsInspecciones.getString("Correlativo"));

                // The Imagen column holds Base64 text that is decoded into a Bitmap for the row;
                // BitmapFactory yields null when the bytes are not a decodable image.
                byte[] decodedBytes2 = Base64.decode(rsInspecciones.getString("Imagen"), Base64.DEFAULT);
                modeloInspeccion.setImagen(BitmapFactory.decodeByteArray(decodedBytes2, 0, decodedBytes2.length));

                listado.add(modeloInspeccion);
            }

            con.close();
            resultado = "exito";
        } catch (SQLException ex) {
            ex.printStackTrace();
            resultado = ex.getMessage();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
            resultado = ex.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            resultado = e.getMessage();
        }

        return resultado;
    }

    /**
     * Shows a progress banner with no timeout; it stays until MyTaskListado.onPostExecute calls
     * Alerter.hide().
     */
    private void showAlertWithProgressListado(String tituloAlerta, String descripcionAlerta) {
        Alerter.create((Activity)ctx)
                .setTitle(tituloAlerta)
                .setText(descripcionAlerta)
                .enableProgress(true)
                .setIcon(R.drawable.listado)
                .setBackgroundColorRes(R.color.colorPrimary)
                .setProgressColorRes(R.color.fondo_panel)
                .enableInfiniteDuration(true)
                .disableOutsideTouch()
                .show();
    }

    /**
     * Needs an adapter already set, since it calls notifyDataSetChanged on it; every caller sets a
     * new adapter just before.
     */
    private void runLayoutAnimation(final RecyclerView recyclerView) {
        final Context context = recyclerView.getContext();
        final LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(context, R.anim.ly_animacion3);

        recyclerView.setLayoutAnimation(controller);
        recyclerView.getAdapter().notifyDataSetChanged();
        recyclerView.scheduleLayoutAnimation();
    }

    /**
     * Offline source for listado, read from the "ListasLocales" preferences under
     * "ListaRegistrosInspecciones".
     */
    private void recuperarDatosLocales()
    {
        //inicializacion de las preferencias
        SharedPreferences preferences = getSharedPreferences("ListasLocales", Context.MODE_PRIVATE);
        //inicializacion de Gson
        Gson gson = new Gson();

        String jsonLista = preferences.getString("ListaRegistrosInspecciones", "");

        // A missing or blank entry leaves listado as it was, so offline mode can show an empty
        // list without an error.
        if(!jsonLista.trim().equals(""))
        {
            // The TypeToken carries the generic element type that a plain class literal would
            // lose, so Gson builds ModeloInspeccion objects and not maps.
            TypeToken<ArrayList<ModeloInspeccion>> typeToken = new TypeToken<ArrayList<ModeloInspeccion>>(){};
            listado = gson.fromJson(jsonLista, typeToken.getType());
        }
    }

    /**
     * Opens a dialog that gathers photos for one inspection; the photos are written to the model
     * only when the save button is pressed with at least one in the list.
     */
    public void fotosSolucion(ModeloInspeccion modeloInspeccion)
    {
        listadoFotos = new ArrayList<>();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.ly_fotos_inspecciones, null);

        //vistas
        elementoFoto = (ElementoFoto) view.findViewById(R.id.elementoFoto);
        rvFotos = (RecyclerView) view.findViewById(R.id.rvFotos);
        Button btnAgregarFoto = (Button) view.findViewById(R.id.btnAgregarFoto);
        Button btnGuardarFotos = (Button) view.findViewById(R.id.btnGuardarFotosInspeccion);
        ScrollView scroll = (ScrollView) view.findViewById(R.id.scroll1);

        // Request code that ElementoFoto uses for its camera or gallery request; the result comes
        // back through onActivityResult below.
        elementoFoto.setCodigoSolicitud(400);
        scroll.scrollTo(0,0);

        builder.setView(view);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        // The transparent background is set first, then the rounded drawable, so the rounded shape
        // is what shows.
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alertDialog.getWindow().setBackgroundDrawableResource(R.drawable.alert_redondo);

        // Reopening the dialog for an inspection that already has photos shows them again in the
        // strip.
        if(modeloInspeccion.getImagenes() != null && modeloInspeccion.getImagenes().size() > 0)
        {
            listadoFotos = modeloInspeccion.getImagenes();
            construirRecycler();
        }

        //eventos
        btnAgregarFoto.setOnClickListener(v->{
            // Adds the picked photo, redraws the strip and clears the preview, so a second tap
            // reports the error instead of adding the same photo twice.
            if(elementoFoto.tieneFoto())
            {
                Bitmap bp = ((BitmapDrawable)elementoFoto.getFoto()).getBitmap();
                listadoFotos.add(bp);
                construirRecycler();
                elementoFoto.getImgFoto().setImageDrawable(null);
            }
            else
            {
                showAlertError("Seleccione o tome la foto");
            }
        });

        btnGuardarFotos.setOnClickListener(v->{
            // An empty list is refused, so setImagenes is never called with zero photos from here;
            // closing the dialog any other way leaves the model unchanged.
            if(listadoFotos.size() > 0)
            {
               modeloInspeccion.setImagenes(listadoFotos);
               alertDialog.dismiss();
            }
            else
            {
               showAlertError("Seleccione al menos una foto");
            }
        });
    }

    /**
     * Modal error dialog whose OK button only closes it.
     */
    private void showAlertError(String cuerpo)
    {
        new MaterialStyledDialog.Builder(this)
                .setTitle("Error!")
                .setDescription(cuerpo)
                .setIcon(R.drawable.ic_error_outline_red_600_36dp)
                .setHeaderColor(R.color.colorPrimary)
                .withDialogAnimation(true)
                .withIconAnimation(true)
                .setPositiveText("OK")
                .onPositive(null)
                .show();
    }

    /**
     * Scales the bitmap to exactly nuevoAncho by nuevoAlto whenever either side is larger, using
     * separate factors per axis, so the aspect ratio can change. For 1024x768 into 512x600 the
     * factors are 0.5 and 0.78125. For 400x900 they are 1.28 and about 0.667, so the width grows.
     * A 400x300 bitmap is returned unchanged.
     */
    public Bitmap redimensionarImagen(Bitmap bitmap, float nuevoAncho, float nuevoAlto) {
        int ancho = bitmap.getWidth();
        int alto = bitmap.getHeight();

        if(ancho>nuevoAncho ||alto>nuevoAlto){
            float escalaAncho = nuevoAncho / ancho;
            float escalaAlto = nuevoAlto / alto;
            Matrix matriz = new Matrix();
            matriz.postScale(escalaAncho, escalaAlto);
            // The false argument turns off bilinear filtering while scaling.
            return Bitmap.createBitmap(bitmap, 0, 0, ancho, alto, matriz, false);
        }

        return bitmap;
    }

    /**
     * Rebuilds both the layout manager and the adapter over listadoFotos on every call; adding and
     * deleting photos both rely on it instead of notifying the old adapter.
     */
    public void construirRecycler(){
        rvFotos.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
        adaptadorFotos=new AdaptadorFotos(listadoFotos);
        adaptadorFotos.setOnClickListenerCreado(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
                View view2 =getLayoutInflater().inflate(R.layout.layoutvisualizarfoto,null);
                ImageView imgBigger=view2.findViewById(R.id.ImagenVisualizar);

                // The tapped view's adapter position picks the bitmap, so positions must match
                // listadoFotos; this holds because the adapter is rebuilt after every change.
                imgBigger.setImageBitmap(listadoFotos.get(rvFotos.getChildAdapterPosition(v)));
                PhotoViewAttacher pAttacher;
                // PhotoViewAttacher adds pinch-zoom and pan to the enlarged image.
                pAttacher = new PhotoViewAttacher(imgBigger);
                pAttacher.update();

                alertDialog.setView(view2);
                alertDialog.create().show();
            }
        });

        adaptadorFotos.setOnLongClickListenerCreado(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                //Cuando se mantiene presionada la foto desplegara una alerta para eliminarla
                final CharSequence[] opciones={"Eliminar","Cancelar"};
                final AlertDialog.Builder alertOpciones=new AlertDialog.Builder(ctx);

                alertOpciones.setItems(opciones, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // "Eliminar" removes the bitmap at the pressed view's position and
                        // rebuilds the strip; "Cancelar" just closes the menu.
                        if(opciones[which].equals("Eliminar")){
                            listadoFotos.remove(rvFotos.getChildAdapterPosition(v));
                            construirRecycler();
                        }else{
                            dialog.dismiss();
                        }
                    }
                });

                alertOpciones.show();
                return true;
            }
        });

        rvFotos.setAdapter(adaptadorFotos);
    }

    /**
     * Forwards every activity result, whatever its request code, to the current ElementoFoto,
     * which issued the photo request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        //delegamos el resultado al elemento de foto
        elementoFoto.metodoOnActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        elementoFoto.metodoOnRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Stores one Base64 photo for an inspection under the given correlativo. It returns "exito" or
     * the exception message.
     */
    public String guardarFoto(int idInspeccion, String imagen64, int correlativo) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(policy);

        String valor = "";

        try {
            //Parametros de conexion
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection con = DriverManager.getConnection(cadenaConexion);

            //procedimiento almacenado
            PreparedStatement consulta = con.prepareStatement("{ call SSO_InspeccionesPreInsert(?,?,?,?) }");

            //pasamos parametros al procedimiento almacenado
            consulta.setInt(1, idInspeccion);
            // The second procedure argument is always sent as SQL NULL.
            consulta.setNull(2, Types.NULL);
            consulta.setString(3, imagen64);
            consulta.setInt(4, correlativo);

            //Ejecutamos la consulta
            consulta.execute();
            con.close();
            valor = "exito";
        } catch (SQLException ex) {
            ex.printStackTrace();
            valor = ex.getMessage();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
            valor = ex.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            valor = e.getMessage();
        }

        return valor;
    }

    /**
     * Sets an inspection's state with the device value and a comment. Callers use 1 to process, 2
     * to pre-close, 3 to close and 4 to reverse.
     */
    public String estadoInspecciones(int idInspeccion, int idEstado, String comentario) {
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(policy);

        String valor = "";

        try {
            //Parametros de conexion
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection con = DriverManager.getConnection(cadenaConexion);

            //procedimiento almacenado
            PreparedStatement consulta = con.prepareStatement("{ call SSO_EstadosUpdate(?,?,?,?) }");

            //pasamos parametros al procedimiento almacenado
            consulta.setInt(1, idInspeccion);
            consulta.setString(2, MODULO.getMacAddr().toUpperCase().trim());
            consulta.setString(3, comentario);
            consulta.setInt(4, idEstado);

            //Ejecutamos la consulta
            ResultSet rsCorrelativo = consulta.executeQuery();

            // Reads the first column of the first row: -1 or no row gives "exito", and any other
            // value gives its digits, so 57 becomes "57". The close, process and reverse tasks
            // test for "exito", so a returned 57 reaches their error dialog as "57".
            if(rsCorrelativo.next())
                valor = rsCorrelativo.getInt(1) == -1 ? "exito" : String.valueOf(rsCorrelativo.getInt(1));
            else
                valor = "exito";

            con.close();
        } catch (SQLException ex) {
            ex.printStackTrace();
            valor = ex.getMessage();
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
            valor = ex.getMessage();
        } catch (Exception e) {
            e.printStackTrace();
            valor = e.getMessage();
        }

        return valor;
    }

    /**
     * Requires saved photos. Each is shrunk to 512x600, compressed as JPEG at quality 100 and
     * Base64-encoded with the DEFAULT flag, which wraps lines. All of this runs on the UI thread
     * before the upload task starts.
     */
    public void pre_cerrar(ModeloInspeccion modeloInspeccion, String comentario)
    {
        if(modeloInspeccion.getImagenes() != null && modeloInspeccion.getImagenes().size() > 0)
        {
           fotosBase64 = new ArrayList<>();

            for(Bitmap bitmap : modeloInspeccion.getImagenes())
            {
                Bitmap bp = redimensionarImagen(bitmap, 512, 600);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                byte[] b3 = baos.toByteArray();
                String fotoBase64 = Base64.encodeToString(b3,Base64.DEFAULT);
                fotosBase64.add(fotoBase64);
            }

            // The flag is set on the model before the task runs and is not cleared if the save
            // fails.
            modeloInspeccion.setPrecierre(true);
            MyTaskGuardar myTaskGuardar = new MyTaskGuardar();
            myTaskGuardar.execute(String.valueOf(modeloInspeccion.getIdInspeccion()), comentario);
        }
        else
            showAlertError("Debe guardar al menos una foto");
    }

    /**
     * Marks the model inactive and sends state 3 with the comment in the background.
     */
    public void cerrar(ModeloInspeccion modeloInspeccion, String comentario)
    {
        modeloInspeccion.setActivo(false);
        MyTaskCierre myTaskCierre = new MyTaskCierre();
        myTaskCierre.execute(String.valueOf(modeloInspeccion.getIdInspeccion()), comentario);
    }

    /**
     * Marks the model as in process and sends state 1.
     */
    public void procesar(ModeloInspeccion modeloInspeccion, String comentario)
    {
        modeloInspeccion.setProceso(true);
        MyTaskProcesar myTaskProcesar = new MyTaskProcesar();
        myTaskProcesar.execute(String.valueOf(modeloInspeccion.getIdInspeccion()), comentario);
    }

    /**
     * Clears the pre-close flag on the model and sends state 4.
     */
    public void reversar(ModeloInspeccion modeloInspeccion, String comentario)
    {
        modeloInspeccion.setPrecierre(false);
        MyTaskReversar myTaskReversar = new MyTaskReversar();
        myTaskReversar.execute(String.valueOf(modeloInspeccion.getIdInspeccion()), comentario);
    }

    /**
     * Progress banner with no timeout, shown by every save task in onPreExecute and hidden in its
     * onPostExecute.
     */
    private void showAlertWithProgressSave(String tituloAlerta, String descripcionAlerta) {
        Alerter.create((Activity)ctx)
                .setTitle(tituloAlerta)
                .setText(descripcionAlerta)
                .enableProgress(true)
                .setBackgroundColorRes(R.color.colorPrimary)
                .setProgressColorRes(R.color.fondo_panel)
                .setIcon(R.drawable.ic_subiendo)
                .enableInfiniteDuration(true)
                .disableOutsideTouch()
                .show();
    }

    /**
     * Saves a pre-close: a state-2 update first, then one upload per photo in fotosBase64 using
     * the correlativo that update returned.
     */
    class MyTaskGuardar extends AsyncTask<String, String, String> {
        String resultado = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showAlertWithProgressSave("Por favor espere", "Guardando el Pre-Cierre");
        }

        @Override
        protected String doInBackground(String... params) {
            int idInspeccion = Integer.parseInt(params[0].trim());
            // The pre-cierre's correlativo comes back as digits. "exito" (-1 or no row) or an error
            // message gives no correlativo for the photos, so it is reported as the failure.
            String estado = estadoInspecciones(idInspeccion, 2, params[1].trim());
            if (!estado.matches("\\d+")) {
                resultado = estado.equals("exito") ? "no se obtuvo el correlativo del pre-cierre" : estado;
                return resultado;
            }
            int resultadoEstado = Integer.parseInt(estado);

            String resultadoFoto = "";

            // Stops at the first photo that does not return "exito" and reports that message;
            // photos uploaded before it are not removed.
            for(String fotobase64 : fotosBase64)
            {
                 resultadoFoto = guardarFoto(idInspeccion, fotobase64, resultadoEstado);

                if(!resultadoFoto.trim().equals("exito"))
                {
                    resultado = resultadoFoto;
                    return resultado;
                }
            }

            // Cleared only on full success, so a failed run leaves the encoded photos in place
            // until pre_cerrar replaces the list.
            fotosBase64.clear();
            resultado = "exito";
            // onPostExecute reads the resultado field, not this return value, so an empty string
            // is enough here.
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(Alerter.isShowing()) Alerter.hide();

            // A successful save redraws the list from listado so the model's new flag shows; a
            // failure shows a dialog whose OK button finishes the activity.
            if (resultado.contains("exito")) {
                showAlertExito("Exito!", "Pre-Cierre almacenado satisfactoriamente!");
                rvInspecciones.setLayoutManager(new LinearLayoutManager(ctx));
                adaptadorInspecciones = new AdaptadorInspecciones(listado);
                rvInspecciones.setAdapter(adaptadorInspecciones);
                runLayoutAnimation(rvInspecciones);
            } else {
                AlertDialog.Builder dialogError = new AlertDialog.Builder(ctx);
                dialogError.setTitle("Error!");
                dialogError.setIcon(R.drawable.close);
                dialogError.setMessage("Error al guardar los datos: " + resultado);
                dialogError.setCancelable(false);
                dialogError.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                dialogError.show();
            }
        }
    }

    /**
     * Closes an inspection with state 3; it reports whatever estadoInspecciones returns.
     */
    class MyTaskCierre extends AsyncTask<String, String, String> {
        String resultado = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showAlertWithProgressSave("Por favor espere", "Guardando el Cierre");
        }

        @Override
        protected String doInBackground(String... params) {
            int idInspeccion = Integer.parseInt(params[0].trim());
            resultado = estadoInspecciones(idInspeccion, 3, params[1].trim());

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(Alerter.isShowing()) Alerter.hide();

            // Same success and error handling as MyTaskGuardar; only the banner text differs.
            if (resultado.contains("exito")) {
                showAlertExito("Exito!", "Cierre almacenado satisfactoriamente!");
                rvInspecciones.setLayoutManager(new LinearLayoutManager(ctx));
                adaptadorInspecciones = new AdaptadorInspecciones(listado);
                rvInspecciones.setAdapter(adaptadorInspecciones);
                runLayoutAnimation(rvInspecciones);
            } else {
                AlertDialog.Builder dialogError = new AlertDialog.Builder(ctx);
                dialogError.setTitle("Error!");
                dialogError.setIcon(R.drawable.close);
                dialogError.setMessage("Error al guardar los datos: " + resultado);
                dialogError.setCancelable(false);
                dialogError.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                dialogError.show();
            }
        }
    }

    /**
     * Sends state 1 for the inspection and reports the result the same way as the other save
     * tasks.
     */
    class MyTaskProcesar extends AsyncTask<String, String, String> {
        String resultado = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showAlertWithProgressSave("Por favor espere", "Procesando la inspección...");
        }

        @Override
        protected String doInBackground(String... params) {
            int idInspeccion = Integer.parseInt(params[0].trim());
            resultado = estadoInspecciones(idInspeccion, 1, params[1].trim());

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(Alerter.isShowing()) Alerter.hide();

            if (resultado.contains("exito")) {
                showAlertExito("Exito!", "Procesado almacenado satisfactoriamente!");
                rvInspecciones.setLayoutManager(new LinearLayoutManager(ctx));
                adaptadorInspecciones = new AdaptadorInspecciones(listado);
                rvInspecciones.setAdapter(adaptadorInspecciones);
                runLayoutAnimation(rvInspecciones);
            } else {
                AlertDialog.Builder dialogError = new AlertDialog.Builder(ctx);
                dialogError.setTitle("Error!");
                dialogError.setIcon(R.drawable.close);
                dialogError.setMessage("Error al guardar los datos: " + resultado);
                dialogError.setCancelable(false);
                dialogError.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                dialogError.show();
            }
        }
    }

    /**
     * Sends state 4, which pairs with reversar clearing the pre-close flag on the model.
     */
    class MyTaskReversar extends AsyncTask<String, String, String> {
        String resultado = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showAlertWithProgressSave("Por favor espere", "Reversando la inspección...");
        }

        @Override
        protected String doInBackground(String... params) {
            int idInspeccion = Integer.parseInt(params[0].trim());
            resultado = estadoInspecciones(idInspeccion, 4, params[1].trim());

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(Alerter.isShowing()) Alerter.hide();

            if (resultado.contains("exito")) {
                showAlertExito("Exito!", "Reversado almacenado satisfactoriamente!");
                rvInspecciones.setLayoutManager(new LinearLayoutManager(ctx));
                adaptadorInspecciones = new AdaptadorInspecciones(listado);
                rvInspecciones.setAdapter(adaptadorInspecciones);
                runLayoutAnimation(rvInspecciones);
            } else {
                AlertDialog.Builder dialogError = new AlertDialog.Builder(ctx);
                dialogError.setTitle("Error!");
                dialogError.setIcon(R.drawable.close);
                dialogError.setMessage("Error al guardar los datos: " + resultado);
                dialogError.setCancelable(false);
                dialogError.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                dialogError.show();
            }
        }
    }

    /**
     * Short confirmation banner that hides itself after 3.5 seconds or when swiped away.
     */
    private void showAlertExito(String tituloAlerta, String descripcionAlerta) {
        Alerter.create((Activity)ctx)
                .setTitle(tituloAlerta)
                .setText(descripcionAlerta)
                .setDuration(3500)
                .enableSwipeToDismiss()
                .setBackgroundColorRes(R.color.colorPrimary)
                .setIcon(R.drawable.ic_save)
                .show();
    }

    /**
     * Loads the inspection list, offline from preferences or online through the stored procedures,
     * then rebuilds the list view.
     */
    class MyTaskListado extends AsyncTask<String, String, String> {
        String resultado = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showAlertWithProgressListado("Por favor espere", "Obteniendo el listado de inspecciones");
        }

        @Override
        protected String doInBackground(String... params) {

            // Offline mode skips the database: the cached list is used and the result is always
            // "exito", even when nothing was cached.
            if(MODULO.SINCONEXION)
            {
                recuperarDatosLocales();
                resultado = "exito";
            }
            else
            {
                // Combo data is loaded only before the first successful listing; later filter runs
                // reuse it.
                if(inicio)
                    obtenerListadoCombo();

                // Only the listing result decides success, because obtenerListadoCombo's return
                // value is ignored.
                resultado = obtenerListadoInspecciones(params);
            }

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(Alerter.isShowing()) Alerter.hide();

            if (resultado.contains("exito")) {
                rvInspecciones.setLayoutManager(new LinearLayoutManager(ctx));
                adaptadorInspecciones = new AdaptadorInspecciones(listado);
                rvInspecciones.setAdapter(adaptadorInspecciones);
                runLayoutAnimation(rvInspecciones);
                // On the first success the combos are bound. In offline mode they are bound to
                // empty lists, since no combo query ran.
                if(inicio) {
                    cboDepto.setListadoConstruir(listadoDeptos, 1);
                    cboEstado.setListadoConstruir(listadoEstados, R.layout.texto_grande_cbo2);
                    cboDepto.setElemento(0);
                    cboDepto.getElementoValor().setText("TODOS", false);
                    inicio = false;
                }
            } else {
                AlertDialog.Builder dialogError = new AlertDialog.Builder(ctx);
                dialogError.setTitle("Error!");
                dialogError.setIcon(R.drawable.close);
                // Any failure, including a bad date format, ends with this dialog, and its OK
                // button closes the activity.
                dialogError.setMessage("Error al obtener los datos: " + resultado);
                dialogError.setCancelable(false);
                dialogError.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                dialogError.show();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_filtro, menu);
        // The filter item is hidden offline, because the offline listing does not use the filter
        // values.
        menu.findItem(R.id.menu_item_filtro).setVisible(!MODULO.SINCONEXION);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Opening the filter shows the bottom sheet, whose show listener expands it fully.
        if(item.getItemId() == R.id.menu_item_filtro)
        {
            roundedBottomSheetDialog.show();
        }

        return super.onOptionsItemSelected(item);
    }
}
