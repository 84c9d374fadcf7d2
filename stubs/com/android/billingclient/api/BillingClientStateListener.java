// Stand-in for Google Play Billing (library and Play Store service), not the real library: see BillingClient and the README.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
