package ad.util;

import android.util.Log;

/**
 * Logs to android.util.Log under a class's name. Each new Logger becomes the shared instance.
 */
public class Logger {

    public static volatile Logger instance = new Logger(Logger.class);

    public final String tag;

    public Logger(Class<?> type) {
        this.tag = type.getSimpleName();
        instance = this;
    }

    public void error(String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public void info(String message) {
        Log.i(tag, message);
    }
}
