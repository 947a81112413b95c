/*
 * Connects each annotated view field of an inspection card holder to the matching child of the
 * card's root view, and later releases them. The constructor looks up every id under source with
 * ButterKnife's Utils.findRequiredViewAsType and stores the result straight into the holder's
 * fields. unbind nulls the same fields so the holder stops referencing the card's views. The
 * constructor must run before unbind, and unbind can succeed only once per instance.
 */
package com.dev.marciomartinez.inspecciones;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.dev.marciomartinez.libdesignmarciomartinez.ElementoTextoMultiLinea;

public class AdaptadorInspecciones$ViewHolder_ViewBinding implements Unbinder {
  /**
   * Holder whose fields are filled in; a null value means the bindings were already cleared.
   */
  private AdaptadorInspecciones.ViewHolder target;

  @UiThread
  public AdaptadorInspecciones$ViewHolder_ViewBinding(AdaptadorInspecciones.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing under source or the view is not of the given class,
    // and the quoted text names the field in that error, so a layout change that drops or retypes
    // one of these views fails here when the holder is built.
    target.txtEstado = Utils.findRequiredViewAsType(source, R.id.txtEstado, "field 'txtEstado'", AppCompatTextView.class);
    target.imgInspeccion = Utils.findRequiredViewAsType(source, R.id.imgInspeccion, "field 'imgInspeccion'", ImageView.class);
    target.txtCorrelativo = Utils.findRequiredViewAsType(source, R.id.txtCorrelativo, "field 'txtCorrelativo'", TextView.class);
    target.txtFechaInspeccion = Utils.findRequiredViewAsType(source, R.id.txtFechaInspeccion, "field 'txtFechaInspeccion'", TextView.class);
    target.txtFechaEntrega = Utils.findRequiredViewAsType(source, R.id.txtFechaEntrega, "field 'txtFechaEntrega'", TextView.class);
    target.txtCategoria = Utils.findRequiredViewAsType(source, R.id.txtCategoria, "field 'txtCategoria'", TextView.class);
    target.txtDepartamento = Utils.findRequiredViewAsType(source, R.id.txtDepartamento, "field 'txtDepartamento'", TextView.class);
    target.txtComentario = Utils.findRequiredViewAsType(source, R.id.txtComentario, "field 'txtComentario'", TextView.class);
    target.btnProcesar = Utils.findRequiredViewAsType(source, R.id.btnProcesar, "field 'btnProcesar'", Button.class);
    target.btnPreCerrae = Utils.findRequiredViewAsType(source, R.id.btnPreCerrae, "field 'btnPreCerrae'", Button.class);
    target.btnFotos = Utils.findRequiredViewAsType(source, R.id.btnFotos, "field 'btnFotos'", Button.class);
    target.btnReversar = Utils.findRequiredViewAsType(source, R.id.btnReversar, "field 'btnReversar'", Button.class);
    target.btnCerrar = Utils.findRequiredViewAsType(source, R.id.btnCerrar, "field 'btnCerrar'", Button.class);
    // The four comment boxes are looked up as ElementoTextoMultiLinea, so the layout must declare
    // that class (or a subclass) for these ids.
    target.txtComentarioProceso = Utils.findRequiredViewAsType(source, R.id.txtComentarioProceso, "field 'txtComentarioProceso'", ElementoTextoMultiLinea.class);
    target.txtComentarioPrecierre = Utils.findRequiredViewAsType(source, R.id.txtComentarioPrecierre, "field 'txtComentarioPrecierre'", ElementoTextoMultiLinea.class);
    target.txtComentarioReversion = Utils.findRequiredViewAsType(source, R.id.txtComentarioReversion, "field 'txtComentarioReversion'", ElementoTextoMultiLinea.class);
    target.txtComentarioCierre = Utils.findRequiredViewAsType(source, R.id.txtComentarioCierre, "field 'txtComentarioCierre'", ElementoTextoMultiLinea.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied and the field nulled before clearing, so a second unbind finds null and
    // throws IllegalStateException instead of silently doing nothing.
    AdaptadorInspecciones.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtEstado = null;
    target.imgInspeccion = null;
    target.txtCorrelativo = null;
    target.txtFechaInspeccion = null;
    target.txtFechaEntrega = null;
    target.txtCategoria = null;
    target.txtDepartamento = null;
    target.txtComentario = null;
    target.btnProcesar = null;
    target.btnPreCerrae = null;
    target.btnFotos = null;
    target.btnReversar = null;
    target.btnCerrar = null;
    target.txtComentarioProceso = null;
    target.txtComentarioPrecierre = null;
    target.txtComentarioReversion = null;
    target.txtComentarioCierre = null;
  }
}
