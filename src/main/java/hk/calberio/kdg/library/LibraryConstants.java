package hk.calberio.kdg.library;

public class LibraryConstants {
    /**
     * This is static and mutable, shared process-wide, and null until assigned.
     */
    public static String defaultName;
}
