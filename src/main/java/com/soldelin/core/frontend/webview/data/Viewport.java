package com.soldelin.core.frontend.webview.data;

/**
 * A rectangle in screen pixels, filled by Gson from the page JSON, e.g.
 * {"x":10,"y":20,"width":300,"height":400}.
 */
public class Viewport {

    private int x;
    private int y;
    private int width;
    private int height;

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
