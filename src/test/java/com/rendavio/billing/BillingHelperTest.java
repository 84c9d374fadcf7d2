/*
 * Drives BillingHelper against the stub client under Robolectric, recording each listener call as
 * text in inits and payments. The stub posts every answer to the main looper, so each step is
 * followed by idling it. idleFor moves the looper's clock to test retry delays and detail caching.
 */
package com.rendavio.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    /**
     * Each entry is the success flag and the message joined by a space, such as "false 3:...".
     */
    private final List<String> inits = new ArrayList<>();
    private final List<String> payments = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        // Clears the singleton and the stub's static state, which Robolectric keeps between tests,
        // so getInstance builds a new helper with this test's listeners.
        BillingHelper._instance = null;
        BillingClient.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private BillingHelper startHelper(String ids) {
        BillingHelper helper = BillingHelper.getInstance(activity, ids)
                .setInitializeCompleteListener((success, message) -> inits.add(success + " " + message))
                .setPaymentCompleteListener((success, message) -> payments.add(success + " " + message))
                .start();
        // Runs the tasks already due, the posted setup and details answers, without moving the
        // clock.
        idle(Duration.ZERO);
        return helper;
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static JSONObject product(String init, int index) throws Exception {
        // "true " is five characters, so the rest of the string is the product array; a failed
        // init shows its text in the assertion message.
        assertTrue(init, init.startsWith("true "));
        return new JSONArray(init.substring(5)).getJSONObject(index);
    }

    @Test
    public void startConnectsAndListsTheCatalogueProductsAmongTheIds() throws Exception {
        BillingClient.putProduct("a", "Gem A", "$1.00");
        BillingClient.putProduct("b", "Gem B", "$2.00");
        // The blank piece is dropped and c is not in the catalogue, so two products come back in
        // catalogue order.
        startHelper("a, ,b,c");

        assertEquals(1, inits.size());
        assertEquals(2, new JSONArray(inits.get(0).substring(5)).length());
        JSONObject a = product(inits.get(0), 0);
        JSONObject b = product(inits.get(0), 1);
        assertEquals("a", a.getString("skuId"));
        assertEquals("Gem A", a.getString("skuName"));
        assertEquals("$1.00", a.getString("skuPrice"));
        assertEquals("b", b.getString("skuId"));
        assertEquals("Gem B", b.getString("skuName"));
        assertEquals("$2.00", b.getString("skuPrice"));
    }

    @Test
    public void billingUnavailableAtSetupFailsInitWithoutRetrying() {
        BillingClient.setSetupResponse(BillingResponseCode.BILLING_UNAVAILABLE);
        startHelper("a");

        assertEquals(1, inits.size());
        // Code 3 is BILLING_UNAVAILABLE; fifteen minutes later there is still only one connection,
        // so it is not retried.
        assertTrue(inits.get(0), inits.get(0).startsWith("false 3:"));
        idle(Duration.ofMinutes(15));
        assertEquals(1, BillingClient.getConnectionCount());
    }

    @Test
    public void transientSetupErrorIsRetriedWithDoublingDelay() throws Exception {
        BillingClient.putProduct("a", "Gem A", "$1.00");
        BillingClient.setSetupResponse(BillingResponseCode.ERROR);
        startHelper("a");
        assertEquals(1, BillingClient.getConnectionCount());

        // ERROR is retried after 1000 ms, then after 2000 ms more; turning setup OK before the
        // third attempt lets it succeed, and init is reported only once.
        idle(Duration.ofMillis(999));
        assertEquals(1, BillingClient.getConnectionCount());
        idle(Duration.ofMillis(1));
        assertEquals(2, BillingClient.getConnectionCount());
        idle(Duration.ofMillis(1999));
        assertEquals(2, BillingClient.getConnectionCount());
        BillingClient.setSetupResponse(BillingResponseCode.OK);
        idle(Duration.ofMillis(1));
        assertEquals(3, BillingClient.getConnectionCount());
        assertEquals(1, inits.size());
        assertEquals("a", product(inits.get(0), 0).getString("skuId"));
    }

    @Test
    public void detailsAreCachedForFourHours() throws Exception {
        BillingClient.putProduct("a", "Gem A", "$1.00");
        BillingHelper helper = startHelper("a");
        BillingClient.putProduct("a", "Gem A", "$3.00");

        // Exactly four hours after loading, start still gets the cached $1.00; one millisecond
        // later it queries again and sees $3.00.
        idle(Duration.ofHours(4));
        helper.start();
        idle(Duration.ZERO);
        assertEquals("$1.00", product(inits.get(1), 0).getString("skuPrice"));

        idle(Duration.ofMillis(1));
        helper.start();
        idle(Duration.ZERO);
        assertEquals(3, inits.size());
        assertEquals("$3.00", product(inits.get(2), 0).getString("skuPrice"));
    }

    @Test
    public void purchasesAreReportedFailedUnlessPaidAndVerified() {
        BillingClient.putProduct("a", "Gem A", "$1.00");
        BillingHelper helper = startHelper("a,z");

        helper.purchaseWith("z");
        idle(Duration.ZERO);
        // z is among the ids but not in the catalogue, so it fails with a message and no code.
        assertEquals(List.of("false 未找到 id=z 的商品"), payments);

        helper.purchaseWith("a");
        idle(Duration.ZERO);
        // The default unpaid flow ends with USER_CANCELED, code 1.
        assertTrue(payments.get(1), payments.get(1).startsWith("false 1:"));

        // Both paid outcomes are expected to fail with code 0: the stub's signature and
        // BASE64_PUBLIC_KEY are both empty, which verifyPurchase refuses, and a pending purchase
        // is not yet paid.
        BillingClient.setPaidOutcome(Purchase.PurchaseState.PURCHASED);
        helper.purchaseWith("a");
        idle(Duration.ZERO);
        BillingClient.setPaidOutcome(Purchase.PurchaseState.PENDING);
        helper.purchaseWith("a");
        idle(Duration.ZERO);
        assertEquals(List.of("false 0:", "false 0:"), payments.subList(2, 4));
    }
}
