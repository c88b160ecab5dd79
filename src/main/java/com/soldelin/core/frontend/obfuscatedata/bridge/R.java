package com.soldelin.core.frontend.obfuscatedata.bridge;

/** A wrapper for Java access to resources in this project. */
public final class R {
    private R() {
    }

    public static final class string {
        private string() {
        }

        public static int app_name = 0x7f12005a;


        public static int file_name = 0x7f120096;
        public static int obfuscator = 0x7f1200fb;

        public static int inno_key = 0x7f1200ab;
    }
}
