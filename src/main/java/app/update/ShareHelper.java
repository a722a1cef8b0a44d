/*
 * Shares a file through a send Intent aimed straight at a chat app's activity by component name,
 * with no SDK. buildIntent turns the path into a FileProvider content Uri under AUTHORITY and
 * picks a MIME type from the file extension. It also grants read access to the Uri. start launches
 * the Intent and shows a toast when that activity isn't there.
 */
package app.update;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * 用系统分享把文件发到微信 / QQ（不接 SDK）
 */
public class ShareHelper {

    /**
     * Must match the provider authority declared in the manifest, or getUriForFile throws
     * IllegalArgumentException.
     */
    public static final String AUTHORITY = "com.dhqpgame.dhyl7ELFWC.provider";

    private static final String WX_PACKAGE = "com.tencent.mm";
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private final Activity activity;

    public ShareHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * 分享文件到微信收藏（scene 2，ShareDialog 只发这一种）
     */
    public void shareFile(String path, String title, int scene) {
        Intent intent = buildIntent(path, title);
        if (intent == null) {
            return;
        }
        intent.setComponent(new ComponentName(WX_PACKAGE, "com.tencent.mm.ui.tools.AddFavoriteUI"));
        start(activity, intent, "未安装微信客户端");
    }

    /**
     * 分享文件给 QQ 好友
     */
    public void shareToQQ(Activity activity, String path) {
        // The file name serves as both subject and title here.
        Intent intent = buildIntent(path, new File(path).getName());
        if (intent == null) {
            return;
        }
        intent.setComponent(new ComponentName(QQ_PACKAGE, "com.tencent.mobileqq.activity.JumpActivity"));
        start(activity, intent, "未安装QQ客户端");
    }

    private Intent buildIntent(String path, String title) {
        File file = new File(path);
        Uri uri;
        try {
            // Throws IllegalArgumentException for a file outside the provider's configured paths.
            // That makes this method return null, and the callers stop.
            uri = FileProvider.getUriForFile(activity, AUTHORITY, file);
        } catch (IllegalArgumentException e) {
            LogUtils.i("share uri failed: " + e);
            ToastUtil.show("文件无法分享");
            return null;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType(file.getName()));
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TITLE, title);
        // Lets the receiving app read the content Uri without holding a storage permission.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }

    private static String mimeType(String name) {
        int dot = name.lastIndexOf('.');
        if (dot >= 0 && dot < name.length() - 1) {
            String ext = name.substring(dot + 1).toLowerCase(Locale.US);
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (type != null) {
                return type;
            }
        }
        return "*/*";
    }

    private static void start(Activity activity, Intent intent, String failTip) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // Thrown when the named component doesn't exist, so the toast says the client isn't
            // installed.
            ToastUtil.show(failTip);
        }
    }
}
