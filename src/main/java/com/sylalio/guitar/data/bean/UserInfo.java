/*
 * The per-device account row: DataRepository.loadUser copies its score and VIP flag into
 * AccountManager, and updateUserInfo writes the row back.
 */
package com.sylalio.guitar.data.bean;

import cn.bmob.v3.BmobObject;

/** 用户 (one record per device) */
public class UserInfo extends BmobObject {
    /**
     * This field's name is the column loadUser filters on with "deviceId", so renaming it breaks
     * that lookup.
     */
    private String deviceId;
    private int userScore;
    private boolean vip;

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getUserScore() {
        return userScore;
    }

    public void setUserScore(int userScore) {
        this.userScore = userScore;
    }

    public boolean isVip() {
        return vip;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }
}
