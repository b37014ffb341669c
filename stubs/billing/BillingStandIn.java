// Stand-in for the app store's billing service, which this build cannot reach: it takes no
// payment, so every purchase answers unpaid. Only test code may set it to paid.
package billing;

public final class BillingStandIn {
    public interface PurchaseListener {
        void onPurchaseFinished(String productId, boolean paid);
    }

    static boolean paid = false;

    private BillingStandIn() {
    }

    public static void purchase(String productId, PurchaseListener listener) {
        listener.onPurchaseFinished(productId, paid);
    }
}
