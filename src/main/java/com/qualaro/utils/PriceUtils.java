/*
 * Formats float prices as text with the shop's currency symbol from AppSettings, and rounds prices
 * to cents.
 */
package com.qualaro.utils;

import java.util.Locale;

import app.catalog.model.AppSettings;

/** Price formatting with the shop's currency symbol. */
public class PriceUtils {

    public static String formatPrice(float price, boolean showSymbol) {
        return formatPrice(price, showSymbol, true);
    }

    /** decimal: the decimal price format, two places; else whole currency units. */
    public static String formatPrice(float price, boolean showSymbol, boolean decimal) {
        String symbol = showSymbol ? AppSettings.getCurrencySymbol() : "";
        if (symbol == null) symbol = "";
        String amount = decimal
                ? String.format(Locale.US, "%.2f", price)
                : String.valueOf(Math.round(price));
        return symbol + amount;
    }

    public static float roundPrice(float price) {
        // Rounds to two places: 19.999 becomes 1999.9, rounds to 2000 and gives 20.0.
        return Math.round(price * 100f) / 100f;
    }
}
