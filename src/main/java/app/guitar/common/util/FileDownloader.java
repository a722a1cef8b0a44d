/*
 * Downloads one URL into dir/fileName on a new thread per call and reports the result on the main
 * thread. download captures the current callback, and fetch streams the HTTP body into the file.
 * Any exception becomes an onFailure message; otherwise onSuccess gets the URL and the target
 * file.
 */
package app.guitar.common.util;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台线程下载一个文件到 dir/fileName，回调在主线程
 */
public class FileDownloader {

    public interface DownloadCallback {
        void onSuccess(String url, File target);

        void onFailure(String message);
    }

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile so download reads the callback most recently set from any thread.
     */
    private volatile DownloadCallback callback;

    public void setCallback(DownloadCallback callback) {
        this.callback = callback;
    }

    public void download(final String url, final String dir, final String fileName) {
        // Captured once, so a callback changed or cleared later does not affect a download already
        // started.
        final DownloadCallback cb = callback;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final File target = new File(dir, fileName);
                try {
                    fetch(url, target);
                } catch (final Exception e) {
                    // Some exceptions carry no message, so toString is used to give at least the
                    // exception class.
                    final String msg = e.getMessage() == null ? e.toString() : e.getMessage();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (cb != null) {
                                cb.onFailure(msg);
                            }
                        }
                    });
                    // Returning here means each download posts exactly one callback: a failure or
                    // a success.
                    return;
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cb != null) {
                            cb.onSuccess(url, target);
                        }
                    }
                });
            }
        }, "FileDownloader").start();
    }

    private static void fetch(String url, File target) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setInstanceFollowRedirects(true);
        try {
            // getResponseCode sends the request. Any status other than 200, including 206 or 304,
            // is a failure, and the target file is not opened.
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code);
            }
            InputStream in = conn.getInputStream();
            // false truncates, so an existing file at the target is overwritten.
            OutputStream out = new FileOutputStream(target, false);
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
                out.flush();
            } finally {
                // The nested finally closes the input stream even when closing the output throws.
                try {
                    out.close();
                } finally {
                    in.close();
                }
            }
        } finally {
            conn.disconnect();
        }
    }
}
