// Stand-in for MPAndroidChart (com.github.mikephil.charting): written for this project from the
// app's calls, not the library's code.
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;

/** Turns chart values into text; an axis label is formatted like a value unless overridden. */
public abstract class ValueFormatter {

    public String getFormattedValue(float value) {
        return String.valueOf(value);
    }

    public String getAxisLabel(float value, AxisBase axis) {
        return getFormattedValue(value);
    }
}
