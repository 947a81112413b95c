/*
 * Connects the annotated view fields of the Clientes screen, its text boxes with their wrapper
 * boxes, a photo and a list, to views under a root view, and later releases them. The one-argument
 * constructor uses the window's decor view as that root, so it needs the content view already set;
 * the two-argument one takes any root. unbind nulls every field and can succeed only once.
 */
package com.dev.marciomartinez.inspecciones;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

public class Clientes_ViewBinding implements Unbinder {
  /**
   * Screen whose fields are filled; null once unbind has run.
   */
  private Clientes target;

  @UiThread
  public Clientes_ViewBinding(Clientes target) {
    // Searching from the decor view finds any id in the whole window, not only inside the content
    // layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Clientes_ViewBinding(Clientes target, View source) {
    this.target = target;

    target.tfbCliente = Utils.findRequiredViewAsType(source, R.id.tfbCliente, "field 'tfbCliente'", TextFieldBoxes.class);
    target.txtCliente = Utils.findRequiredViewAsType(source, R.id.txtCliente, "field 'txtCliente'", ExtendedEditText.class);
    target.tfbFecha = Utils.findRequiredViewAsType(source, R.id.tfbFecha, "field 'tfbFecha'", TextFieldBoxes.class);
    target.txtFecha = Utils.findRequiredViewAsType(source, R.id.txtFecha, "field 'txtFecha'", ExtendedEditText.class);
    target.tfbUbicacion = Utils.findRequiredViewAsType(source, R.id.tfbUbicacion, "field 'tfbUbicacion'", TextFieldBoxes.class);
    target.txtUbicacion = Utils.findRequiredViewAsType(source, R.id.txtUbicacion, "field 'txtUbicacion'", ExtendedEditText.class);
    // The field imgFoto is bound from the view with id IVFoto; field name and id differ here, so
    // renaming either one must keep this pairing.
    target.imgFoto = Utils.findRequiredViewAsType(source, R.id.IVFoto, "field 'imgFoto'", ImageView.class);
    target.tfbFechaL = Utils.findRequiredViewAsType(source, R.id.tfbFechaL, "field 'tfbFechaL'", TextFieldBoxes.class);
    target.txtFechaL = Utils.findRequiredViewAsType(source, R.id.txtFechaL, "field 'txtFechaL'", ExtendedEditText.class);
    target.rvListado = Utils.findRequiredViewAsType(source, R.id.rvListado, "field 'rvListado'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Clientes target = this.target;
    // Nulling the target first makes a second unbind throw IllegalStateException.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tfbCliente = null;
    target.txtCliente = null;
    target.tfbFecha = null;
    target.txtFecha = null;
    target.tfbUbicacion = null;
    target.txtUbicacion = null;
    target.imgFoto = null;
    target.tfbFechaL = null;
    target.txtFechaL = null;
    target.rvListado = null;
  }
}
