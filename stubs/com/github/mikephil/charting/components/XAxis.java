// Stand-in for MPAndroidChart (com.github.mikephil.charting): written for this project from the
// app's calls, not the library's code. The horizontal axis of a chart.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {
}
