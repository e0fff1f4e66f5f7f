/*
 * Accepts prices with exactly two decimals and no leading zero, or values from 0.01 to 0.99; null
 * fails.
 */
package app.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PriceValidator {
    private static final Pattern PRICE_REGEX = Pattern.compile("^([1-9][0-9]*\\.[0-9]{2})$|^(0\\.([0-9][1-9]|[1-9][0-9]))$");

    public static boolean isValidPrice(String price) {
        if(price == null) return false;

        Matcher m = PRICE_REGEX.matcher(price);
        return m.matches();
    }
}
