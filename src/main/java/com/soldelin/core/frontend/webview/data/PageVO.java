/*
 * Plain fields that Gson fills from a page's JSON, using the field names as keys.
 */
package com.soldelin.core.frontend.webview.data;

public class PageVO {
    public String url;
    public Viewport webviewRect;
    public Viewport buttonRect;
    public ColorVO buttonBgColor;
    public ColorVO buttonTextColor;
    public String buttonText;
    public boolean visible;
}
