// Stand-in for the Bmob SDK (not served): talks to the project's stub server (stubs/stubserver).
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/** Query of one table: equality conditions and a limit (default 100). */
public class BmobQuery<T extends BmobObject> {
    private final Class<T> type;
    private final JsonObject where = new JsonObject();
    private int limit = 100;

    public BmobQuery(Class<T> type) {
        this.type = type;
    }

    public BmobQuery<T> addWhereEqualTo(String key, Object value) {
        where.add(key, BmobObject.GSON.toJsonTree(value));
        return this;
    }

    public BmobQuery<T> setLimit(int limit) {
        this.limit = limit;
        return this;
    }

    public void findObjects(final FindListener<T> listener) {
        final String table = type.getSimpleName();
        final String whereText = where.toString();
        final int max = limit;
        Bmob.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    String path = "/1/classes/" + table + "?where=" + URLEncoder.encode(whereText, "UTF-8") + "&limit=" + max;
                    JsonObject res = BmobObject.GSON.fromJson(Bmob.request("GET", path, null), JsonObject.class);
                    final List<T> list = new ArrayList<>();
                    for (JsonElement e : res.getAsJsonArray("results")) {
                        list.add(BmobObject.GSON.fromJson(e, type));
                    }
                    Bmob.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.done(list, null);
                        }
                    });
                } catch (final Exception e) {
                    final BmobException error = e instanceof BmobException ? (BmobException) e
                            : new BmobException("bad answer: " + e);
                    Bmob.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.done(null, error);
                        }
                    });
                }
            }
        });
    }
}
