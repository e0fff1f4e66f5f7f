/*
 * Declares an empty, final class in the growth package with no members.
 */
package hk.calberio.kdg.community.growth;

public final class GrowthConstants {
}
