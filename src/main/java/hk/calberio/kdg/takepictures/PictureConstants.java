/*
 * Holds no members.
 */
package hk.calberio.kdg.takepictures;

public final class PictureConstants {
}
