// Stand-in for the Bmob SDK (not served): talks to the project's stub server (stubs/stubserver).
package cn.bmob.v3;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import cn.bmob.v3.exception.BmobException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Entry point; keeps the server url and runs the HTTP calls off the main thread. */
public class Bmob {
    private static volatile String serverUrl;
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "bmob-stand-in");
            t.setDaemon(true);
            return t;
        }
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Reads the app's string resource "server_url" (by name, so the app's R is not needed). */
    public static void initialize(Context context, String applicationId) {
        int id = context.getResources().getIdentifier("server_url", "string", context.getPackageName());
        if (id != 0) {
            String url = context.getString(id);
            serverUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        }
    }

    static void runAsync(Runnable work) {
        EXECUTOR.execute(work);
    }

    static void runOnMain(Runnable r) {
        MAIN.post(r);
    }

    /** Synchronous HTTP call returning the response body; errors become BmobException. */
    static String request(String method, String pathAndQuery, String body) throws BmobException {
        if (serverUrl == null) {
            throw new BmobException("Bmob is not initialized");
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(serverUrl + pathAndQuery).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(15000);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = conn.getResponseCode();
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String text = in == null ? "" : read(in);
            if (code >= 400) {
                throw new BmobException("HTTP " + code + ": " + text);
            }
            return text;
        } catch (BmobException e) {
            throw e;
        } catch (Exception e) {
            throw new BmobException("network error: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) != -1) {
            buf.write(b, 0, n);
        }
        in.close();
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
