package com.qualaro.utils;

import java.util.Locale;

import app.catalog.model.AppSettings;

/** Price formatting with the shop's currency symbol. */
public class PriceUtils {

    public static String formatPrice(float price, boolean showSymbol) {
        return formatPrice(price, showSymbol, false);
    }

    /** wholeUnits: round to whole currency units, no decimals. */
    public static String formatPrice(float price, boolean showSymbol, boolean wholeUnits) {
        String symbol = showSymbol ? AppSettings.getCurrencySymbol() : "";
        if (symbol == null) symbol = "";
        String amount = wholeUnits
                ? String.valueOf(Math.round(price))
                : String.format(Locale.US, "%.2f", price);
        return symbol + amount;
    }

    public static float roundPrice(float price) {
        return Math.round(price * 100f) / 100f;
    }
}
