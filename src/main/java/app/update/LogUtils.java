/*
 * Logs at info level under one tag, and String.valueOf turns a null message into the text null.
 */
package app.update;

import android.util.Log;

/**
 * 日志
 */
public class LogUtils {

    private static final String TAG = "Guitar";

    private LogUtils() {
    }

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
