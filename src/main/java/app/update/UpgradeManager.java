/*
 * Checks a server-supplied version against the installed app and asks the user through a
 * ConfirmDialog. It then downloads the new APK in the background, verifies that it is signed like
 * the running app, and opens the system installer. Control runs from checkUpdate to the dialog's
 * confirm, then showDownloadNotification and a message to updateHandler, then startDownload and
 * DownloadTask, whose onPostExecute calls installApkWithPermission. The notification and its
 * manager are fields shared by the progress and failure updates, so showDownloadNotification must
 * run before either. When the install permission has to be requested, the context is cast to
 * BaseActivity.
 */
package app.update;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.widget.RemoteViews;

import app.ui.dialog.ConfirmDialog;

import com.dhqpgame.dhyl7ELFWC.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sylalio.guitar.app.MyApp;
import com.sylalio.guitar.data.bean.VersionInfo;
import com.sylalio.guitar.view.activity.BaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

public class UpgradeManager {
    private UpgradeListener listener;
    private Context context;

    private Notification notification;
    /**
     * Scale of the notification's progress bar; the percentages from DownloadTask are used against
     * it directly.
     */
    private int progressMax = 100;
    private NotificationManager notificationManager;
    private Gson gson;
    private DownloadTask downloadTask;

    public interface UpgradeListener {
        void onNoUpdate();//当前已是最新版本

        void onCancel();

        void onUpdateStart();
    }

    public UpgradeManager(Context context) {
        this.context = context;
        gson = new GsonBuilder().serializeNulls().create();
        FileUtil.init();
    }

    /**
     * Compares against the installed versionCode; if the package info cannot be read the result is
     * false, so no update is offered.
     */
    private boolean isUpdateAvailable(int newVersionCode) {
        PackageInfo pi = null;
        try {
            pi = context.getPackageManager().getPackageInfo(context.getApplicationContext().getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pi != null && pi.versionCode < newVersionCode;
    }

    /**
     * The archive must have the same package name and exactly the same set of signatures as the
     * installed app. Order is ignored because both arrays are put into HashSets. Any missing data
     * gives false.
     */
    private boolean isSignedLikeThisApp(String archivePath) {
        PackageManager pm = context.getPackageManager();
        String packageName = context.getApplicationContext().getPackageName();
        PackageInfo archive = pm.getPackageArchiveInfo(archivePath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || !packageName.equals(archive.packageName)) {
            return false;
        }
        PackageInfo installed;
        try {
            installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return installed.signatures != null
                && new HashSet<Signature>(Arrays.asList(installed.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
    }

    public void setListener(UpgradeListener listener) {
        this.listener = listener;
    }

    /**
     * 有新版本时弹出升级对话框，否则通知监听器无更新
     *
     * @param versionInfo
     */
    public void checkUpdate(VersionInfo versionInfo) {
        // A null info and an app that is already up to date both end in onNoUpdate.
        if (versionInfo == null || !isUpdateAvailable(versionInfo.getVersionCode())) {
            if (listener != null) {
                listener.onNoUpdate();
            }

            return;
        }

        if (listener != null) {
            listener.onUpdateStart();
        }

        ConfirmDialog dialog = new ConfirmDialog(context, new ConfirmDialog.ConfirmListener() {
            @Override
            public void onClick(int btnId) {
                // Any id other than cancel counts as confirm and starts the download.
                if (btnId == R.id.cancel) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                    return;
                }

                //开始下载
                showDownloadNotification();

                // The Handler was built on the thread that created this manager, so the URL is
                // delivered there and startDownload runs on that thread.
                Message message = new Message();
                message.obj = versionInfo.getVersionUrl();
                updateHandler.sendMessage(message);//通知开始下载
            }
        });
        dialog.setTitleText(context.getString(R.string.upgrade));
        dialog.setMessage(versionInfo.getVersionValue());

        //强制更新
        if (versionInfo.getVersionType() == 2) {
            // Type 2 forces the update: no cancel button, no back-press cancel, and the dialog
            // stays open after confirm. Other types leave the dialog as ConfirmDialog built it,
            // apart from the type 1 settings below.
            dialog.showCancel(false);
            dialog.setCancelable(false);
            dialog.setDismissOnConfirm(false);

        } else if (versionInfo.getVersionType() == 1) {
            // Type 1 makes the update optional: cancel is shown and back press can close the
            // dialog.
            dialog.showCancel(true);
            dialog.setCancelText("取消");
            dialog.setCancelable(true);
        }

        dialog.show();
    }

    public void showDownloadNotification() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a notification needs a channel; creating a channel with an existing id
        // again has no effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // 渠道ID
            String channelId = "my_channel";
            // 渠道名字
            CharSequence channelName = MyApp.getContext().getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_download_apk);
            remoteViews.setTextViewText(R.id.notificationInfo, context.getString(R.string.downloadProgress));
            remoteViews.setProgressBar(R.id.numberbar, progressMax, 0, false);
            Notification.Builder notificationBuilder = new Notification.Builder(context)
                    // 在Builder上设置Channel ID
                    .setChannelId(channelId);

            notification = notificationBuilder.build();
            // The ongoing flag keeps the notification from being swiped away. The fixed id 1000
            // lets later updates and the final cancel reach the same notification.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.contentView = remoteViews;
            notification.icon = R.mipmap.icon_logo;
            notificationManager.notify(1000, notification);

        } else {
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.notification_download_apk);
            remoteViews.setTextViewText(R.id.notificationInfo, context.getString(R.string.downloadProgress));
            remoteViews.setProgressBar(R.id.numberbar, progressMax, 0, false);

            notification = new Notification();
            notification.flags = Notification.FLAG_ONGOING_EVENT;
            notification.contentView = remoteViews;
            notification.icon = R.mipmap.icon_logo;
            notificationManager.notify(1000, notification);
        }

    }

