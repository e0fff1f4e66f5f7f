package com.prirario;

import java.io.File;
import java.util.Locale;

/**
 * Deletes cache files and reports their size.
 */
public class FileDeleter {

    /**
     * Deletes the file, or the directory with everything in it.
     */
    public static void delete(String path) {
        deleteRecursively(new File(path));
    }

    public static void deleteFile(String path) {
        delete(path);
    }

    private static void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) deleteRecursively(child);
        }
        file.delete();
    }

    private static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) return file.isFile() ? file.length() : 0;
        long size = 0;
        for (File child : children) size += sizeOf(child);
        return size;
    }

    /**
     * Total size of the files under path, as formatFileSize text.
     */
    public static String getCacheSize(String path) {
        return formatFileSize(sizeOf(new File(path)));
    }

    /**
     * Bytes as "512B", "12.5K", "3.2M" or "1.1G".
     */
    public static String formatFileSize(long size) {
        if (size < 1024) return size + "B";
        if (size < 1024 * 1024) return String.format(Locale.US, "%.1fK", size / 1024f);
        if (size < 1024L * 1024 * 1024) return String.format(Locale.US, "%.1fM", size / (1024f * 1024));
        return String.format(Locale.US, "%.1fG", size / (1024f * 1024 * 1024));
    }
}
