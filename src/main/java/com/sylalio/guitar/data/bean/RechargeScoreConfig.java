/*
 * One purchasable option loaded by DataRepository.loadRechargeScoreList; PayTask charges its price
 * and reports its score in PayResultEvent.
 */
package com.sylalio.guitar.data.bean;

import cn.bmob.v3.BmobObject;

/** 充值选项 */
public class RechargeScoreConfig extends BmobObject {
    /**
     * Kept as a string and passed unchanged to BillingService.charge and into PayResultEvent.
     */
    private String rechargePrice;
    private String rechargeDes;
    private int rechargeScore;
    private transient boolean check; // local only, never sent

    public String getRechargePrice() {
        return rechargePrice;
    }

    public String getRechargeDes() {
        return rechargeDes;
    }

    public int getRechargeScore() {
        return rechargeScore;
    }

    public boolean isCheck() {
        return check;
    }

    public void setCheck(boolean check) {
        this.check = check;
    }
}
