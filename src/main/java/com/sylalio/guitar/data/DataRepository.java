/*
 * Wraps the Bmob queries and saves shown here behind one lazily built singleton, reporting each
 * outcome through ResultCallback as a state code plus data. Loading scores is a chain: the list is
 * cached first, then this device's UserInfo row is read into AccountManager, and the caller hears
 * once, after both. updateUserInfo creates or updates a row depending on whether the given
 * UserInfo has an objectId. Other lists and records share findAll and save, so their failures map
 * to the same two messages.
 */
package com.sylalio.guitar.data;

import android.text.TextUtils;

import app.update.AccountManager;
import app.update.CacheManager;
import app.update.ResultCallback;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.FindListener;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.sylalio.guitar.data.bean.DownloadRecord;
import com.sylalio.guitar.data.bean.FeedbackInfo;
import com.sylalio.guitar.data.bean.GuitarInfo;
import com.sylalio.guitar.data.bean.RechargeInfo;
import com.sylalio.guitar.data.bean.RechargeScoreConfig;
import com.sylalio.guitar.data.bean.UserInfo;
import com.sylalio.guitar.data.bean.VersionInfo;
import com.sylalio.guitar.data.bean.VideoInfo;

import java.util.List;

/**
 * Server data through Bmob. Callbacks run on the main thread: 0 + data on success,
 * -1 + a message on failure, 2 + null when there is nothing.
 */
public class DataRepository {
    /**
     * Row cap for every list query here; rows past 500 are not returned, and no error is raised.
     */
    private static final int MAX_ROWS = 500;
    /**
     * User-facing text sent as the data of state -1 when a query fails; SAVE_ERROR plays the same
     * role for writes.
     */
    private static final String NETWORK_ERROR = "网络异常，请稍后重试";
    private static final String SAVE_ERROR = "提交失败，请稍后重试";

    /**
     * volatile so the double-checked lock in getInstance never hands a half-built instance to
     * another thread.
     */
    private static volatile DataRepository instance;

    private DataRepository() {
    }

    public static DataRepository getInstance() {
        if (instance == null) {
            synchronized (DataRepository.class) {
                if (instance == null) {
                    instance = new DataRepository();
                }
            }
        }
        return instance;
    }

    /** Loads all scores into the cache, then this device's user record (score, VIP). */
    public void loadGuitarList(final ResultCallback cb) {
        BmobQuery<GuitarInfo> query = new BmobQuery<>(GuitarInfo.class);
        query.setLimit(MAX_ROWS);
        query.findObjects(new FindListener<GuitarInfo>() {
            @Override
            public void done(final List<GuitarInfo> list, BmobException e) {
                if (e != null) {
                    cb.onResult(-1, NETWORK_ERROR);
                    return;
                }
                // The scores are cached before the user lookup, so they stay cached even if that
                // lookup fails.
                CacheManager.getInstance().saveGuitars(list);
                loadUser(new ResultCallback() {
                    @Override
                    public void onResult(int state, Object data) {
                        // On success the caller receives the score list in place of loadUser's
                        // null; on failure it receives loadUser's message, e.g. state -1 with
                        // NETWORK_ERROR.
                        cb.onResult(state, state == 0 ? list : data);
                    }
                });
            }
        });
    }

    // Reads this device's UserInfo record into AccountManager; no record means a new user.
    private void loadUser(final ResultCallback cb) {
        BmobQuery<UserInfo> query = new BmobQuery<>(UserInfo.class);
        // Matches on the deviceId column; with the limit of 1, only the first match is read even
        // if the device has several rows.
        query.addWhereEqualTo("deviceId", AccountManager.getDeviceId());
        query.setLimit(1);
        query.findObjects(new FindListener<UserInfo>() {
            @Override
            public void done(List<UserInfo> list, BmobException e) {
                if (e != null) {
                    cb.onResult(-1, NETWORK_ERROR);
                    return;
                }
                // No row resets the account to a new user with score 0, no VIP and a null
                // objectId.
                if (list.isEmpty()) {
                    AccountManager.setObjectId(null);
                    AccountManager.setScore(0);
                    AccountManager.setVip(false);
                } else {
                    UserInfo user = list.get(0);
                    AccountManager.setObjectId(user.getObjectId());
                    AccountManager.setScore(user.getUserScore());
                    AccountManager.setVip(user.isVip());
                }
                // Success carries no data; loadGuitarList supplies its own list instead.
                cb.onResult(0, null);
            }
        });
    }

