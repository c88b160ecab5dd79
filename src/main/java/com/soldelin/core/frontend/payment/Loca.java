package com.soldelin.core.frontend.payment;

/**
 * The library's locale for the texts it reports. Status messages carry their {@link LocaKey}, so the
 * game shows its own text for them.
 */
public final class Loca {
    private static final LocalLogger logger = new LocalLogger("Loca");

    private static String locale;

    private Loca() {
    }

    public static void setLocale(String locale) {
        Loca.locale = locale;
        logger.debug("setLocale - " + locale);
    }
}
