/*
 * Performs one recharge for a chosen option. The price is charged through BillingService on the
 * calling thread, and the outcome code, price and option score are then posted to the default
 * EventBus as a PayResultEvent for subscribers.
 */
package app.update.pay;

import android.app.Activity;

import com.sylalio.guitar.data.bean.RechargeScoreConfig;

import org.greenrobot.eventbus.EventBus;

import billing.BillingService;

/**
 * 发起一次充值：请计费方收取 config 的价格，结果以 PayResultEvent 发到 EventBus
 */
public class PayTask {

    private final RechargeScoreConfig config;

    public PayTask(Activity activity, RechargeScoreConfig config) {
        this.config = config;
    }

    public void pay() {
        String price = config.getRechargePrice();
        boolean paid = BillingService.charge(price);
        int code = paid ? PayResultEvent.PAID : PayResultEvent.FAILED;
        EventBus.getDefault().post(new PayResultEvent(code, price, config.getRechargeScore()));
    }
}
