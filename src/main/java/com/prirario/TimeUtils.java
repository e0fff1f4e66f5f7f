package com.prirario;

import hk.beldelix.MiscUtils;

/**
 * Time texts of list rows.
 */
public class TimeUtils {

    /**
     * "yyyy-MM-dd HH:mm:ss" → "HH:mm"; other text is returned unchanged.
     */
    public static String formatTime(String text) {
        return MiscUtils.formatTimeOfDay(text);
    }
}