    public void loadVideoList(ResultCallback cb) {
        findAll(VideoInfo.class, cb);
    }

    public void loadRechargeScoreList(ResultCallback cb) {
        findAll(RechargeScoreConfig.class, cb);
    }

    /** The version record, or state 2 + null when there is none. */
    public void loadVersionInfo(final ResultCallback cb) {
        BmobQuery<VersionInfo> query = new BmobQuery<>(VersionInfo.class);
        // No sort order is set, so when several version rows exist the one returned is whichever
        // the server lists first.
        query.setLimit(1);
        query.findObjects(new FindListener<VersionInfo>() {
            @Override
            public void done(List<VersionInfo> list, BmobException e) {
                if (e != null) {
                    cb.onResult(-1, NETWORK_ERROR);
                } else if (list.isEmpty()) {
                    // An empty table is not treated as a failure: it is state 2 with null rather
                    // than -1.
                    cb.onResult(2, null);
                } else {
                    cb.onResult(0, list.get(0));
                }
            }
        });
    }

    public void saveFeedback(FeedbackInfo info, ResultCallback cb) {
        save(info, cb);
    }

    public void saveDownloadRecord(DownloadRecord record, ResultCallback cb) {
        save(record, cb);
    }

    public void saveRecharge(RechargeInfo info, ResultCallback cb) {
        save(info, cb);
    }

    /**
     * Creates the user's record when it has no objectId (and keeps the new id in AccountManager),
     * else updates it. The score is not stored locally here; callers do that.
     */
    public void updateUserInfo(final UserInfo user, final ResultCallback cb) {
        // A null or empty objectId both take the create path.
        if (TextUtils.isEmpty(user.getObjectId())) {
            createUser(user, cb);
            return;
        }
        user.update(new UpdateListener() {
            @Override
            public void done(BmobException e) {
                if (e == null) {
                    // The same UserInfo instance comes back as data, so the caller can read the
                    // values it just wrote.
                    cb.onResult(0, user);
                } else {
                    cb.onResult(-1, SAVE_ERROR);
                }
            }
        });
    }

    private void createUser(final UserInfo user, final ResultCallback cb) {
        user.save(new SaveListener<String>() {
            @Override
            public void done(String objectId, BmobException e) {
                if (e == null) {
                    // The new id is kept in AccountManager, the same place loadUser records an
                    // existing row's id.
                    AccountManager.setObjectId(objectId);
                    cb.onResult(0, user);
                } else {
                    cb.onResult(-1, SAVE_ERROR);
                }
            }
        });
    }

    /**
     * Shared list query: success is state 0 with the list, which may be empty; unlike
     * loadVersionInfo there is no state 2.
     */
    private <T extends BmobObject> void findAll(Class<T> type, final ResultCallback cb) {
        BmobQuery<T> query = new BmobQuery<>(type);
        query.setLimit(MAX_ROWS);
        query.findObjects(new FindListener<T>() {
            @Override
            public void done(List<T> list, BmobException e) {
                if (e != null) {
                    cb.onResult(-1, NETWORK_ERROR);
                } else {
                    cb.onResult(0, list);
                }
            }
        });
    }

    /**
     * Shared insert: success is state 0 with the new row's objectId as data, and any failure
     * becomes state -1 with SAVE_ERROR.
     */
    private void save(BmobObject object, final ResultCallback cb) {
        object.save(new SaveListener<String>() {
            @Override
            public void done(String objectId, BmobException e) {
                if (e == null) {
                    cb.onResult(0, objectId);
                } else {
                    cb.onResult(-1, SAVE_ERROR);
                }
            }
        });
    }
}
