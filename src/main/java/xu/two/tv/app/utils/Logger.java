/*
 * Debug, warning and info calls ignore their arguments and output nothing.
 */
package xu.two.tv.app.utils;

public class Logger {

    public static void d(String tag, String content) {
    }

    public static void w(String tag, String content) {
    }

    public static void i(String tag, String content) {
    }
}
