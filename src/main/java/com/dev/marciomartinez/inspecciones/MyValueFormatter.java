/*
 * Formats chart numbers. Value labels are cut to an int with the suffix appended. Axis labels use
 * digit grouping and add the suffix only on axes other than the X axis, and only for positive
 * values.
 */
package com.dev.marciomartinez.inspecciones;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

public  class MyValueFormatter extends  ValueFormatter{
    private String suffix;
    public MyValueFormatter(String suffix) {
        this.suffix = suffix;
    }
    @Override
    public String getFormattedValue(float value){
        // Truncates toward zero: with suffix "%", 12.9f gives "12%" and -3.7f gives "-3%".
        return  Float.valueOf(value).intValue() + suffix;
    }

    @Override
    public String getAxisLabel(float value, AxisBase axis) {

        // Example: on a Y axis with "%", 1234.6 gives "1,235%" and 0 gives "0"; on the X axis the
        // same value gives "1,235".
        if (axis instanceof XAxis)
            return mFormat.format(value);
        else if (value > 0)
            return mFormat.format(value) + suffix;
        else
            return mFormat.format(value);
    }
    /**
     * Declared after its use but set at construction, so it is ready before any format call.
     */
    private final DecimalFormat mFormat = new DecimalFormat("###,###,###,##0");
}
