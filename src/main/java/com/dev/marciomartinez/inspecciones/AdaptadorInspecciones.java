/*
 * Shows a list of ModeloInspeccion records as cards in a RecyclerView and turns each record's
 * flags into a status label plus the action buttons and comment boxes that fit it.
 * onCreateViewHolder inflates a card and sends its click and long click through this adapter to
 * listeners set later with setOnClickListenerCreado and setOnLongClickListenerCreado.
 * onBindViewHolder fills the texts and image, hides every optional view, shows those for the
 * record's state, then hides some again according to the MODULO role flags. Each action button
 * confirms with a dialog and hands the record and its trimmed comment to ListadoInspecciones, so
 * the holder's context must be that activity.
 */
package com.dev.marciomartinez.inspecciones;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.dev.marciomartinez.libdesignmarciomartinez.ElementoTextoMultiLinea;
import com.github.javiersantos.materialstyleddialogs.MaterialStyledDialog;

import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

public class AdaptadorInspecciones extends RecyclerView.Adapter<AdaptadorInspecciones.ViewHolder> implements View.OnLongClickListener, View.OnClickListener {

    /**
     * Positions index straight into this shared public list; getItemCount reads its size, so a
     * change to it must be followed by an adapter notification to keep cards in step.
     */
    public List<ModeloInspeccion> ListaDatos;
    /**
     * Optional listeners read at click time; while null, clicks and long clicks on a card are
     * ignored.
     */
    private View.OnClickListener CLKlistener;
    private View.OnLongClickListener CLKlistener2;

