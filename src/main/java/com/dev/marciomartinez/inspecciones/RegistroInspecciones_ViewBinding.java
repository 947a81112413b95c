/*
 * Connects the inspection registration screen's views to fields of RegistroInspecciones. It also
 * wires the save button to onGuardar and the add-photo button to onViewClicked, and neither
 * handler receives the tapped view. The constructor finds ten views by id and type under the root
 * and throws at once if any is absent or of another type, so the layout must hold every one of
 * them. unbind reverses each step and nulls the target, and a second call throws.
 */
package com.dev.marciomartinez.inspecciones;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.dev.marciomartinez.libdesignmarciomartinez.ElementoFoto;
import com.dev.marciomartinez.libdesignmarciomartinez.ElementoSpinner;
import com.dev.marciomartinez.libdesignmarciomartinez.ElementoTextoAutoCompletable;
import com.dev.marciomartinez.libdesignmarciomartinez.ElementoTextoFecha;
import com.dev.marciomartinez.libdesignmarciomartinez.ElementoTextoMultiLinea;
import com.dev.marciomartinez.libdesignmarciomartinez.ElementoTextoNumero;

public class RegistroInspecciones_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind; a null here makes a later unbind throw.
   */
  private RegistroInspecciones target;

  /**
   * The two buttons are kept so that unbind can remove their listeners.
   */
  private View btnGuardarInspeccionView;
  private View btnAgregarFotoView;

  @UiThread
  public RegistroInspecciones_ViewBinding(RegistroInspecciones target) {
    // The root is the decor view, so setContentView must have run before this constructor.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public RegistroInspecciones_ViewBinding(final RegistroInspecciones target, View source) {
    this.target = target;

    View view;
    // Each lookup searches under source and checks the type; the quoted description names the
    // field in the exception when the view is missing or of the wrong type.
    target.cboSucursal = Utils.findRequiredViewAsType(source, R.id.cboSucursal, "field 'cboSucursal'", ElementoSpinner.class);
    target.cboDepto = Utils.findRequiredViewAsType(source, R.id.cboDepto, "field 'cboDepto'", ElementoTextoAutoCompletable.class);
    target.txtFecha = Utils.findRequiredViewAsType(source, R.id.txtFecha, "field 'txtFecha'", ElementoTextoFecha.class);
    target.txtDias = Utils.findRequiredViewAsType(source, R.id.txtDias, "field 'txtDias'", ElementoTextoNumero.class);
    target.txtFechaEntrega = Utils.findRequiredViewAsType(source, R.id.txtFechaEntrega, "field 'txtFechaEntrega'", ElementoTextoFecha.class);
    target.elementoFoto = Utils.findRequiredViewAsType(source, R.id.elementoFoto, "field 'elementoFoto'", ElementoFoto.class);
    // Only the RecyclerView itself is bound here; its adapter and layout manager must be set by
    // the target before it shows any photos.
    target.rvFotos = Utils.findRequiredViewAsType(source, R.id.rvFotos, "field 'rvFotos'", RecyclerView.class);
    target.cboCategoria = Utils.findRequiredViewAsType(source, R.id.cboCategoria, "field 'cboCategoria'", ElementoSpinner.class);
    target.txtPersonalInspeccion = Utils.findRequiredViewAsType(source, R.id.txtPersonalInspeccion, "field 'txtPersonalInspeccion'", ElementoTextoMultiLinea.class);
    target.txtComentario = Utils.findRequiredViewAsType(source, R.id.txtComentario, "field 'txtComentario'", ElementoTextoMultiLinea.class);
    // The local view is reused for each button, and the dedicated field keeps each reference for
    // unbind.
    view = Utils.findRequiredView(source, R.id.btnGuardarInspeccion, "method 'onGuardar'");
    btnGuardarInspeccionView = view;
    // Debounced so that a quick double tap does not call onGuardar twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onGuardar();
      }
    });
    // Same pattern for the photo button, calling onViewClicked.
    view = Utils.findRequiredView(source, R.id.btnAgregarFoto, "method 'onViewClicked'");
    btnAgregarFotoView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    // A local copy lets the activity's fields be cleared after this.target has been nulled.
    RegistroInspecciones target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.cboSucursal = null;
    target.cboDepto = null;
    target.txtFecha = null;
    target.txtDias = null;
    target.txtFechaEntrega = null;
    target.elementoFoto = null;
    target.rvFotos = null;
    target.cboCategoria = null;
    target.txtPersonalInspeccion = null;
    target.txtComentario = null;

    // The anonymous listeners capture target, so removing them keeps the buttons from holding on
    // to the activity.
    btnGuardarInspeccionView.setOnClickListener(null);
    btnGuardarInspeccionView = null;
    btnAgregarFotoView.setOnClickListener(null);
    btnAgregarFotoView = null;
  }
}
