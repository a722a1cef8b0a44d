/*
 * A Bmob row holding one feedback text and the sending device's id, stored by
 * DataRepository.saveFeedback.
 */
package com.sylalio.guitar.data.bean;

import cn.bmob.v3.BmobObject;

/** 意见反馈 */
public class FeedbackInfo extends BmobObject {
    private String contentValue;
    private String deviceId;

    public void setContentValue(String contentValue) {
        this.contentValue = contentValue;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
