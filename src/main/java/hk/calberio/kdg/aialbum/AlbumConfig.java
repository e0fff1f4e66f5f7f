/*
 * Holds process-wide mutable static album settings: four permission flags, two type-name arrays
 * and a base URL, defaulting to false and null.
 */
package hk.calberio.kdg.aialbum;

public class AlbumConfig {

    public static boolean downloadAuth;

    public static boolean addVideoAuth;

    public static boolean addImgAuth;

    public static boolean addAlbumAuth;

    public static String[] albumTypeNames;

    public static String[] indexTypeNames;

    public static String baseUrl;
}
