// Stand-in for Google Play Billing (library and Play Store service), not the real library: see BillingClient and the README.
package com.android.billingclient.api;

/** One product of the stand-in's catalogue. */
public class SkuDetails {
    private final String sku;
    private final String title;
    private final String price;

    SkuDetails(String sku, String title, String price) {
        this.sku = sku;
        this.title = title;
        this.price = price;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
