/*
 * A Bmob row recording one recharge, holding the device id and the price string, stored by
 * DataRepository.saveRecharge.
 */
package com.sylalio.guitar.data.bean;

import cn.bmob.v3.BmobObject;

/** 充值记录 */
public class RechargeInfo extends BmobObject {
    private String deviceId;
    private String rechargePrice;

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setRechargePrice(String rechargePrice) {
        this.rechargePrice = rechargePrice;
    }
}
