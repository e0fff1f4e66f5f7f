/*
 * Returns the current wall-clock time as a decimal string of milliseconds since the epoch.
 */
package app.utils;

/**
 * 提供一些与时间戳相关的实用工具。
 */
public class TimeUtils {
    /**
     * 以毫秒为单位返回当前时间戳。
     *
     * @return 当前时间戳（毫秒）。
     */
    public static String currentTimestamp() {
        return Long.valueOf(System.currentTimeMillis()).toString();
    }
}