    /**
     * Reuses the notification and RemoteViews built by showDownloadNotification; notifying again
     * with id 1000 replaces the one on screen.
     */
    public void updateProgress(int progress, String msg) {
        notification.contentView.setTextViewText(R.id.notificationInfo, msg);
        notification.contentView.setProgressBar(R.id.numberbar, progressMax, progress, false);
        notificationManager.notify(1000, notification);
    }

    // -- 开始下载apk
    @SuppressLint("HandlerLeak")
    Handler updateHandler = new Handler() {
        public void handleMessage(Message msg) {
            ToastUtil.show("最新版本正在下载，请稍后...");
            String fullUrl = (String) msg.obj;
            //开启下载
            startDownload(fullUrl);
            super.handleMessage(msg);
        }
    };

    public void startDownload(String apkPath) {
        downloadTask = new DownloadTask();
        downloadTask.execute(apkPath);
    }

    /**
     * A result of "" means the file was downloaded and verified. null means failure, which
     * onPostExecute writes into the notification. apkPath holds the local file for onPostExecute.
     */
    private class DownloadTask extends AsyncTask<String, String, String> {
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs the second only after
         * the first has returned.
         */
        String apkPath = "";

        @Override
        protected String doInBackground(String... apkPath) {
            try {
                URL url = new URL(apkPath[0]);
                HttpURLConnection c;
                // HTTPS connections get a default TLS socket factory and the platform's default
                // hostname check.
                if (url.getProtocol().toUpperCase().equals("HTTPS")) {
                    initSslContext();
                    HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
                    https.setHostnameVerifier(hostnameVerifier);
                    c = https;
                } else {
                    c = (HttpURLConnection) url.openConnection();
                }
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);//设置读取超时为15秒
                int len = c.getContentLength();
                // Only 404 is rejected here; the exception ends in the null result.
                if (c.getResponseCode() == 404) {
                    throw new Exception("fail!");
                }

                // The millisecond timestamp gives each download its own file in the cache folder.
                String fileName = "/guitar_" + System.currentTimeMillis() + ".apk";
                String cacheApkFolder = "/Guitar/Cache/CacheApk";
                FileUtil.createDir(cacheApkFolder);
                this.apkPath = FileUtil.getRootPath() + cacheApkFolder + fileName;
                InputStream in = c.getInputStream();
                OutputStream out = new FileOutputStream(this.apkPath, false);
                byte[] buffer = new byte[1024];
                long total = 0;
                int count = 0, lastPercent = 0;
                // Progress is published in steps of 2. The first chunk always publishes 2, and
                // each later chunk moves one step once the real percent is at least 2 above the
                // last step. With len 1000, total 40 gives 4, and 4 - 2 >= 2, so 4 is published.
                // If len is 0 the division throws and the task fails; if len is -1 only the first
                // step is published.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    // 每增加2%发布一次进度
                    if (lastPercent == 0 || (total * 100 / len - 2) >= lastPercent) {
                        lastPercent += 2;
                        publishProgress("" + lastPercent);
                    }
                }
                c.disconnect();
                in.close();
                out.close();
                // The file is kept only if isSignedLikeThisApp accepts it; otherwise it is deleted
                // and the task fails.
                if (!isSignedLikeThisApp(this.apkPath)) {
                    new File(this.apkPath).delete();
                    throw new Exception("fail!");
                }
                return "";
            } catch (Exception e) {
                // 下载过程中出现异常
                // 更新通知栏
                e.printStackTrace();
                // Any exception ends here, including a 404 or a failed signature check. The
                // failure text is set in onPostExecute, after the last progress update.
            }
            return null;
        }

        // 在onPostExecute()中处理doInBackground()的处理结果
        @Override
        protected void onPostExecute(String response) {
            // On success the progress notification is removed before the file goes to the
            // installer.
            if (response != null) {
                notificationManager.cancel(1000);
                installApkWithPermission(apkPath);
            } else {
                updateNotification(context.getString(R.string.downloadFailed));
            }
        }

        @Override
        protected void onProgressUpdate(String... percentage) {
            int pro = Integer.parseInt(percentage[0]);//下载的百分比
            // A value of 100 or more shows the complete text and skips the toasts.
            if (pro >= 100) {
                updateProgress(Integer.parseInt(percentage[0]), context.getString(R.string.downloadComplete));
                return;
            }
            //间隔20%进行弹窗提示
            if ((pro >= 80 && pro <= 83) || (pro >= 86 && pro <= 89)) {
                // Only even values arrive, so 80, 82, 86 and 88 each repeat this toast while 84
                // shows none; each lower band works the same way.
                ToastUtil.show("已下载" + 80 + "%");
            } else if (pro >= 60 && pro <= 63 || (pro >= 66 && pro <= 69)) {
                ToastUtil.show("已下载" + 60 + "%");
            } else if ((pro >= 40 && pro <= 43) || (pro >= 46 && pro <= 49)) {
                ToastUtil.show("已下载" + 40 + "%");
            } else if ((pro >= 20 && pro <= 23) || (pro >= 26 && pro <= 29)) {
                ToastUtil.show("已下载" + 20 + "%");
            }
            updateProgress(pro, context.getString(R.string.downloading) + pro + "%");
        }

    }

    //安装应用
    public void installApkWithPermission(final String apkPath) {
        //Android O上安装apk文件需要先允许安装未知来源应用
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean haveInstallPermission = MyApp.getContext().getPackageManager().canRequestPackageInstalls();
            // A callback is registered on the BaseActivity before the settings screen opens, so
            // that the result for request 101 can retry the install.
            if (!haveInstallPermission) {
                ((BaseActivity) context).setPermissionCallback(new BaseActivity.PermissionCallback() {
                    @Override
                    public void onDenied(int errorCode) {
                        ToastUtil.show("缺少权限，无法安装");
                    }

                    @Override
                    public void onResult(int requestCode) {
                        // The permission is checked again because coming back from settings does
                        // not mean it was granted.
                        if (requestCode == 101) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                boolean haveInstallPermission = MyApp.getContext().getPackageManager().canRequestPackageInstalls();
                                if (!haveInstallPermission) {
                                    ToastUtil.show("缺少权限，无法安装");
                                    return;
                                }
                            }

                            installApk(apkPath);
                        }
                    }
                });

                /**
                 * 8.0手机跳转到未知来源设置页
                 * 可用于响应 请求安装未知应用来源权限
                 */
                Uri packageURI = Uri.parse("package:" + context.getPackageName());
                // Opens this package's unknown-sources setting; the result comes back as request
                // code 101 through the callback above.
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                ((BaseActivity) context).startActivityForResult(intent, 101);
            } else {
                installApk(apkPath);
            }
        } else {
            installApk(apkPath);
        }
    }

    private void updateNotification(String msg) {
        notification.contentView.setTextViewText(R.id.notificationInfo, msg);
        notification.contentView.setProgressBar(R.id.numberbar, progressMax, 0, false);
        notificationManager.notify(1000, notification);
    }

    private void installApk(String downloadFileName) {
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        // 判断是否是AndroidN以及更高的版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri apkUri = FileProvider.getUriForFile(context, ShareHelper.AUTHORITY, new File(downloadFileName));
            installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installIntent.setDataAndType(Uri.parse("file://" + downloadFileName), "application/vnd.android.package-archive");
        }

        context.startActivity(installIntent);
    }


    /**
     * Makes a TLS factory with default key managers, default trust and a fresh SecureRandom the
     * default for later HttpsURLConnections; a failure is only logged.
     */
    public static void initSslContext() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // 传入null时使用系统默认的证书校验
            context.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to the platform's default verifier, so setting it per connection keeps the
     * standard host check.
     */
    public static final HostnameVerifier hostnameVerifier = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
}
