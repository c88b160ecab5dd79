/*
 * Wraps the list of URL keywords that close the web view; Gson fills the Keys field by name.
 */
package com.soldelin.core.frontend.webview.data;

import java.util.List;

public class KeyList {

    List<String> Keys;

    public KeyList(List<String> keys) {
        Keys = keys;
    }

    public List<String> getKeys() {
        return Keys;
    }

    public void setKeys(List<String> keys) {
        Keys = keys;
    }
}
