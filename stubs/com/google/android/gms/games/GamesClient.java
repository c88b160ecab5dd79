// Stand-in for Google Play Games' GamesClient (the service is not rebuilt): Play Games shows its
// popups over the given view; the stand-in has none to show.
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
    GamesClient() {
    }

    public void setViewForPopups(View view) {
    }
}
