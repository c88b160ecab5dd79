/*
 * Holds a close button's background colour, label text and text colour, set once in the
 * constructor and then only read.
 */
package com.soldelin.core.frontend.webview.data;

public class ButtonConfig {

    private final int backgroundColor;
    private final String text;
    private final int textColor;

    public ButtonConfig(int backgroundColor, String text, int textColor) {
        this.backgroundColor = backgroundColor;
        this.text = text;
        this.textColor = textColor;
    }

    public int getBackgroundColor() {return backgroundColor;}

    public String getText() {
        return text;
    }

    public int getTextColor() {
        return textColor;
    }
}
