/*
 * Checks that AmazonLocales turns a two-letter country code into a Locale for that country and
 * gives that Locale's currency code. It also checks that store price strings are parsed into whole
 * cents using the separators of the locale passed in.
 */
package com.soldelin.core.frontend.payment.provider.amazon.utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AmazonLocalesTest {
    private final AmazonLocales locales = new AmazonLocales();

    @Test
    public void localeAndCurrencyFollowTheCountry() {
        Locale germany = locales.getLocale("DE");
        assertEquals("DE", germany.getCountry());
        assertEquals("EUR", locales.getCurrencyCode(germany));
    }

    @Test
    public void pricesAreReadInCents() {
        assertEquals(1250, locales.getPriceInCents(Locale.GERMANY, "12,50 €"));
        // The character before the euro sign is a no-break space (U+00A0). The dot acts as the
        // grouping separator here, so 1.234,56 becomes 123456 cents.
        assertEquals(123456, locales.getPriceInCents(Locale.GERMANY, "1.234,56\u00A0€"));
        // Under the US locale the roles swap: the comma groups digits and the dot marks decimals.
        assertEquals(123456, locales.getPriceInCents(Locale.US, "$1,234.56"));
        assertEquals(99, locales.getPriceInCents(Locale.US, "$0.99"));
        // Read as 1.234 (123 cents, too few digits) first, then by Germany's currency format.
        assertEquals(123400, locales.getPriceInCents(Locale.GERMANY, "1.234\u00A0€"));
        // A price string with no digits gives 0 rather than failing.
        assertEquals(0, locales.getPriceInCents(Locale.US, "free"));
    }
}
