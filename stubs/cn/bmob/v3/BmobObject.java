// Stand-in for the Bmob SDK (not served): talks to the project's stub server (stubs/stubserver).
package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Serializable;

/** Base of the stored beans; the table name is the class's simple name. Transient fields are not sent. */
public class BmobObject implements Serializable {
    static final Gson GSON = new Gson();

    private String objectId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getTableName() {
        return getClass().getSimpleName();
    }

    /** Creates a new record; the listener gets the new objectId, which is also set on this object. */
    public void save(final SaveListener<String> listener) {
        final String body = toBody();
        Bmob.runAsync(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonObject res = GSON.fromJson(Bmob.request("POST", "/1/classes/" + getTableName(), body), JsonObject.class);
                    final String id = res.get("objectId").getAsString();
                    Bmob.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            objectId = id;
                            listener.done(id, null);
                        }
                    });
                } catch (final BmobException e) {
                    Bmob.runOnMain(new Runnable() {
                        @Override
                        public void run() {
                            listener.done(null, e);
                        }
                    });
                }
            }
        });
    }

    /** Updates the record with this object's objectId (all non-transient, non-null fields). */
    public void update(final UpdateListener listener) {
        final String id = objectId;
        final String body = toBody();
        Bmob.runAsync(new Runnable() {
            @Override
            public void run() {
                BmobException error = null;
                try {
                    Bmob.request("PUT", "/1/classes/" + getTableName() + "/" + id, body);
                } catch (BmobException e) {
                    error = e;
                }
                final BmobException result = error;
                Bmob.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        listener.done(result);
                    }
                });
            }
        });
    }

    private String toBody() {
        JsonObject o = GSON.toJsonTree(this).getAsJsonObject();
        o.remove("objectId");
        return o.toString();
    }
}
