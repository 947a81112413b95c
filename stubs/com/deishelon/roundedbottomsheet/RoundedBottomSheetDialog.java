// Stand-in for the RoundedBottomSheet library (com.deishelon.roundedbottomsheet): written for this
// project from the app's calls, not the library's code.
package com.deishelon.roundedbottomsheet;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.BottomSheetDialog;
import android.view.View;

/** A support BottomSheetDialog whose sheet has rounded top corners. */
public class RoundedBottomSheetDialog extends BottomSheetDialog {

    public RoundedBottomSheetDialog(Context contexto) {
        super(contexto);
    }

    @Override
    protected void onStart() {
        super.onStart();
        View hoja = findViewById(android.support.design.R.id.design_bottom_sheet);
        if (hoja != null) {
            float r = 16 * getContext().getResources().getDisplayMetrics().density;
            GradientDrawable fondo = new GradientDrawable();
            fondo.setColor(Color.WHITE);
            fondo.setCornerRadii(new float[]{r, r, r, r, 0, 0, 0, 0});
            hoja.setBackground(fondo);
        }
    }
}
