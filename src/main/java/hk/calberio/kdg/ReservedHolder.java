/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package hk.calberio.kdg;

public final class ReservedHolder {}
