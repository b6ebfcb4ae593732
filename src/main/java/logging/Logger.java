/*
 * Forwards every call to the matching Timber method, so the app logs through one class. Several
 * methods do the same thing: i, info and logInfo log at info level, d and logDebug at debug, and e
 * and logError at error. Only w, wtf and logException take a Throwable.
 */
package logging;

import timber.log.Timber;

/**
 * The app's static logging facade over Timber: format string plus arguments, as Timber takes them.
 */
public final class Logger {

    /**
     * Private, so the class is never instantiated and every method is static.
     */
    private Logger() {
    }

    public static void v(String message, Object... args) {
        Timber.v(message, args);
    }

    public static void d(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void i(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void e(String message, Object... args) {
        Timber.e(message, args);
    }

    public static void w(Throwable t, String message, Object... args) {
        Timber.w(t, message, args);
    }

    public static void wtf(Throwable t, String message, Object... args) {
        Timber.wtf(t, message, args);
    }

    public static void info(String message, Object... args) {
        Timber.i(message, args);
    }

    public static void logDebug(String message, Object... args) {
        Timber.d(message, args);
    }

    public static void logInfo(String message, Object... args) {
        Timber.i(message, args);
    }

    /**
     * Unlike w, this logs without a Throwable.
     */
    public static void logWarning(String message, Object... args) {
        Timber.w(message, args);
    }

    public static void logError(String message, Object... args) {
        Timber.e(message, args);
    }

    public static void logException(Throwable t, String message) {
        Timber.e(t, message);
    }
}
