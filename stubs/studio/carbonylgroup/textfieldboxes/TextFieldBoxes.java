// Stand-in for the TextFieldBoxes library (studio.carbonylgroup.textfieldboxes): written for this
// project from the app's calls, not the library's code.
package studio.carbonylgroup.textfieldboxes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * A box around the EditText declared inside it in XML, between an icon button and an end icon
 * button. Each button shows (a plain grey shape) once it is given a click listener.
 */
public class TextFieldBoxes extends LinearLayout {
    private final ImageButton icono;
    private final ImageButton iconoFinal;
    private final FrameLayout campo;
    private EditText hijo;
    private SimpleTextChangedWatcher vigilante;

    public TextFieldBoxes(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        float dp = getResources().getDisplayMetrics().density;
        GradientDrawable caja = new GradientDrawable();
        caja.setColor(Color.TRANSPARENT);
        caja.setStroke(Math.max(1, (int) dp), Color.GRAY);
        caja.setCornerRadius(4 * dp);
        setBackground(caja);
        int p = (int) (4 * dp);
        setPadding(p, p, p, p);

        icono = boton(context, GradientDrawable.OVAL, "Icono");
        iconoFinal = boton(context, GradientDrawable.RECTANGLE, "Icono final");
        campo = new FrameLayout(context);
        super.addView(icono, -1, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        super.addView(campo, -1, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        super.addView(iconoFinal, -1, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    private static ImageButton boton(Context context, int forma, String descripcion) {
        ImageButton b = new ImageButton(context) {
            @Override public void setOnClickListener(OnClickListener l) {
                super.setOnClickListener(l);
                // In this stub a button shows only while it has a click listener, unlike the
                // library, where the icon shows once an icon resource is set on it.
                setVisibility(l != null ? VISIBLE : GONE);
            }
        };
        int lado = (int) (24 * context.getResources().getDisplayMetrics().density);
        GradientDrawable figura = new GradientDrawable();
        figura.setShape(forma);
        figura.setColor(Color.GRAY);
        figura.setSize(lado, lado);
        b.setImageDrawable(figura);
        b.setBackgroundColor(Color.TRANSPARENT);
        b.setContentDescription(descripcion);
        b.setVisibility(GONE);
        return b;
    }

    /** The children declared in XML go into the box, between the two buttons. */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (campo == null) {
            super.addView(child, index, params);
            return;
        }
        campo.addView(child, params);
        if (child instanceof EditText && hijo == null) {
            hijo = (EditText) child;
            hijo.addTextChangedListener(new TextWatcher() {
                @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (vigilante != null) vigilante.onTextChanged(s.toString(), hijo.getError() != null);
                }
                @Override public void afterTextChanged(Editable s) { }
            });
        }
    }

    public ImageButton getIconImageButton() {
        return icono;
    }

    public ImageButton getEndIconImageButton() {
        return iconoFinal;
    }

    public void setSimpleTextChangeWatcher(SimpleTextChangedWatcher vigilante) {
        this.vigilante = vigilante;
    }

    /** Shows the error on the field (EditText.setError) and focuses it when asked. */
    public void setError(String texto, boolean darFoco) {
        if (hijo == null) return;
        // The error goes to the EditText's own setError popup here, unlike the library, which
        // writes it into the helper label under the box and recolours the box; the isError flag
        // sent to the watcher follows this popup.
        hijo.setError(texto);
        if (darFoco) hijo.requestFocus();
    }
}
