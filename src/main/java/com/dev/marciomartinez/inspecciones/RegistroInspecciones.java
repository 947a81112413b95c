/*
 * Records workplace inspections from a form. Sucursales and categories load through stored
 * procedures over the jTDS JDBC driver, or from SharedPreferences JSON when MODULO.SINCONEXION is
 * set. Departments reload whenever the sucursal changes. Photos collect in listadoFotos and show
 * in a horizontal RecyclerView. On save, the online path inserts a header row and then one row per
 * Base64 JPEG photo; the offline path appends a ModeloInspeccion to a locally stored JSON list.
 * Each AsyncTask shows an Alerter, writes "exito" or an error message into its resultado field in
 * the background, and reads it in onPostExecute to update the form or show an error.
 */
package com.dev.marciomartinez.inspecciones;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.dev.marciomartinez.libdesignmarciomartinez.ElementoFoto;
import com.dev.marciomartinez.libdesignmarciomartinez.ElementoSpinner;
import com.dev.marciomartinez.libdesignmarciomartinez.ElementoTextoAutoCompletable;
import com.dev.marciomartinez.libdesignmarciomartinez.ElementoTextoFecha;
import com.dev.marciomartinez.libdesignmarciomartinez.ElementoTextoMultiLinea;
import com.dev.marciomartinez.libdesignmarciomartinez.ElementoTextoNumero;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tapadoo.alerter.Alerter;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import uk.co.senab.photoview.PhotoViewAttacher;

public class RegistroInspecciones extends AppCompatActivity {
    /**
     * JDBC connection URL, empty until onCreate copies it from ActividadPrincipal; every database
     * helper opens its own connection from it, so it must be set before any task runs.
     */
    String cn="";
    /**
     * Same object as this; used as the Context for dialogs and cast to Activity for Alerter.
     */
    Context ctx = this;
    /**
     * Lists filled by the background tasks and bound to the combos in onPostExecute; entries keep
     * the id in IdMiembro and the display text in TextoMiembro.
     */
    List<ModeloComboBox> listadoSucursales = new ArrayList<>();
    List<ModeloComboBox> listadoDeptos= new ArrayList<>();
    /**
     * Offline cache of every department; MyTaskListadoDeptos filters it into listadoDeptos for the
     * chosen sucursal.
     */
    List<ModeloComboBox> listadoDeptosLocales = new ArrayList<>();
    List<ModeloComboBox> listadoCategorias= new ArrayList<>();
    /**
     * Inspections saved while offline; the whole list is re-serialized on each offline save, so it
     * must hold the stored records first.
     */
    List<ModeloInspeccion> listadoInspecciones= new ArrayList<>();
    /**
     * Photos in the order they were added; shared by the adapter, the viewer, the delete option
     * and both save paths, and saving requires at least one.
     */
    List<Bitmap> listadoFotos= new ArrayList<>();
    /**
     * Replaced by a new instance on every construirRecycler call.
     */
    AdaptadorFotos adaptadorFotos;

    @BindView(R.id.cboSucursal)
    ElementoSpinner cboSucursal;
    @BindView(R.id.cboDepto)
    ElementoTextoAutoCompletable cboDepto;
    @BindView(R.id.txtFecha)
    ElementoTextoFecha txtFecha;
    @BindView(R.id.txtComentario)
    ElementoTextoMultiLinea txtComentario;
    @BindView(R.id.txtFechaEntrega)
    ElementoTextoFecha txtFechaEntrega;
    @BindView(R.id.txtPersonalInspeccion)
    ElementoTextoMultiLinea txtPersonalInspeccion;
    @BindView(R.id.rvFotos)
    RecyclerView rvFotos;
    @BindView(R.id.cboCategoria)
    ElementoSpinner cboCategoria;
    @BindView(R.id.elementoFoto)
    ElementoFoto elementoFoto;
    /**
     * Number of days added to txtFecha to derive txtFechaEntrega.
     */
    @BindView(R.id.txtDias)
    ElementoTextoNumero txtDias;

