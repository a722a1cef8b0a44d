/*
 * Shows a short toast through the application context held by MyApp, so callers need no Activity.
 */
package app.update;

import android.widget.Toast;

import com.sylalio.guitar.app.MyApp;

/**
 * 短提示，显示在应用上下文上（主线程调用）
 */
public class ToastUtil {

    private ToastUtil() {
    }

    public static void show(String msg) {
        Toast.makeText(MyApp.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
