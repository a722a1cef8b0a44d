/*
 * Carries one charge outcome over EventBus: PAID or FAILED, the price string that was charged and
 * the score that option grants.
 */
package app.update.pay;

/**
 * 支付结果事件，resultCode 1 或 4 表示已支付
 */
public class PayResultEvent {

    public static final int PAID = 1;
    public static final int FAILED = 2;

    public int resultCode;
    public String price;
    public int score;

    public PayResultEvent(int resultCode, String price, int score) {
        this.resultCode = resultCode;
        this.price = price;
        this.score = score;
    }
}
