/*
 * Keeps downloaded score ids in memory as an ordered list without duplicates, stored in
 * SharedPreferences as one comma-joined string. The singleton loads that string when it is
 * created. markDownloaded changes memory only, so save or release must run for new ids to outlive
 * the process.
 */
package app.guitar.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.sylalio.guitar.app.MyApp;

import java.util.ArrayList;
import java.util.List;

/**
 * 已下载曲谱的 id，保存在 SharedPreferences 里（重启后仍在）
 */
public class DownloadStore {

    private static final String PREFS = "download_store";
    private static final String KEY_IDS = "downloaded_ids";
    private static final String SEP = ",";

    private static DownloadStore instance;

    private final List<String> ids = new ArrayList<>();

    private DownloadStore() {
        // An empty stored string splits into one empty element, which markDownloaded drops, so a
        // fresh store starts empty. Ids must not contain SEP, or they come back split apart.
        for (String id : prefs().getString(KEY_IDS, "").split(SEP)) {
            markDownloaded(id);
        }
    }

    public static synchronized DownloadStore getInstance() {
        if (instance == null) {
            instance = new DownloadStore();
        }
        return instance;
    }

    private static SharedPreferences prefs() {
        return MyApp.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public synchronized List<String> getDownloadedIds() {
        // Returns a copy, so callers can't change the store or iterate while markDownloaded runs.
        return new ArrayList<>(ids);
    }

    public synchronized void markDownloaded(String id) {
        if (!TextUtils.isEmpty(id) && !ids.contains(id)) {
            ids.add(id);
        }
    }

    public synchronized void save() {
        prefs().edit().putString(KEY_IDS, TextUtils.join(SEP, ids)).apply();
    }

    /**
     * 保存并释放单例
     */
    public void release() {
        // Locks on the class, as getInstance does, so release and a new getInstance cannot
        // interleave. The next getInstance reloads the saved ids, because apply updates the
        // in-memory preferences at once.
        synchronized (DownloadStore.class) {
            if (instance != null) {
                instance.save();
                instance = null;
            }
        }
    }
}
