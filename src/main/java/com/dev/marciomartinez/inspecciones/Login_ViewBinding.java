/*
 * Connects the Login screen's views to fields of the Login activity and sends taps on the start
 * button to its click method, then undoes all of that on unbind. The constructor looks up each
 * view by id under the given root and throws at once if one is missing or has the wrong type.
 * unbind clears the four fields and the button listener, and it may run only once.
 */
package com.dev.marciomartinez.inspecciones;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import studio.carbonylgroup.textfieldboxes.ExtendedEditText;
import studio.carbonylgroup.textfieldboxes.TextFieldBoxes;

public class Login_ViewBinding implements Unbinder {
  /**
   * Holds the bound activity; it is set to null by unbind, and that null is how a second unbind is
   * detected.
   */
  private Login target;

  /**
   * Kept so that unbind can remove the listener from this same button.
   */
  private View btnIniciarView;

  @UiThread
  public Login_ViewBinding(Login target) {
    // Uses the window's decor view as root, so the activity's content view must already be set
    // when this runs.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public Login_ViewBinding(final Login target, View source) {
    this.target = target;

    View view;
    target.tfbUsuario = Utils.findRequiredViewAsType(source, R.id.tfbUsuario, "field 'tfbUsuario'", TextFieldBoxes.class);
    target.tfbContrasena = Utils.findRequiredViewAsType(source, R.id.tfbContrasena, "field 'tfbContrasena'", TextFieldBoxes.class);
    target.txtUsuario = Utils.findRequiredViewAsType(source, R.id.txtUsuario, "field 'txtUsuario'", ExtendedEditText.class);
    target.txtContrasena = Utils.findRequiredViewAsType(source, R.id.txtContrasena, "field 'txtContrasena'", ExtendedEditText.class);
    view = Utils.findRequiredView(source, R.id.btnIniciar, "method 'click'");
    btnIniciarView = view;
    // A debouncing listener, so quick repeated taps do not each call click.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.click(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    Login target = this.target;
    // A second unbind throws rather than doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tfbUsuario = null;
    target.tfbContrasena = null;
    target.txtUsuario = null;
    target.txtContrasena = null;

    btnIniciarView.setOnClickListener(null);
    btnIniciarView = null;
  }
}
