/*
 * Binds ListadoInspecciones' rvInspecciones RecyclerView from the decor view or a given root,
 * throwing if the view is missing. unbind nulls it and throws IllegalStateException on a second
 * call.
 */
package com.dev.marciomartinez.inspecciones;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

public class ListadoInspecciones_ViewBinding implements Unbinder {
  private ListadoInspecciones target;

  @UiThread
  public ListadoInspecciones_ViewBinding(ListadoInspecciones target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ListadoInspecciones_ViewBinding(ListadoInspecciones target, View source) {
    this.target = target;

    target.rvInspecciones = Utils.findRequiredViewAsType(source, R.id.rvInspecciones, "field 'rvInspecciones'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ListadoInspecciones target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.rvInspecciones = null;
  }
}
