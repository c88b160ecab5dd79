package com.soldelin.core.frontend.webview.data;

import android.graphics.Color;

/**
 * A colour as Unity sends it, filled by Gson: r, g, b and a, each from 0 to 1.
 */
public class ColorVO {

    public float r;
    public float g;
    public float b;
    public float a;

    /**
     * Returns the colour as a packed ARGB int.
     */
    public int toArgb() {
        return Color.argb(Math.round(a * 255), Math.round(r * 255), Math.round(g * 255), Math.round(b * 255));
    }
}
