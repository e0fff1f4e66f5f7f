/*
 * Declares a final class with no fields, methods or constructors of its own.
 */
package hk.calberio.kdg.eshop.adapter;

public final class AdapterUtils {
}
