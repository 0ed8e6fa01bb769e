package com.valvodex.billing;

import android.os.Handler;
import android.os.Looper;

/**
 * Stands in for the platform's in-app billing service (the store that takes payments for
 * products and knows which ones the user owns). It takes no payment: every purchase answers
 * unpaid and no product is owned. A test may give it a Payer of its own that answers paid.
 */
public class Billing {
    /** Decides whether the user has paid for a product */
    public interface Payer {
        boolean isPaid(String productId);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(String productId, boolean isPaid);
    }

    private static final Payer UNPAID = productId -> false;

    private static Payer payer = UNPAID;

    /** For tests only: the payer that answers from now on; null brings back the unpaid answer */
    public static void setPayer(Payer newPayer) {
        payer = (newPayer != null) ? newPayer : UNPAID;
    }

    /** Asks for a purchase; the answer comes later on the main thread, as the store's would */
    public static void purchase(final String productId, final PurchaseListener listener) {
        final boolean isPaid = payer.isPaid(productId);
        new Handler(Looper.getMainLooper()).post(() -> listener.onPurchaseFinished(productId, isPaid));
    }

    /** Whether the user owns a product */
    public static boolean isOwned(String productId) {
        return payer.isPaid(productId);
    }
}
