/*
 * Declares an empty final class that has no members at all.
 */
package hk.calberio.kdg.message;

public final class MessageHelper {
}
