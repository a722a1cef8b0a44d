/*
 * Keeps a singleton cache over one SharedPreferences file, storing values as Gson JSON strings.
 * read turns a stored string back into the requested type, or null when the key is absent, and the
 * list getters swap null for an empty list. Marker points are stored per key under COLORS_PREFIX
 * together with a version. getColors returns them only when the caller's version matches. Plain
 * ints go straight into the prefs.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sylalio.guitar.app.MyApp;
import com.sylalio.guitar.data.bean.GuitarInfo;

import java.util.ArrayList;
import java.util.List;

/** Local cache (SharedPreferences + Gson): score list, settings, marker points. */
public class CacheManager {
    private static final String PREFS = "cache";
    private static final String KEY_GUITARS = "guitars";
    private static final String KEY_PIXEL_POINTS = "pixelPoints";
    private static final String COLORS_PREFIX = "colors_";

    private static volatile CacheManager instance;

    private final Gson gson = new Gson();

    /**
     * Double-checked locking; the volatile field keeps a second thread from seeing a half-built
     * instance.
     */
    public static CacheManager getInstance() {
        if (instance == null) {
            synchronized (CacheManager.class) {
                if (instance == null) {
                    instance = new CacheManager();
                }
            }
        }
        return instance;
    }

    public List<GuitarInfo> getGuitars() {
        List<GuitarInfo> list = read(KEY_GUITARS, new TypeToken<List<GuitarInfo>>() {
        }.getType());
        // Absent data gives a new empty list; otherwise Gson builds a fresh list on each read.
        return list == null ? new ArrayList<GuitarInfo>() : list;
    }

    public void saveGuitars(List<GuitarInfo> list) {
        prefs().edit().putString(KEY_GUITARS, gson.toJson(list)).apply();
    }

    public int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    /** Marker points cached for key; empty when nothing is cached or the version differs. */
    public List<int[]> getColors(String key, int version) {
        ColorEntry entry = read(COLORS_PREFIX + key, ColorEntry.class);
        // A version mismatch counts as not cached. For example, points saved with version 1 and
        // read with version 2 return an empty list until saveColors stores them again.
        if (entry == null || entry.version != version || entry.points == null) {
            return new ArrayList<>();
        }
        return entry.points;
    }

    /** One entry per key: a new version replaces the old one. */
    public void saveColors(String key, int version, List<int[]> points) {
        ColorEntry entry = new ColorEntry();
        entry.version = version;
        entry.points = points;
        // The prefix keeps these entries apart from guitars and pixelPoints; for example, key
        // a.png is stored as colors_a.png.
        prefs().edit().putString(COLORS_PREFIX + key, gson.toJson(entry)).apply();
    }

    public List<int[]> getPixelPoints() {
        List<int[]> list = read(KEY_PIXEL_POINTS, new TypeToken<List<int[]>>() {
        }.getType());
        return list == null ? new ArrayList<int[]>() : list;
    }

    public void savePixelPoints(List<int[]> points) {
        prefs().edit().putString(KEY_PIXEL_POINTS, gson.toJson(points)).apply();
    }

    private static SharedPreferences prefs() {
        return MyApp.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Unchecked: the caller's type must match what was stored, and malformed JSON makes Gson throw
     * JsonSyntaxException.
     */
    private <T> T read(String key, java.lang.reflect.Type type) {
        String json = prefs().getString(key, null);
        return json == null ? null : gson.<T>fromJson(json, type);
    }

    /**
     * Gson fills these fields by reflection; no setters are needed.
     */
    private static class ColorEntry {
        int version;
        List<int[]> points;
    }
}
