package hk.beldelix;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Decimal arithmetic for amounts (no binary rounding errors) and proportional sizes.
 */
public class MathUtil {

    public static double add(double a, double b) {
        return BigDecimal.valueOf(a).add(BigDecimal.valueOf(b)).doubleValue();
    }

    public static double subtract(double a, double b) {
        return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).doubleValue();
    }

    public static double multiply(double a, double b) {
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
    }

    /**
     * a / b rounded half up to 2 decimals.
     */
    public static double divide(double a, double b) {
        return BigDecimal.valueOf(a).divide(BigDecimal.valueOf(b), 2, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * The share part is of whole, e.g. ratio(190, 16) for 16 units of a 190-unit design.
     */
    public static float ratio(float whole, float part) {
        return part / whole;
    }

    public static float scale(float ratio, int size) {
        return ratio * size;
    }
}
