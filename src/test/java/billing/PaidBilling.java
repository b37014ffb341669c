package billing;

/** Test-only switch of the billing stand-in's answer: only tests may make a purchase paid. */
public final class PaidBilling {
    private PaidBilling() {
    }

    public static void set(boolean paid) {
        BillingStandIn.paid = paid;
    }
}
