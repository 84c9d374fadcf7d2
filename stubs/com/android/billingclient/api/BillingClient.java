// Stand-in for Google Play Billing: both the Play Billing Library (4.x API), which no registry here
// serves, and the Play Store billing service behind it. It is not the real library. It has only
// the members that BillingHelper calls, plus the settings that a game's test or example sets: the
// product catalogue (the Play Console's part), the setup answer and a paid outcome. Like the real
// service it answers later, posting each answer to the main looper. It answers unpaid by default.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {
    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    private static final Map<String, SkuDetails> catalogue = new LinkedHashMap<>();
    private static final Set<String> unconsumedTokens = new HashSet<>();
    private static int setupResponseCode;
    private static int paidPurchaseState;
    private static int orders;
    private static int connections;

    /** Puts a product in the catalogue, or replaces the one with that sku. */
    public static void putProduct(String sku, String title, String price) {
        catalogue.put(sku, new SkuDetails(sku, title, price));
    }

    /** The code that startConnection answers with; OK unless set. */
    public static void setSetupResponse(int responseCode) {
        setupResponseCode = responseCode;
    }

    /**
     * Makes each later billing flow a paid one, ending in a purchase in this Purchase.PurchaseState
     * (PURCHASED or PENDING). Only a test may call it; unset, every flow is cancelled unpaid.
     */
    public static void setPaidOutcome(int purchaseState) {
        paidPurchaseState = purchaseState;
    }

    /** How many times startConnection was called since the last reset. */
    public static int getConnectionCount() {
        return connections;
    }

    /** Back to an empty catalogue, OK at setup and unpaid flows (Robolectric keeps static state). */
    public static void reset() {
        catalogue.clear();
        unconsumedTokens.clear();
        setupResponseCode = BillingResponseCode.OK;
        paidPurchaseState = Purchase.PurchaseState.UNSPECIFIED_STATE;
        orders = 0;
        connections = 0;
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here, unlike the real library, which needs it to reach the Play
        // Store.
        return new Builder();
    }

    public void startConnection(BillingClientStateListener listener) {
        connections++;
        BillingResult result = new BillingResult(setupResponseCode,
                setupResponseCode == BillingResponseCode.OK ? "" : "Billing setup failed with code " + setupResponseCode);
        // This stub never calls onBillingServiceDisconnected, unlike the real client when the
        // service connection drops.
        handler.post(() -> listener.onBillingSetupFinished(result));
    }

    /** Answers OK with the requested skus that the catalogue holds; the others are left out. */
    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            if (catalogue.containsKey(sku)) found.add(catalogue.get(sku));
        }
        handler.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK, ""), found));
    }

    /** Opens the purchase screen (OK), then reports the flow's outcome to the client's listener. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (paidPurchaseState == Purchase.PurchaseState.UNSPECIFIED_STATE) {
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(
                    new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled the purchase"), null));
        } else {
            orders++;
            String token = "stand-in-token-" + orders;
            unconsumedTokens.add(token);
            List<Purchase> purchases = new ArrayList<>();
            purchases.add(new Purchase("stand-in-order-" + orders, params.getSkuDetails().getSku(), token, paidPurchaseState));
            handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), purchases));
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }

    /** OK for a token this stand-in issued and has not consumed yet, else ITEM_NOT_OWNED. */
    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        BillingResult result = unconsumedTokens.remove(token)
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned");
        handler.post(() -> listener.onConsumeResponse(result, token));
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Pending purchases are always enabled in the stand-in. */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds without a listener or enablePendingPurchases; the real build throws
         * IllegalArgumentException in both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
