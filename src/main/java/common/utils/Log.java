/*
 * Logging entry points that take a tag or class plus a message, an exception or both; every method
 * body is empty, so calls here produce no output and have no side effects.
 */
package common.utils;

public class Log {
    private static final boolean DEBUG = false;

    public Log() {
    }

    public static void d(String TAG, String msg) {
    }

    public static void e(String TAG, String msg) {
    }

    public static void e(String TAG, Exception e) {
    }

    public static void e(String TAG, String msg, Exception e) {
    }

    public static void e(Class cls, String msg, Exception e) {
    }

    public static void e(Class cls, String msg) {
    }

    public static void e(Class cls, Exception e) {
    }

    public static void i(String TAG, String msg) {
    }

    public static void i(Class cls, String msg) {
    }
}
