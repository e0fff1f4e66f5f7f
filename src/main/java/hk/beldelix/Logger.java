/*
 * Holds a static tag and a numeric log level for the app's logging calls; the class cannot be
 * instantiated. setLogLevel translates a LogLevel constant into that number, but none of the
 * logging methods read it.
 */
package hk.beldelix;

// Logging output is disabled; all logging methods are no-ops.
public class Logger {
    /**
     * The private constructor leaves static access as the only way to use this class.
     */
    private Logger(){}
    public static final String TAG = "Calberio";
    /**
     * Starts at 1, the same value WARN maps to below.
     */
    private static int logLevel = 1;
    /**
     * The stored numbers do not follow the enum's order: WARN 1, INFO 2, ERROR 3, DEBUG 4, VERBOSE
     * 5, NOLOG 6. The default branch is never reached for the six constants, and a null level
     * throws NullPointerException at the switch.
     */
    public static void setLogLevel(LogLevel level){
        switch (level){
            case DEBUG:
                logLevel = 4;
                break;
            case INFO:
                logLevel = 2;
                break;
            case WARN:
                logLevel = 1;
                break;
            case ERROR:
                logLevel = 3;
                break;
            case VERBOSE:
                logLevel = 5;
                break;
            case NOLOG:
                logLevel = 6;
                break;
            default:
                logLevel = 0;
                break;
        }
    }
    public static void verbose(String tag, String message) {
    }

    public static void verboseWithThrowable(String tag, String message, Throwable throwable) {
    }

    public static void log(String msgToLog) {
    }

    public static void debug(String tag, String message) {
    }

    public static void debugWithThrowable(String tag, String message, Throwable throwable) {
    }

    public static void info(String tag, String message) {
    }

    public static void infoWithThrowable(String tag, String message, Throwable throwable) {
    }

    public static void warn(String tag, String message) {
    }

    public static void warnMessage(String message) {
    }

    public static void error(String tag, String message) {
    }

    public static void errorWithThrowable(String tag, String message, Throwable throwable) {
    }

    public static void wtf(String tag, String message) {
    }

    public static void wtfWithThrowable(String tag, String message, Throwable throwable) {
    }

    /**
     * ordinal() gives VERBOSE 0 through NOLOG 5, which differs from the numbers setLogLevel
     * stores, so the two cannot be swapped for each other.
     */
    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
        NOLOG
    }

}
