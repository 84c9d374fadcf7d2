// Stand-in for Google Play Billing (library and Play Store service), not the real library: see BillingClient and the README.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
