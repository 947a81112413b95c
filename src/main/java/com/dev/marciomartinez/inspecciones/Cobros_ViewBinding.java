/*
 * Binds Cobros' view fields from its layout using ButterKnife's Utils and clears them on unbind.
 * The one-argument constructor uses the activity's decor view as the root to search. Each lookup
 * throws if a view with that id is missing or has another type, and the error message names the
 * field.
 */
package com.dev.marciomartinez.inspecciones;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

public class Cobros_ViewBinding implements Unbinder {
  private Cobros target;

  @UiThread
  public Cobros_ViewBinding(Cobros target) {
    // Binding from the decor view means setContentView must have run before this is built.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Cobros_ViewBinding(Cobros target, View source) {
    this.target = target;

    // findRequiredViewAsType fails immediately, so a layout without any of these ids stops the
    // binding here.
    target.txtCliente = Utils.findRequiredViewAsType(source, R.id.txtCliente, "field 'txtCliente'", ExtendedEditText.class);
    target.txtFecha = Utils.findRequiredViewAsType(source, R.id.txtFecha, "field 'txtFecha'", ExtendedEditText.class);
    target.txtMonto = Utils.findRequiredViewAsType(source, R.id.txtMonto, "field 'txtMonto'", ExtendedEditText.class);
    target.txtObservacion = Utils.findRequiredViewAsType(source, R.id.txtObservacion, "field 'txtObservacion'", ExtendedEditText.class);
    target.txtFechaL = Utils.findRequiredViewAsType(source, R.id.txtFechaL, "field 'txtFechaL'", ExtendedEditText.class);
    target.tfbCliente = Utils.findRequiredViewAsType(source, R.id.tfbCliente, "field 'tfbCliente'", TextFieldBoxes.class);
    target.tfbFecha = Utils.findRequiredViewAsType(source, R.id.tfbFecha, "field 'tfbFecha'", TextFieldBoxes.class);
    target.tfbMonto = Utils.findRequiredViewAsType(source, R.id.tfbMonto, "field 'tfbMonto'", TextFieldBoxes.class);
    target.tfbFechaL = Utils.findRequiredViewAsType(source, R.id.tfbFechaL, "field 'tfbFechaL'", TextFieldBoxes.class);
    target.rvListado = Utils.findRequiredViewAsType(source, R.id.rvListado, "field 'rvListado'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    Cobros target = this.target;
    // target is set to null before the fields are cleared, so a second unbind throws instead of
    // running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.txtCliente = null;
    target.txtFecha = null;
    target.txtMonto = null;
    target.txtObservacion = null;
    target.txtFechaL = null;
    target.tfbCliente = null;
    target.tfbFecha = null;
    target.tfbMonto = null;
    target.tfbFechaL = null;
    target.rvListado = null;
  }
}
