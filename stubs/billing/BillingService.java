package billing;

/**
 * A stand-in for the payment provider, which can't be had here. It answers unpaid unless a test
 * has called setPaid(true). The app never calls setPaid.
 */
public final class BillingService {

    private static volatile boolean paid = false;

    private BillingService() {
    }

    /**
     * Charges price; true when paid.
     */
    public static boolean charge(String price) {
        return paid;
    }

    /**
     * For tests only.
     */
    public static void setPaid(boolean value) {
        paid = value;
    }
}
