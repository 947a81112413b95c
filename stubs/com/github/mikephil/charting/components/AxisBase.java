// Stand-in for MPAndroidChart (com.github.mikephil.charting): written for this project from the
// app's calls, not the library's code. The base of a chart axis, handed to value formatters.
package com.github.mikephil.charting.components;

public class AxisBase {
}
