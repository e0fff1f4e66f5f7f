package app.stacktrace;

/**
 * 堆栈过滤器接口。
 */
public interface StackTraceFilter {
    /**
     * 去重 stackTrace
     * @param stackTrace 待去重的堆栈
     * @return 去重后的堆栈
     */
    StackTraceElement[] deduplicate(StackTraceElement[] stackTrace);
}
