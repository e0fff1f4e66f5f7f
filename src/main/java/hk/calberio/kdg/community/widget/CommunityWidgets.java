/*
 * Declares an empty final class with no fields or methods.
 */
package hk.calberio.kdg.community.widget;

public final class CommunityWidgets {
}