    /**
     * Checks run in order (photos, then department, then category), and only the first failure is
     * reported.
     */
    @OnClick(R.id.btnGuardar)
    public void onGuardar() {
        if(listadoFotos.size()>0){
            if (cboDepto.getValor() != null && cboDepto.tieneTexto()) {
                if (cboCategoria.getValor() != null) {
                    // MyTaskGuardar reads the nine strings by index: 0 category id, 1 department
                    // id, 2 inspection date, 3 comment, 4 delivery date, 5 personnel, 6 category
                    // text, 7 department text, 8 sede id taken from IdMiembro2.
                    new MyTaskGuardar().execute(((ModeloComboBox) cboCategoria.getValor()).getIdMiembro(), ((ModeloComboBox) cboDepto.getValor()).getIdMiembro(), txtFecha.getTexto(), txtComentario.getTexto(), txtFechaEntrega.getTexto(),
                            txtPersonalInspeccion.getTexto() , cboCategoria.getValor().toString(),cboDepto.getValor().toString(),
                            ((ModeloComboBox) cboDepto.getValor()).getIdMiembro2());
                }else{showAlertError("Seleccione la categoría");}
            }else{showAlertError("Seleccione el departamento");}
        }else{showAlertError("Seleccione al menos una foto");}
    }
    @OnClick(R.id.btnAgregar)
    public void onViewClicked() {
        // The drawable is cast to BitmapDrawable, so the photo element has to hold a bitmap-backed
        // image.
        if(elementoFoto.tieneFoto()){
            Bitmap imagen = ((BitmapDrawable) elementoFoto.getFoto()).getBitmap();
            listadoFotos.add(imagen);
            // The list is rebuilt before the image view is cleared, so the new thumbnail appears
            // and the element is empty for the next photo.
            construirRecycler();
            elementoFoto.getImgFoto().setImageDrawable(null);
        }else{showAlertError("Seleccione o tome la foto");}
    }


