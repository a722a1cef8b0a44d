/*
 * The single version row read by DataRepository.loadVersionInfo; its fields are filled from the
 * server and only getters are declared, so the app never edits them.
 */
package com.sylalio.guitar.data.bean;

import cn.bmob.v3.BmobObject;

/** 版本信息; versionType 1 normal, 2 forced */
public class VersionInfo extends BmobObject {
    private int versionCode;
    private String versionUrl;
    private String versionValue;
    private int versionType;
    private String cndIp;

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionUrl() {
        return versionUrl;
    }

    public String getVersionValue() {
        return versionValue;
    }

    public int getVersionType() {
        return versionType;
    }

    public String getCndIp() {
        return cndIp;
    }
}
