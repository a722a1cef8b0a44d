/*
 * A Bmob row noting which score a device downloaded; its fields are set through setters and stored
 * by DataRepository.saveDownloadRecord.
 */
package com.sylalio.guitar.data.bean;

import cn.bmob.v3.BmobObject;

/** 下载记录 */
public class DownloadRecord extends BmobObject {
    private String devicesId;
    private String guitarName;

    public void setDevicesId(String devicesId) {
        this.devicesId = devicesId;
    }

    public void setGuitarName(String guitarName) {
        this.guitarName = guitarName;
    }
}
