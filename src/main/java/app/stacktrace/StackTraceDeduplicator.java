/*
 * Shortens a stack trace by collapsing back-to-back repeats of the same run of frames, as deep
 * recursion produces. deduplicate passes the array and the configured limit to collapseRepeats.
 * That method scans the trace once and keeps a map of the index at which each frame was last seen.
 * When a frame reappears and the span since that index repeats immediately, the span is copied
 * again only while the repeat count is below the limit. The input array is returned unless the
 * result is shorter.
 */
package app.stacktrace;

import java.util.HashMap;
import java.util.Map;

/**
 * 简单去重器实现，将删除连续重复调用。基于堆栈元素的相等性判断。
 */
public class StackTraceDeduplicator implements StackTraceFilter {
    // 连续重复的最大数目
    private final int limit;

    public StackTraceDeduplicator(int limit) {
        this.limit = limit;
    }

    /**
     * 默认构造函数将重复项限制为1个连续重复项。
     */
    public StackTraceDeduplicator() {
        this(1);
    }

    /**
     * 指定范围是否重复。
     *
     * @param stackTrace 堆栈跟踪数组
     * @param start      堆栈跟踪中范围的开始元素索引
     * @param end        堆栈跟踪中范围的结束元素索引
     */
    private static boolean isRepeatedRun(StackTraceElement[] stackTrace, int start, int end) {
        int length = end - start;

        // A run needs as many frames after end as it has between start and end; e.g. start 2 and
        // end 5 on a 7-frame trace gives length 3 and 5+3=8>7, so the check fails.
        if (end + length > stackTrace.length)
            return false;

        for (int i = 0; i < length; ++i)
            if (!stackTrace[start + i].equals(stackTrace[end + i])) return false;

        return true;
    }

    /**
     * 将连续重复的范围折叠到最大重复次数。
     *
     * @param stackTrace 堆栈跟踪数组
     * @param limit      重复的最大数目
     */
    private static StackTraceElement[] collapseRepeats(StackTraceElement[] stackTrace, int limit) {
        Map<StackTraceElement, Integer> offsets = new HashMap<>();
        StackTraceElement[] buf = new StackTraceElement[stackTrace.length];
        int bufLen = 0, repeatCount = 1;

        for (int i = 0; i < stackTrace.length; ++i) {
            StackTraceElement element = stackTrace[i];
            Integer previousOffset = offsets.get(element);
            // 记录的是跳过之前的下标
            int offset = i;

            // repeatCount is reset only by a unique frame, so it counts the copies of a run since
            // the last unique frame.
            if (previousOffset != null && isRepeatedRun(stackTrace, previousOffset, i)) {
                int length = i - previousOffset;
                // With limit 1 no repeat is ever copied: for A B A B A B, the first A B is kept
                // and both later A B runs are skipped, giving A B.
                if (repeatCount < limit) {
                    // 如果重复次数少于最大重复次数，
                    // 我们将该范围添加到返回堆栈跟踪中。
                    System.arraycopy(stackTrace, i, buf, bufLen, length);
                    bufLen += length;
                    repeatCount += 1;
                }
                // 我们已经找到一个重复的范围;跳过它。
                i += length - 1;
            } else {
                // unique
                buf[bufLen++] = stackTrace[i];
                repeatCount = 1;
            }

            offsets.put(element, offset);
        }

        StackTraceElement[] newStackTrace = new StackTraceElement[bufLen];
        System.arraycopy(buf, 0, newStackTrace, 0, bufLen);

        return newStackTrace;
    }

    /**
     * 去重 stackTrace
     * @param stackTrace 待去重的堆栈
     * @return 去重后的堆栈
     */
    @Override
    public StackTraceElement[] deduplicate(StackTraceElement[] stackTrace) {
        StackTraceElement[] newStackTrace = collapseRepeats(stackTrace, limit);
        // When nothing collapsed, the caller gets back its own array rather than an equal copy.
        return newStackTrace.length < stackTrace.length ? newStackTrace : stackTrace;
    }
}
