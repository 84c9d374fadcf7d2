/*
 * Shows a game's whole use of the library. It stocks the stub catalogue, starts the helper with
 * listeners that print their results, then buys a listed product and an unknown one. After each
 * step it idles the main looper so the stub's posted answers arrive.
 */
package com.rendavio.billing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** What a game does with the library: mvn -B -q test -Dtest=BillingExample */
@RunWith(RobolectricTestRunner.class)
public class BillingExample {
    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BillingClient.putProduct("gem_small", "Small gem pack", "$0.99");
        BillingClient.putProduct("gem_big", "Big gem pack", "$4.99");
        // Echoes the library's log lines to the console.
        ShadowLog.stream = System.out;

        BillingHelper billing = BillingHelper.getInstance(activity, "gem_small,gem_big,gem_huge")
                .setInitializeCompleteListener((success, message) -> System.out.println("initComplete " + success + " " + message))
                .setPaymentCompleteListener((success, message) -> System.out.println("paymentComplete " + success + " " + message))
                .start();
        shadowOf(Looper.getMainLooper()).idle();

        // Flows are unpaid by default, so this one ends cancelled; gem_gold is in neither the ids
        // nor the catalogue.
        billing.purchaseWith("gem_small");
        shadowOf(Looper.getMainLooper()).idle();
        billing.purchaseWith("gem_gold");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