    public AdaptadorInspecciones(List<ModeloInspeccion> ListaDatos) {
        this.ListaDatos = ListaDatos;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false so the card gets its layout params from parent while
        // RecyclerView does the attaching itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_elemento_inspeccion, parent, false);
        // The adapter itself listens on the card root, so replacing the outside listener later
        // takes effect without rebinding any card.
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {

        holder.txtFechaInspeccion.setText(ListaDatos.get(position).getFechaInspeccion());
        // A null correlativo falls back to the 1-based position, e.g. position 0 shows "1";
        // otherwise the value is trimmed and prefixed, e.g. " 15 " shows "#15".
        holder.txtCorrelativo.setText(ListaDatos.get(position).getCorrelativo() == null ? String.valueOf(position + 1) : "#" + ListaDatos.get(position).getCorrelativo().trim());
        holder.txtCategoria.setText(ListaDatos.get(position).getCategoria());
        holder.txtDepartamento.setText(ListaDatos.get(position).getDepartamento());
        holder.txtFechaEntrega.setText(ListaDatos.get(position).getFechaEntrega());
        holder.txtComentario.setText(ListaDatos.get(position).getComentario());
        // A null image empties the ImageView, so a recycled card shows no earlier item's photo.
        if (ListaDatos.get(position).getImagen() != null) {
            holder.imgInspeccion.setImageBitmap(ListaDatos.get(position).getImagen());
        } else {
            holder.imgInspeccion.setImageDrawable(null);
        }

        // Holders are recycled, so every optional view is hidden and every comment box emptied
        // first, and the state checks below only switch views on.
        holder.btnCerrar.setVisibility(View.GONE);
        holder.btnPreCerrae.setVisibility(View.GONE);
        holder.btnProcesar.setVisibility(View.GONE);
        holder.btnReversar.setVisibility(View.GONE);
        holder.btnFotos.setVisibility(View.GONE);
        holder.txtEstado.setVisibility(View.GONE);
        holder.txtComentarioPrecierre.setVisibility(View.GONE);
        holder.txtComentarioProceso.setVisibility(View.GONE);
        holder.txtComentarioReversion.setVisibility(View.GONE);
        holder.txtComentarioCierre.setVisibility(View.GONE);
        holder.txtComentarioProceso.limpiar();
        holder.txtComentarioPrecierre.limpiar();
        holder.txtComentarioReversion.limpiar();
        holder.txtComentarioCierre.limpiar();

        // The branches are tried in order: active and not in process gives ABIERTO; active, in
        // process and not pre-closed gives EN PROCESO; active and pre-closed gives PRE-CERRADA
        // whatever the process flag is. A record with activo false matches none of them.
        if (ListaDatos.get(position).getActivo() && !ListaDatos.get(position).getProceso()) {
            holder.txtEstado.setText("ABIERTO");
            holder.txtEstado.setVisibility(View.VISIBLE);
            holder.btnProcesar.setVisibility(View.VISIBLE);
            holder.txtComentarioProceso.setVisibility(View.VISIBLE);
        } else if (ListaDatos.get(position).getActivo() && ListaDatos.get(position).getProceso() && !ListaDatos.get(position).getPrecierre()) {
            holder.btnPreCerrae.setVisibility(View.VISIBLE);
            holder.btnFotos.setVisibility(View.VISIBLE);
            holder.txtEstado.setText("EN PROCESO");
            holder.txtEstado.setVisibility(View.VISIBLE);
            holder.txtComentarioPrecierre.setVisibility(View.VISIBLE);
        } else if (ListaDatos.get(position).getActivo() && ListaDatos.get(position).getPrecierre()) {
            holder.btnCerrar.setVisibility(View.VISIBLE);
            holder.txtEstado.setText("PRE-CERRADA");
            holder.txtEstado.setVisibility(View.VISIBLE);
            holder.btnReversar.setVisibility(View.VISIBLE);
            holder.txtComentarioCierre.setVisibility(View.VISIBLE);
            holder.txtComentarioReversion.setVisibility(View.VISIBLE);
        }

        // An inactive record only gets the CERRADA label; all its buttons and comment boxes stay
        // hidden from the reset above.
        if (!ListaDatos.get(position).getActivo()) {
            holder.txtEstado.setText("CERRADA");
            holder.txtEstado.setVisibility(View.VISIBLE);
        }

        //Si es administrador del sistema general
        if (MODULO.ES_ADMIN || ((MODULO.ES_SEMIN_ADMIN) && (!ListaDatos.get(position).isDarSeguimiento()))) {
            holder.btnPreCerrae.setVisibility(View.GONE);
            holder.btnFotos.setVisibility(View.GONE);
            holder.btnProcesar.setVisibility(View.GONE);
            holder.txtComentarioPrecierre.setVisibility(View.GONE);
            holder.txtComentarioProceso.setVisibility(View.GONE);
        }

        //Si NO es administrador del sistema general
        if (!MODULO.ES_ADMIN && (((MODULO.ES_SEMIN_ADMIN) && (ListaDatos.get(position).isDarSeguimiento())) || ((!MODULO.ES_SEMIN_ADMIN)))) {
            holder.btnCerrar.setVisibility(View.GONE);
            holder.btnReversar.setVisibility(View.GONE);
            holder.txtComentarioCierre.setVisibility(View.GONE);
            holder.txtComentarioReversion.setVisibility(View.GONE);
        }

        // Listeners are set again on every bind, replacing those of the item the recycled holder
        // showed before; each lambda uses the position captured in this bind.
        holder.btnFotos.setOnClickListener(v -> {
            ((ListadoInspecciones) holder.context).fotosSolucion(ListaDatos.get(position));
        });

        // Pre-closing accepts an empty comment, unlike reversing; the comment is read when "Si" is
        // pressed, not when the button is clicked.
        holder.btnPreCerrae.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(holder.context);
            builder.setTitle("Confirmación");
            builder.setMessage("¿Seguro(a) de pre-cerrar la inspección?");
            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((ListadoInspecciones) holder.context).pre_cerrar(ListaDatos.get(position), holder.txtComentarioPrecierre.getTexto().trim());
                }
            });
            // "No" and "Cancelar" both have null listeners, so either just dismisses the dialog
            // without calling the activity.
            builder.setNegativeButton("No", null);
            builder.setNeutralButton("Cancelar", null);
            builder.show();
        });

        holder.btnReversar.setOnClickListener(v -> {
            // Reversal requires text in its comment box; without it only the error dialog is shown
            // and the activity is not called.
            if (holder.txtComentarioReversion.tieneTexto()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(holder.context);
                builder.setTitle("Confirmación");
                builder.setMessage("¿Seguro(a) de reversar la inspección?");
                builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((ListadoInspecciones) holder.context).reversar(ListaDatos.get(position), holder.txtComentarioReversion.getTexto().trim());
                    }
                });
                builder.setNegativeButton("No", null);
                builder.setNeutralButton("Cancelar", null);
                builder.show();
            } else {
                // onPositive(null) means the OK button only closes this error dialog.
                new MaterialStyledDialog.Builder(holder.context)
                        .setTitle("Error!")
                        .setDescription("Ingrese el comentario de la reversión!")
                        .setIcon(R.drawable.ic_error_outline_red_600_36dp)
                        .setHeaderColor(R.color.colorPrimary)
                        .withDialogAnimation(true)
                        .withIconAnimation(true)
                        .setPositiveText("OK")
                        .onPositive(null)
                        .show();
            }
        });

        holder.btnProcesar.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(holder.context);
            builder.setTitle("Confirmación");
            builder.setMessage("¿Seguro(a) de procesar la inspección?");
            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((ListadoInspecciones) holder.context).procesar(ListaDatos.get(position), holder.txtComentarioProceso.getTexto().trim());
                }
            });
            builder.setNegativeButton("No", null);
            builder.setNeutralButton("Cancelar", null);
            builder.show();
        });

        holder.btnCerrar.setOnClickListener(v -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(holder.context);
            builder.setTitle("Confirmación");
            builder.setMessage("¿Seguro(a) de cerrar la inspección?");
            builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ((ListadoInspecciones) holder.context).cerrar(ListaDatos.get(position), holder.txtComentarioCierre.getTexto().trim());
                }
            });
            builder.setNegativeButton("No", null);
            builder.setNeutralButton("Cancelar", null);
            builder.show();
        });

        // In offline mode the label is overwritten with ABIERTA after the state checks, so it wins
        // over any state label; the buttons chosen above are left as they are.
        if (MODULO.SINCONEXION) {
            holder.txtEstado.setText("ABIERTA");
            holder.txtEstado.setVisibility(View.VISIBLE);
        }

        holder.imgInspeccion.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // A card whose record had no image has a null drawable from the bind step, so
                // tapping it opens nothing.
                if (holder.imgInspeccion.getDrawable() != null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(holder.context);
                    // Inflated with a null root because the dialog supplies the container for this
                    // view.
                    View dialogView = ((LayoutInflater) holder.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layoutvisualizarfoto, null);
                    TextView txtTitulo = (TextView) dialogView.findViewById(R.id.txtTituloImg);
                    ImageView imagenVisualizar = (ImageView) dialogView.findViewById(R.id.ImagenVisualizar);

                    // The viewer reuses the card's drawable rather than loading the image again.
                    imagenVisualizar.setImageDrawable(holder.imgInspeccion.getDrawable());
                    // PhotoViewAttacher adds pinch zoom and panning to the viewer; update makes it
                    // pick up the drawable set just before.
                    PhotoViewAttacher photoAttacher = new PhotoViewAttacher(imagenVisualizar);
                    photoAttacher.update();
                    builder.setView(dialogView);
                    AlertDialog dialog = builder.create();
                    dialog.show();

                }

            }

        });

    }

    @Override
    public int getItemCount() {
        return ListaDatos.size();
    }

    public void setOnClickListenerCreado(View.OnClickListener listener) {
        this.CLKlistener = listener;
    }

    /**
     * Forwards a card click to the outside listener, if one has been set.
     */
    @Override
    public void onClick(View v) {
        if (CLKlistener != null) {
            CLKlistener.onClick(v);
        }
    }

    public void setOnLongClickListenerCreado(View.OnLongClickListener listener) {
        this.CLKlistener2 = listener;
    }

    @Override
    public boolean onLongClick(View v) {
        if (CLKlistener2 != null) {
            CLKlistener2.onLongClick(v);
        }
        // Returns false regardless of the outside listener, so the long click is always reported
        // as not consumed.
        return false;
    }

    /**
     * Holds one card's views and the context that the action listeners cast to
     * ListadoInspecciones.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.txtEstado)
        AppCompatTextView txtEstado;

        /**
         * Taken from the item view, i.e. the context of the RecyclerView that inflated the card;
         * it is not filled by ButterKnife.
         */
        Context context;

        @BindView(R.id.imgInspeccion)
        ImageView imgInspeccion;

        @BindView(R.id.txtCorrelativo)
        TextView txtCorrelativo;

        @BindView(R.id.txtFechaInspeccion)
        TextView txtFechaInspeccion;

        @BindView(R.id.txtFechaEntrega)
        TextView txtFechaEntrega;

        @BindView(R.id.txtCategoria)
        TextView txtCategoria;

        @BindView(R.id.txtDepartamento)
        TextView txtDepartamento;

        @BindView(R.id.txtComentario)
        TextView txtComentario;

        @BindView(R.id.btnProcesar)
        Button btnProcesar;

        @BindView(R.id.btnPreCerrae)
        Button btnPreCerrae;

        @BindView(R.id.btnFotos)
        Button btnFotos;

        @BindView(R.id.btnReversar)
        Button btnReversar;

        @BindView(R.id.btnCerrar)
        Button btnCerrar;

        @BindView(R.id.txtComentarioProceso)
        ElementoTextoMultiLinea txtComentarioProceso;

        @BindView(R.id.txtComentarioPrecierre)
        ElementoTextoMultiLinea txtComentarioPrecierre;

        @BindView(R.id.txtComentarioReversion)
        ElementoTextoMultiLinea txtComentarioReversion;

        @BindView(R.id.txtComentarioCierre)
        ElementoTextoMultiLinea txtComentarioCierre;

        public ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            // Binding runs after super so itemView is set; the annotated fields are
            // package-private so the binding class can assign them directly.
            ButterKnife.bind(this, itemView);
        }
    }
}
