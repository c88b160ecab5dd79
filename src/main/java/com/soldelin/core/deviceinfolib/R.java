package com.soldelin.core.deviceinfolib;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131886170;
        private string() {
        }
    }
}
