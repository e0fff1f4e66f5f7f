package app.stacktrace;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class StackTraceDeduplicatorTest {
    private static StackTraceElement e(String m) {
        return new StackTraceElement("C", m, "C.java", 1);
    }

    /** Job 13: a run repeated three times is kept as many times as the limit allows. */
    @Test
    public void repeatedRunsCollapseToLimit() {
        StackTraceElement a = e("a"), b = e("b"), c = e("c");
        StackTraceElement[] trace = {a, b, a, b, a, b, c};
        assertArrayEquals(new StackTraceElement[]{a, b, c}, new StackTraceDeduplicator().deduplicate(trace));
        assertArrayEquals(new StackTraceElement[]{a, b, a, b, c}, new StackTraceDeduplicator(2).deduplicate(trace));
    }
}