    /**
     * Creates a new layout manager and adapter over the same listadoFotos on every call instead of
     * notifying an existing adapter; called after each add, each delete and after a successful
     * save.
     */
    public void construirRecycler(){
        ///Creamos un nuevo adaptador
        rvFotos.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        adaptadorFotos = new AdaptadorFotos(listadoFotos);
        //Listener para los elementos de lista
        adaptadorFotos.setOnClickListenerCreado(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert=new AlertDialog.Builder(ctx);
                View vista = getLayoutInflater().inflate(R.layout.layoutvisualizarfoto,null);
                ImageView imagen = vista.findViewById(R.id.ImagenVisualizar);
                // The tapped view's adapter position is its index in listadoFotos;
                // PhotoViewAttacher adds pinch zoom to the enlarged copy in the dialog.
                imagen.setImageBitmap(listadoFotos.get(rvFotos.getChildAdapterPosition(v)));
                PhotoViewAttacher imagenAcercada=new PhotoViewAttacher(imagen);
                imagenAcercada.update();
                alert.setView(vista);
                AlertDialog dialog=alert.create();
                dialog.show();


            }
        });


        // A long press offers delete or cancel; returning true consumes the event so the tap
        // viewer does not open as well.
        adaptadorFotos.setOnLongClickListenerCreado(new View.OnLongClickListener()
        {  @Override
        public boolean onLongClick(final View v){
            final CharSequence[] opciones={"Eliminar","Cancelar"};
            AlertDialog.Builder alertOpciones=new AlertDialog.Builder(ctx);
            alertOpciones.setItems(opciones, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int opcion) {
                    if(opciones[opcion].equals("Eliminar")){
                        // The position is read from the pressed view when the option is picked,
                        // and the rebuild that follows renumbers the remaining thumbnails.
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
     * Modal error dialog whose OK button only closes it.
     */
    private void showAlertError(String mensaje){
        new MaterialStyledDialog.Builder(this)
                .setTitle("Error!")
                .setDescription(mensaje)
                .setIcon(R.drawable.ic_error_outline_red_600_36dp)
                .setHeaderColor(R.color.colorPrimary)
                .withDialogAnimation(true)
                .withIconAnimation(true)
                .setPositiveText("OK")
                .onPositive(null).show();}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ButterKnife.bind has to follow setContentView, since the bound views come from that
        // layout; every field access below depends on it.
        setContentView(R.layout.activity_registro_inspecciones);
        ButterKnife.bind(this);
        elementoFoto.setCodigoSolicitud(500);

        // cn is assigned before MyTaskListado starts, because the task's database calls read it.
        cn=ActividadPrincipal.conPrincipalNube;
        //Ocultamos el teclado
        MODULO.ocultarTecladoForzado(this);
        //Llamada del método para generar el listado de combobox
        new MyTaskListado().execute();
        //Habilitamos la multilínea del cbo
        cboDepto.getElementoValor().setSingleLine(false);
        // Lets the department text wrap over up to four lines instead of one.
        cboDepto.getElementoValor().setMaxLines(4);
        cboDepto.getElementoValor().setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        //Evento de selección de cbo
        cboSucursal.setOnValorCambio(( o) -> {
            ModeloComboBox objeto = (ModeloComboBox) o;
                    new MyTaskListadoDeptos().execute(objeto.getIdMiembro().trim());});

        //Validación para cambiar la fecha de entrega

        txtFecha.setOnValorCambio((o) -> {
            calcularDias();
        });

        txtDias.setOnValorCambio((o) -> {
            calcularDias();
        });


    }

    /**
     * Sets txtFechaEntrega to txtFecha plus txtDias days; an empty day count means zero, so the
     * delivery date equals the inspection date.
     */
    void calcularDias(){
        int dias = 0;

        if(txtDias.tieneTexto()){
            dias = Integer.parseInt(txtDias.getTexto());
        }

        // If the date text does not parse, the trace is printed and txtFechaEntrega keeps its
        // previous value.
        String fecha = txtFecha.getTexto();

        // This pattern also matches what Date.valueOf expects in guardar, so the delivery date
        // written here can be sent unchanged.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        final Calendar c = Calendar.getInstance();

        try {
            c.setTime(sdf.parse( fecha));
            // Calendar.add carries across month and year ends, so the 30th of a 31-day month plus
            // 3 days gives the 2nd of the next month; negative day counts move backwards.
            c.add(Calendar.DAY_OF_MONTH, dias);

            String fechaFinal = sdf.format(c.getTime());



            txtFechaEntrega.setValor(fechaFinal);


        } catch (ParseException e) {
            e.printStackTrace();
        }

    }



    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        // Permission results go to the photo element, the only component here that reacts to them.
        elementoFoto.metodoOnRequestPermissionsResult(requestCode,permissions,grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Activity results are handed to the photo element in the same way.
        elementoFoto.metodoOnActivityResult(requestCode,resultCode,data);
    }

    /**
     * Progress banner with infinite duration and outside touch disabled; it stays until a task's
     * onPostExecute calls Alerter.hide.
     */
    private void showAlertWithProgressListado(String title, String text){
        Alerter.create((Activity) ctx)
                .setTitle(title)
                .setText(text)
                .enableProgress(true)
                .setIcon(R.drawable.listado)
                .setBackgroundColorRes(R.color.colorPrimary)
                .setProgressColorRes(R.color.fondo_panel)
                .enableInfiniteDuration(true)
                .disableOutsideTouch()
                .show();
    }





    /**
     * Loads sucursales and then categories, each with its own connection and stored procedure
     * keyed by the device MAC address, and returns "exito" or the first exception message.
     */
    public String obtenerListadoSucursales(){
        // Installs a StrictMode thread policy that detects every violation on the thread running
        // this method; the other helpers do the same.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(policy);
        String correcto ="";
        try{
            //Conexión
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection conexion = DriverManager.getConnection(cn);
            //Sentencia
            PreparedStatement preparedStatement = conexion.prepareStatement("{ call SucursalesAPP(?) }");
            preparedStatement.setString(1, MODULO.getMacAddr().trim());
            ResultSet rs = preparedStatement.executeQuery();
            // Both lists are cleared before filling, so a reload replaces entries instead of
            // appending, and departments from an earlier sucursal are dropped.
            listadoDeptos.clear();
            listadoSucursales.clear();
            //Loop para agregar al listado de combobox
            while (rs.next()) {
                ModeloComboBox registro = new ModeloComboBox();

                // Ids are kept as strings and parsed to int later with a trim.
                registro.setIdMiembro(rs.getString("IdSucursal"));
                registro.setTextoMiembro(rs.getString("Sucursal"));
                listadoSucursales.add(registro);
            }
            conexion.close();
        }catch (SQLException se){se.printStackTrace();return se.getMessage();
        }
        catch(ClassNotFoundException e){ e.printStackTrace();return e.getMessage();}
        catch (Exception e){e.printStackTrace(); return e.getMessage();}


        // Categories use a second, separate connection. A failure while loading sucursales has
        // already returned its message above, so "exito" here means both lists loaded.
        try{
            //Conexión
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            // The categories list is cleared only after its query succeeds, so a failure there
            // leaves the previous categories in place.
            Connection conn2 = DriverManager.getConnection(cn);
            //Sentencia
            PreparedStatement preparedStatement = conn2.prepareStatement("{ call CategoriasAPP(?) }");
            preparedStatement.setString(1, MODULO.getMacAddr().trim());
            ResultSet rs = preparedStatement.executeQuery();
            listadoCategorias.clear();

            //Loop para agregar al listado de combobox
            while (rs.next()) {
                ModeloComboBox registro = new ModeloComboBox();

                registro.setIdMiembro(rs.getString("IdCategoria"));
                registro.setTextoMiembro(rs.getString("Categoria"));
                listadoCategorias.add(registro);
            }
            correcto="exito";
            conn2.close();
        }catch (SQLException se){se.printStackTrace();correcto=se.getMessage();
        }
        catch(ClassNotFoundException e){ e.printStackTrace();correcto=e.getMessage();}
        catch (Exception e){e.printStackTrace(); correcto=(e.getMessage());}

        return  correcto;

    }

    /**
     * Fills listadoDeptos for one sucursal and stores each department's IdSede in IdMiembro2,
     * which onGuardar later sends as the sede.
     */
    public String obtenerListadoDeptos(int idSuc){
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(policy);
        String correcto="";
        try{
            //Conexión
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection conn2 = DriverManager.getConnection(cn);
            //Sentencia
            PreparedStatement preparedStatement = conn2.prepareStatement("{ call DepartamentosAPP(?,?,?) }");
            // Parameters are sucursal id, a fixed 0 and the trimmed MAC address, in that order.
            preparedStatement.setInt(1,idSuc);
            preparedStatement.setInt(2,0);
            preparedStatement.setString(3, MODULO.getMacAddr().trim());
            ResultSet rs = preparedStatement.executeQuery();
            // Cleared only after the query returns, so an exception keeps the previous
            // departments.
            listadoDeptos.clear();

            //Loop para agregar al listado de combobox
            while (rs.next()) {
                ModeloComboBox registro = new ModeloComboBox();
                registro.setIdMiembro(rs.getString("IdDepartamento"));
                registro.setTextoMiembro(rs.getString("Departamento"));
                registro.setIdMiembro2(rs.getString("IdSede"));
                listadoDeptos.add(registro);
            }
            correcto="exito";
            conn2.close();
        }catch (SQLException se){se.printStackTrace();correcto=se.getMessage();
        }
        catch(ClassNotFoundException e){ e.printStackTrace();correcto=e.getMessage();}
        catch (Exception e){e.printStackTrace();correcto=e.getMessage();}

        return  correcto;
    }

    /**
     * Scales width and height separately, only when either side exceeds the target, so the aspect
     * ratio is not kept: 1024x1200 becomes 512x600 at 0.5 each, but 800x300 becomes 512x600 with
     * factors 0.64 and 2.0, stretching the height.
     */
    public Bitmap redimensionarImagen(Bitmap mapaBits, float anchoNuevo, float altoNuevo) {
        int ancho = mapaBits.getWidth();
        int alto = mapaBits.getHeight();
        if (ancho > anchoNuevo || alto > altoNuevo) {
            float escalaAncho = anchoNuevo / ancho;
            float escalaAlto = altoNuevo / alto;
            Matrix matriz = new Matrix();
            matriz.postScale(escalaAncho, escalaAlto);
            return Bitmap.createBitmap(mapaBits, 0, 0, ancho, alto, matriz, false);
        } else {
            // Images that already fit are returned as the same object, not as a copy.
            return mapaBits;
        }
    }
    //Método para guardar
    public String guardar(int idCategoria,int idDepto,String fechaInspeccion,String comentario,String fecha,String personal,int sede){
        // Online save: inserts the inspection header, reads the new id from the first result row,
        // then uploads each photo through guardarFoto on separate connections.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(policy);
        String correcto ="";
        int idInspeccion=0;
        try{
            //Conexión
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection conexion = DriverManager.getConnection(cn);
            //Sentencia
            PreparedStatement preparedStatement = conexion.prepareStatement("{ call SSO_InspeccionesInsert(?,?,?,?,?,?,?,?) }");
            preparedStatement.setInt(1,idCategoria);
            preparedStatement.setInt(2,idDepto);
            // Date.valueOf accepts only yyyy-MM-dd; other text throws IllegalArgumentException,
            // which the general catch turns into the returned message.
            preparedStatement.setDate(3, Date.valueOf(fechaInspeccion));
            preparedStatement.setString(4,comentario);
            preparedStatement.setDate(5, Date.valueOf(fecha));
            preparedStatement.setString(6,personal);
            // The MAC address is upper-cased here, while the listing procedures receive it only
            // trimmed.
            preparedStatement.setString(7,MODULO.getMacAddr().toUpperCase().trim());
            preparedStatement.setInt(8,sede);
            ResultSet rs = preparedStatement.executeQuery();
            // When the procedure returns no row, no photos are sent and the method still reports
            // "exito".
            if(rs.next()){

                idInspeccion=rs.getInt(1);
                Bitmap imagenRedimensionada;
                for (Bitmap item: listadoFotos) {
                    // Each photo is resized to fit 512x600, compressed as quality-100 JPEG and
                    // Base64-encoded with DEFAULT flags, which insert line breaks in the text.
                    imagenRedimensionada=redimensionarImagen(item, 512, 600);
                    ByteArrayOutputStream flujo=new ByteArrayOutputStream();
                    imagenRedimensionada.compress(Bitmap.CompressFormat.JPEG, 100,flujo);
                    byte[] imagenByte=flujo.toByteArray();
                    String convertidoBytesAString= Base64.encodeToString(imagenByte,Base64.DEFAULT);
                    correcto=guardarFoto(idInspeccion,convertidoBytesAString);
                    // The first failing photo closes the connection and returns its message; later
                    // photos are not sent, while the header and any earlier photos were already
                    // inserted.
                    if (!correcto.trim().equals("exito")){conexion.close();return correcto;};
                }


            }
            correcto="exito";
            conexion.close();
        }catch (SQLException se){se.printStackTrace();correcto=se.getMessage();
        }
        catch(ClassNotFoundException e){ e.printStackTrace();correcto=e.getMessage();}
        catch (Exception e){e.printStackTrace(); correcto=e.getMessage();}


        return correcto;
    }

    /**
     * Success banner that hides itself after 3500 ms or when swiped away.
     */
    private void showAlertExito(String title,String text){
        Alerter.create((Activity) ctx)
                .setTitle(title)
                .setText(text)
                .setDuration(3500)
                .enableSwipeToDismiss()
                .setBackgroundColorRes(R.color.colorPrimary)
                .setIcon(R.drawable.ic_save)
                .show();
    }
    /**
     * Save progress banner; like the listing one, it stays until Alerter.hide is called.
     */
    private void showAlertWithProgressSave(String title, String text){
        Alerter.create((Activity) ctx)
                .setTitle(title)
                .setText(text)
                .enableProgress(true)
                .setBackgroundColorRes(R.color.colorPrimary)
                .setProgressColorRes(R.color.fondo_panel)
                .setIcon(R.drawable.ic_subiendo)
                .enableInfiniteDuration(true)
                .disableOutsideTouch()
                .show();
    }






    /**
     * Inserts one photo row for the inspection id with a new connection per call; the second
     * parameter is sent as SQL NULL, and execute is used because no result is read.
     */
    public String guardarFoto(int idInspeccion,String foto){
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectAll().build();
        StrictMode.setThreadPolicy(policy);
        String correcto="";
        try{
            //Conexión
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            Connection conn2 = DriverManager.getConnection(cn);
            //Sentencia
            PreparedStatement preparedStatement = conn2.prepareStatement("{ call SSO_InspeccionesDetInsert(?,?,?) }");
            preparedStatement.setInt(1,idInspeccion);
            preparedStatement.setNull(2, Types.NULL);
            preparedStatement.setString(3,foto);
            preparedStatement.execute();
            correcto="exito";
            conn2.close();
        }catch (SQLException se){se.printStackTrace();correcto=se.getMessage();
        }
        catch(ClassNotFoundException e){ e.printStackTrace();correcto=e.getMessage();}
        catch (Exception e){e.printStackTrace(); correcto=e.getMessage();}

        return correcto;
    }

    /**
     * Serializes all of listadoInspecciones with Gson and overwrites one key in the private
     * ListasLocales preferences; commit writes synchronously, which is acceptable here because it
     * runs from doInBackground.
     */
    private void guardarRegistrosLocales(){

        Gson gson=new Gson();

        String json=gson.toJson(listadoInspecciones);

        SharedPreferences preferenciasRegistros=getSharedPreferences("ListasLocales",MODE_PRIVATE);
        SharedPreferences.Editor editor = preferenciasRegistros.edit();
        editor.putString("ListaRegistrosInspecciones", json);
        editor.commit();

    }

    /**
     * Restores the cached lists from the same preferences file; a missing or blank key keeps the
     * current list, while a present one replaces the list object.
     */
    private void recuperarDatosLocales(){

        SharedPreferences preferencias=getSharedPreferences("ListasLocales",MODE_PRIVATE);

        Gson gson = new Gson();
        String json = preferencias.getString("ListaCategorias", "");
        if(!json.trim().equals("")){
            listadoCategorias = gson.fromJson(json, new TypeToken<ArrayList<ModeloComboBox>>() {}.getType());
        }

        String json2 = preferencias.getString("ListaSucursales", "");
        if(!json2.trim().equals("")){
            listadoSucursales = gson.fromJson(json2, new TypeToken<ArrayList<ModeloComboBox>>() {}.getType());
        }

        String json4 = preferencias.getString("ListaDeptos", "");
        if(!json4.trim().equals("")){
            // Cached departments go into listadoDeptosLocales and are filtered per sucursal later,
            // not bound directly.
            listadoDeptosLocales = gson.fromJson(json4, new TypeToken<ArrayList<ModeloComboBox>>() {}.getType());
        }

        String json3 = preferencias.getString("ListaRegistrosInspecciones", "");
        if(!json3.trim().equals("")){
            // Loading stored inspections here means later offline saves append to them instead of
            // overwriting; this only happens on the offline path of MyTaskListado.
            listadoInspecciones = gson.fromJson(json3, new TypeToken<ArrayList<ModeloInspeccion>>() {}.getType());
        }



    }

    /****************************Clases Asynctask**************************************/

    class MyTaskListado extends AsyncTask<String,String,String> {
        /**
         * Carries the outcome from doInBackground to onPostExecute; the task's own return value is
         * not used.
         */
        String resultado="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showAlertWithProgressListado("Por favor espere", "Obteniendo el listado sucursales y categorías");
        }
        @Override
        protected String doInBackground(String... strings) {
            if(MODULO.SINCONEXION) {
                // Offline mode reads only the cache and counts as success even when every key is
                // empty.
                recuperarDatosLocales();
                resultado="exito";
            }else{
                resultado=obtenerListadoSucursales();}
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (Alerter.isShowing()) {Alerter.hide();}
            // Success is detected with contains("exito") on the helper's message.
            if (resultado.contains("exito")) {
                cboSucursal.setListadoConstruir(listadoSucursales, R.layout.texto_grande_cbo2);
                cboCategoria.setListadoConstruir(listadoCategorias, R.layout.texto_grande_cbo2);
                // Departments are bound here too, but they only fill once a sucursal is chosen.
                cboDepto.setListadoConstruir(listadoDeptos,1);
            }  else{
                // Without the lists the form cannot proceed, so this dialog cannot be cancelled
                // and its OK closes the activity.
                AlertDialog.Builder alert=new AlertDialog.Builder(ctx);
                alert.setTitle("Error!");
                alert.setIcon(R.drawable.close);
                alert.setMessage("Error al obtener los datos: " + resultado);
                alert.setCancelable(false);
                alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alert.show();
            }
        }


        //Fin de la case Asynctask
    }

    class MyTaskListadoDeptos extends AsyncTask<String,String,String> {
        /**
         * strings[0] is the trimmed sucursal id from the combo listener.
         */
        String resultado="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showAlertWithProgressListado("Por favor espere", "Obteniendo los departamentos");
        }
        @Override
        protected String doInBackground(String... strings) {
            if(MODULO.SINCONEXION) {
                listadoDeptos.clear();
                for (ModeloComboBox item: listadoDeptosLocales) {
                    // Offline, the cached departments in listadoDeptosLocales are filtered by comparing
                    // each entry's getFecha() text with the sucursal id received in strings[0].
                    // Both sides are trimmed before the exact string comparison.
                    if (item.getFecha().trim().equals(strings[0].trim())){
                        listadoDeptos.add(item);
                    }
                }
                resultado="exito";
            }else{
                // Online, the id must parse as an int before the stored procedure is called.
                resultado=obtenerListadoDeptos(Integer.parseInt(strings[0].trim()));}
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (Alerter.isShowing()) {Alerter.hide();}
            if (resultado.contains("exito")) {
                // Clears the typed department so a name from the previous sucursal does not stay
                // selected against the new list.
                cboDepto.getElementoValor().getText().clear();
                cboDepto.setListadoConstruir(listadoDeptos,1);
            }  else{
                // A load failure closes the activity, the same as in MyTaskListado.
                AlertDialog.Builder alert=new AlertDialog.Builder(ctx);
                alert.setTitle("Error!");
                alert.setIcon(R.drawable.close);
                alert.setMessage("Error al obtener los datos: " + resultado);
                alert.setCancelable(false);
                alert.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                alert.show();
            }
        }


        //Fin de la case Asynctask
    }
    class MyTaskGuardar extends AsyncTask<String,String,String> {
        /**
         * Receives the outcome of the save path for onPostExecute.
         */
        String resultado="";
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showAlertWithProgressSave("Por favor espere", "Guardando la inspección");
        }
        @Override
        protected String doInBackground(String... strings) {
            if(MODULO.SINCONEXION) {
                String clave=UUID.randomUUID().toString();
                ModeloInspeccion item=new ModeloInspeccion();
                // Offline record built from the same nine strings; ids are parsed as int, so
                // non-numeric ids raise inside doInBackground.
                item.setIdCategoria(Integer.parseInt(strings[0].trim()));
                item.setIdDepto(Integer.parseInt(strings[1].trim()));
                item.setFechaInspeccion(strings[2].trim());
                item.setComentario(strings[3].trim());
                item.setFechaEntrega(strings[4].trim());
                item.setPersonalInspeccion(strings[5].trim());
                item.setIdSede(Integer.parseInt(strings[8].trim()));
                List<String> imagenesCodificadas = new ArrayList<String>();
                Bitmap imagenRedimen;
                // Photos are resized and encoded exactly as on the online path, and the Base64
                // strings are stored in the record instead of being uploaded.
                for (Bitmap item2: listadoFotos) {
                    imagenRedimen=redimensionarImagen(item2, 512, 600);
                    ByteArrayOutputStream flujo=new ByteArrayOutputStream();
                    imagenRedimen.compress(Bitmap.CompressFormat.JPEG, 100,flujo);
                    byte[] imgByte=flujo.toByteArray();
                    String imagenCodificada=Base64.encodeToString(imgByte,Base64.DEFAULT);
                    imagenesCodificadas.add(imagenCodificada);
                    item.setImagen(imagenRedimen);
                };
                item.setImagenes2(imagenesCodificadas);
                // The category and department display texts are kept only in the offline record;
                // the online path does not use indexes 6 and 7.
                item.setCategoria(strings[6].trim());
                item.setDepartamento(strings[7].trim());
                // The record's single image is the first photo as captured, without resizing;
                // listadoFotos is non-empty because onGuardar requires a photo.
                item.setImagen(listadoFotos.get(0));

                // The record is appended and the whole list is rewritten to preferences.
                listadoInspecciones.add(item);
                guardarRegistrosLocales();
                resultado="exito";
            }else{
                // Online path: the indexes follow the order onGuardar passes them, skipping the
                // two display texts.
                resultado=guardar(Integer.parseInt(strings[0].trim()),Integer.parseInt(strings[1].trim()),strings[2].trim(),strings[3].trim(),
                        strings[4].trim(),strings[5].trim(),Integer.parseInt(strings[8].trim()));}
            return "";
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            if (Alerter.isShowing()) {Alerter.hide();}
            // On success, category and sucursal reset to their first item, the photos and their
            // strip clear, and comment and personnel empty; dates, day count and department text
            // stay for the next inspection.
            if (resultado.contains("exito")) {
                showAlertExito("Exito!","Inspección almacenada satisfactoriamente!");
                cboCategoria.setElemento(0);
                cboSucursal.setElemento(0);
                listadoFotos.clear();
                construirRecycler();
                txtPersonalInspeccion.limpiar();
                txtComentario.limpiar();



            }  else{
                AlertDialog.Builder alert=new AlertDialog.Builder(ctx);
                alert.setTitle("Error!");
                alert.setIcon(R.drawable.close);
                alert.setMessage("Error al guardar los datos: " + resultado);
                alert.setCancelable(false);
                // OK only closes the dialog: the form keeps its data and photos for another try.
                alert.setNegativeButton("OK", null);
                alert.show();
            }
        }


        //Fin de la case Asynctask
    }

    //Fin de la clase principal
}
