package unnamed;

/**
 * Log lines go to standard error, each with its tag.
 */
public final class Log {

    private Log() {
    }

    public static void info(String tag, String message) {
        System.err.println(tag + ": " + message);
    }

    public static void warn(String tag, String message) {
        System.err.println(tag + ": WARNING " + message);
    }

    public static void error(String tag, String message) {
        System.err.println(tag + ": ERROR " + message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        error(tag, message + ": " + throwable);
    }
}
