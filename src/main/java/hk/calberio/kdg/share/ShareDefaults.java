/*
 * Declares an empty final class with no fields, constructors or methods.
 */
package hk.calberio.kdg.share;

public final class ShareDefaults {
}
