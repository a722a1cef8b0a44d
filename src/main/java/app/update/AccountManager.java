/*
 * Provides static accessors over one SharedPreferences file that holds the device account. Each
 * getter reads the prefs afresh, and each setter writes with apply. getDeviceId is the exception:
 * it creates its UUID and commits it synchronously. getUser builds a UserInfo from the stored
 * values, and getBaseUrl picks the file server from a stored host or the server_url resource.
 */
package app.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.dhqpgame.dhyl7ELFWC.R;
import com.sylalio.guitar.app.MyApp;
import com.sylalio.guitar.data.bean.UserInfo;

import java.util.UUID;

/** The device's account: id, score, VIP flag, agreement and file server, kept in SharedPreferences. */
public class AccountManager {
    private static final String PREFS = "account";
    private static final String KEY_AGREED = "agreed";
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_OBJECT_ID = "objectId";
    private static final String KEY_SCORE = "score";
    private static final String KEY_VIP = "vip";
    private static final String KEY_CND_IP = "cndIp";

    private static SharedPreferences prefs() {
        return MyApp.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean needsAgreement() {
        // Agreement is needed until setAgreed(true) has been stored.
        return !prefs().getBoolean(KEY_AGREED, false);
    }

    public static void setAgreed(boolean agreed) {
        prefs().edit().putBoolean(KEY_AGREED, agreed).apply();
    }

    /** A UUID generated once and kept. */
    public static synchronized String getDeviceId() {
        // synchronized so two first calls cannot each create a different UUID. commit writes
        // before returning, and a stored empty id counts as missing and is replaced.
        String id = prefs().getString(KEY_DEVICE_ID, null);
        if (TextUtils.isEmpty(id)) {
            id = UUID.randomUUID().toString();
            prefs().edit().putString(KEY_DEVICE_ID, id).commit();
        }
        return id;
    }

    /** A new UserInfo built from the stored values. */
    public static UserInfo getUser() {
        // Returns a snapshot; later setters do not change a UserInfo already returned.
        UserInfo user = new UserInfo();
        user.setDeviceId(getDeviceId());
        user.setObjectId(getObjectId());
        user.setUserScore(getScore());
        user.setVip(isVip());
        return user;
    }

    /** objectId of this device's UserInfo record on the server, or null. */
    public static String getObjectId() {
        return prefs().getString(KEY_OBJECT_ID, null);
    }

    public static void setObjectId(String objectId) {
        prefs().edit().putString(KEY_OBJECT_ID, objectId).apply();
    }

    public static boolean isVip() {
        return prefs().getBoolean(KEY_VIP, false);
    }

    public static void setVip(boolean vip) {
        prefs().edit().putBoolean(KEY_VIP, vip).apply();
    }

    /**
     * Returns 0 until a score has been stored.
     */
    public static int getScore() {
        return prefs().getInt(KEY_SCORE, 0);
    }

    public static void setScore(int score) {
        prefs().edit().putInt(KEY_SCORE, score).apply();
    }

    public static void setCndIp(String cndIp) {
        prefs().edit().putString(KEY_CND_IP, cndIp).apply();
    }

    /** Base url of the files, ends with "/". */
    public static String getBaseUrl() {
        String cndIp = prefs().getString(KEY_CND_IP, null);
        if (!TextUtils.isEmpty(cndIp)) {
            return "http://" + cndIp + "/files/";
        }
        return MyApp.getContext().getString(R.string.server_url) + "/files/";
    }
}
