/*
 * Static helpers over Android system services. They cover network state, the storage permission
 * request, the clipboard, launching or checking other apps by package name, and formatting
 * durations. Each helper takes the Context or Activity it needs, and the class keeps no state.
 */
package app.update;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 常用工具方法
 */
public class AppUtils {

    /**
     * Request code for the permission dialog; the activity's onRequestPermissionsResult receives
     * it back.
     */
    public static final int REQUEST_STORAGE = 100;

    private AppUtils() {
    }

    /**
     * 网络是否可用（当前活动网络已连接）
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when no network is active, and that counts as
        // unavailable.
        return info != null && info.isConnected();
    }

    /**
     * 未授权时申请读写存储权限
     */
    public static void requestStoragePermission(Activity activity) {
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        // Only missing permissions are requested, and nothing is shown when both are granted. The
        // user's answer arrives later in the activity.
        List<String> missing = new ArrayList<>();
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) {
                missing.add(p);
            }
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), REQUEST_STORAGE);
        }
    }

    /**
     * 复制文字到剪贴板
     */
    public static void copyText(Context context, String text) {
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * 启动指定包名的应用
     */
    public static void launchApp(Context context, String pkg) {
        // getLaunchIntentForPackage returns null for a package with no launch activity, so call
        // this only for an installed app that can be launched.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        // NEW_TASK lets a Context that is not an activity start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 应用是否已安装
     */
    public static boolean isAppInstalled(Context context, String pkg) {
        try {
            // An app counts as installed when the package manager knows it; NameNotFoundException
            // is the not-installed answer.
            context.getPackageManager().getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 毫秒格式化为 "H:mm:ss"，例如 65000 -> "0:01:05"（录音列表截掉前两位显示 "01:05"）
     */
    public static String formatDuration(long ms) {
        // Integer division drops the milliseconds, and hours are not capped. For example, 3725999
        // ms gives 3725 s and "1:02:05".
        long totalSec = ms / 1000;
        long h = totalSec / 3600;
        long m = (totalSec % 3600) / 60;
        long s = totalSec % 60;
        return String.format(Locale.US, "%d:%02d:%02d", h, m, s);
    }
}
