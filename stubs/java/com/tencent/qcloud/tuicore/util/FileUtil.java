// Stand-in for TUIKit's TUICore (cannot be had here): file size texts.
package com.tencent.qcloud.tuicore.util;

import java.util.Locale;

public class FileUtil {
    /** Bytes as "512B", "1.50KB", "2.00MB" or "1.00GB". */
    public static String formatFileSize(long size) {
        if (size < 1024) return size + "B";
        String[] units = {"KB", "MB", "GB"};
        double value = size / 1024.0;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.2f%s", value, units[unit]);
    }
}
