// Stand-in for MPAndroidChart's com.github.mikephil.charting.components.Description (the library
// isn't served here): the chart's description, which the app only switches off.
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
}
