/*
 * Thin wrapper over android.util.Log with one shared default instance; debug, warn and error pass
 * the tag, message and any throwable straight to Log.d, Log.w and Log.e.
 */
package network;

import android.util.Log;

public class AppLogger {

    private static final AppLogger DEFAULT = new AppLogger();

    public static AppLogger getDefault() {
        return DEFAULT;
    }

    public void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
