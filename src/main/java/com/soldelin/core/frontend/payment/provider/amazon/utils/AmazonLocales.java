package com.soldelin.core.frontend.payment.provider.amazon.utils;

import com.soldelin.core.frontend.payment.LocalLogger;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Currency;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts store price strings into integer cents and maps a country code to a locale and
 * currency.
 */
public class AmazonLocales {
    private static final LocalLogger logger = new LocalLogger("AmazonLocales");

    private static final String COMMA = ",";
    private static final String DOT = ".";
    private static final String WHITESPACE = " ";
    private static final String NON_BREAKING_WHITESPACE = String.valueOf('\u00A0');
    private static final String NARROW_NON_BREAKING_WHITESPACE = String.valueOf('\u202F');
    private static final String EMPTY_STRING= "";
    private static final String PARSE_EXCEPTION_TEXT = "Price in cents is not valid. Price: %s PriceInCents: %d\"";

    public static final int CENT_MULTIPLIER = 100;
    private static final BigDecimal BIG_DECIMAL_CENT_MULTIPLIER = new BigDecimal(CENT_MULTIPLIER);
    /**
     * Captures the first run of digits joined by dots or commas, so "1.234,56 €" yields "1.234,56"
     * and any currency text is left out.
     */
    private final Pattern pricePattern = Pattern.compile("(\\d+(?:[.,]\\d+)*+)");

    /**
     * Keeps the device language and swaps in the store's country, so the currency follows the
     * country.
     */
    public Locale getLocale(String countryCode) {
        return new Locale(Locale.getDefault().getLanguage(), countryCode);
    }

    public String getCurrencyCode(Locale locale) {
        return Currency.getInstance(locale).getCurrencyCode();
    }

    /**
     * Returns 0 when neither parse gives a plausible cent value, so callers must treat 0 as
     * unknown.
     */
    public int getPriceInCents(Locale locale, String price) {
        // CAUTION: Amazon localized prices doesn't have consecutive format.
        //  There are number, locale default and currency formats which are inconsistent. eg: 12,50 €
        //  They can't be parsed at once. For this reason the following implementation first try to parse
        //  first the non locale format for Amazon prices. If there is an exception thrown then it
        //  fall back to use the parseCurrency which has issues for some amazon prices

        int priceInCents;
        try {
            // BigDecimal.valueOf goes through the double's shortest string, so 12.5 becomes
            // exactly 1250; intValue drops any fraction beyond cents.
            priceInCents = BigDecimal.valueOf(extractPrice(price)).multiply(BIG_DECIMAL_CENT_MULTIPLIER).intValue();
            if (isPriceInCentsInvalid(price, priceInCents)) {
                throw new ParseException(String.format(PARSE_EXCEPTION_TEXT, price, priceInCents), -1);
            }
            return priceInCents;
        } catch (ParseException e) {
            logger.verbose("getPriceInCents - extractPrice method throw an exception. Message: " + e.getLocalizedMessage());
            try {
                // Fallback for prices the pattern cannot read; a NumberFormatException from the
                // first path is not caught and does not reach here.
                priceInCents = BigDecimal.valueOf(parseCurrency(locale, price)).multiply(BIG_DECIMAL_CENT_MULTIPLIER).intValue();
                if (isPriceInCentsInvalid(price, priceInCents)) {
                    throw new ParseException(String.format(PARSE_EXCEPTION_TEXT, price, priceInCents), -1);
                }
                return priceInCents;
            } catch (ParseException e2) {
                logger.verbose("getPriceInCents - parseCurrency method throw an exception. Message: " + e2.getLocalizedMessage());
                return 0;
            }
        }
    }

    /**
     * Checks that the cent value has between 0 and 2 more digits than the source string. For
     * example "12,50" has 4 digits and 1250 has 4, which passes; 12500 would give 5 and also pass.
     */
    private boolean isPriceInCentsInvalid(String originalPrice, int priceInCents) {
        int significantDigitsInPrice = 0;
        boolean leadingZeros = true;

        //count number of digits in original amazon price
        for (int i = 0; i < originalPrice.length(); i++) {
            if (Character.isDigit(originalPrice.charAt(i))) {
                if (leadingZeros) {
                    // Only the first digit is tested, so just one leading zero is skipped: "0,99"
                    // counts 2 digits against 99.
                    if (Character.getNumericValue(originalPrice.charAt(i)) == 0) {
                        leadingZeros = false;
                        //pass this digit
                        continue;
                    } else {
                        leadingZeros = false;
                    }
                }
                significantDigitsInPrice++;
            }
        }
        //calculating the difference
        int digitsDifference = (int)(Math.log10(priceInCents) + 1) - significantDigitsInPrice;
        return digitsDifference < 0 || digitsDifference > 2;
    }

    /**
     * Returns 0 when no digits are found; callers then reject that 0 through the digit check.
     */
    private double extractPrice(String price) throws NumberFormatException {
        double parsedPrice = 0;

        // Remove spaces, non-breaking spaces and narrow non-breaking spaces
        String cleanedPrice = price.replace(WHITESPACE, EMPTY_STRING).replace(NON_BREAKING_WHITESPACE, EMPTY_STRING).replace(NARROW_NON_BREAKING_WHITESPACE, EMPTY_STRING);

        Matcher matcher = pricePattern.matcher(cleanedPrice);

        if (matcher.find()) {
            String extractedPrice = matcher.group();
            // Determine if it's a thousand-separator or decimal separator
            boolean hasDot = extractedPrice.lastIndexOf(DOT) != -1;
            boolean hasComma = extractedPrice.lastIndexOf(COMMA) != -1;

            // Whichever separator comes last is taken as the decimal mark: "1,234.56" becomes
            // 1234.56 and "1.234,56" becomes 1234.56.
            if (hasDot && hasComma && extractedPrice.lastIndexOf(DOT) > extractedPrice.lastIndexOf(COMMA)) {
                // Comma is thousand-separator, dot is decimal-separator
                extractedPrice = extractedPrice.replace(COMMA, EMPTY_STRING);
            } else if (hasDot && hasComma && extractedPrice.lastIndexOf(COMMA) > extractedPrice.lastIndexOf(DOT)) {
                // Dot is thousand-separator, comma is decimal-separator
                extractedPrice = extractedPrice.replace(DOT, EMPTY_STRING).replace(COMMA, DOT);
            } else if (hasComma && !hasDot) {
                // Only comma is present (decimal-separator)
                extractedPrice = extractedPrice.replace(COMMA, DOT);
            }

            // With only dots present the string is left unchanged, so "1.234.567" throws
            // NumberFormatException here.
            parsedPrice = Double.parseDouble(extractedPrice);
        } else {
            logger.error("getPriceInCents - error while parsing price for amazon product. price: " + cleanedPrice);
        }

        return parsedPrice;
    }

    private double parseCurrency(Locale locale, String amazonPriceString) throws ParseException {
        // Parsing needs the currency symbol and layout of this locale exactly, which is why it is
        // only the fallback.
        DecimalFormat nf = (DecimalFormat)NumberFormat.getCurrencyInstance(locale);
        nf.setParseIntegerOnly(false);

        Number number = nf.parse(amazonPriceString);
        return number != null? number.doubleValue() : 0;
    }
}
