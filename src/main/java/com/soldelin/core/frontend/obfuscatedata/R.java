package com.soldelin.core.frontend.obfuscatedata;

public final class R {
    private R() {
    }

    public static final class string {
        public static final int app_name = 2131886170;
        public static final int file_name;
        public static final int inno_key;
        public static final int obfuscator;

        static {
            file_name = 2131886230;
            inno_key = 2131886251;
            obfuscator = 2131886331;
        }

        private string() {
        }
    }
}
