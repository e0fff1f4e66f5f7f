package hk.calberio.kdg.library;

public class LibraryConstants {
    /**
     * The library user id taken from a scanned login code; empty after a logout. This is static
     * and mutable, shared process-wide, and null until assigned.
     */
    public static String loginUserId;
}
