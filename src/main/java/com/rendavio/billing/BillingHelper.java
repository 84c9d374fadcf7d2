/*
 * Connects to Google Play Billing through one shared object, loads in-app product details,
 * launches purchases and consumes completed ones. start() posts the connection onto the
 * main-thread handler, and a successful setup triggers a product-detail query. The results are
 * cached by SKU for four hours and reported to the initialize listener as a JSON array.
 * purchaseWith() uses the cached details to open the purchase flow, and the outcome arrives in
 * onPurchasesUpdated, which tells the payment listener and then consumes purchased items whose
 * signature checks out. Disconnects and most setup failures retry after a delay that doubles each
 * time and is capped at 15 minutes.
 */
package com.rendavio.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.rendavio.utils.Logs;
import com.rendavio.utils.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The class is its own listener for connection state, purchase updates and SKU detail queries, so
 * every Play Billing callback lands in the methods below and shares these fields.
 */
public class BillingHelper implements BillingClientStateListener, PurchasesUpdatedListener, SkuDetailsResponseListener {
    static final String TAG = "BillingHelper";

    //计算(Millis):  1000, 2000, 4000, 8000 , 16000... till 15 minutes
    private static final long RECONNECT_TIMER_START_MILLISECONDS = 1000L; //1秒
    private static final long RECONNECT_TIMER_MAX_TIME_MILLISECONDS = 15L * 60L * 1000L; //最大重试间隔15分钟
    /**
     * Delay for the next reconnect attempt, doubled after each attempt and capped, so attempts
     * wait 1000, 2000, 4000 and so on up to 512000 ms, then 900000 ms each time, because 1024000
     * exceeds the cap; an OK setup resets it to the start value.
     */
    private long reconnectGoogleMilliseconds = RECONNECT_TIMER_START_MILLISECONDS; // 1 sec

    /**
     * Cache lifetime for product details: 4 h = 14,400,000 ms.
     */
    private static final long SKU_DETAILS_REQUERY_TIME = 4L * 60L * 60L * 1000L; //4H
    /**
     * Starting at minus the lifetime makes the first freshness check compute elapsedRealtime + 4
     * h, which counts as stale. Failed queries reset the field to this value so the next request
     * queries again.
     */
    private long skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME;

    /**
     * True from an OK setup until the next disconnect; initialize checks it to skip building a new
     * client.
     */
    private boolean billingSetupComplete = false;
    /**
     * SKUs sent in the INAPP query, built from the comma-separated string passed to the first
     * getInstance call.
     */
    private List<String> requestProductIds;
    private List<String> invalidProductIds;
    /**
     * Details keyed by SKU; each successful query adds or overwrites entries and none are removed,
     * and purchaseWith can only buy SKUs present here.
     */
    private Map<String, SkuDetails> responseProductDetails = new HashMap<>();

    // Handler to connect to billing
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The shared instance holds the Activity passed to the first getInstance call; the annotation
     * silences the lint warning about a static field referring to it.
     */
    @SuppressLint("StaticFieldLeak")
    static BillingHelper _instance = null;

    /**
     * Built inside initialize's posted runnable, so it stays null until that runs; reconnect
     * attempts reuse this same client.
     */
    private BillingClient billingClient;
    private Activity context;

    /**
     * Purchases whose consume request has been sent but has not yet returned OK, used to avoid
     * sending a second consume for the same purchase.
     */
    private final Set<Purchase> purchaseConsumptionInProcess = new HashSet<>();

    // 流程结果回调
    private IInitializeCompleteListener initializeCompleteListener;
    private IPaymentCompleteListener paymentCompleteListener;
    /**
     * SKU of the latest purchaseWith call that found details; it is copied into the success JSON
     * and cleared when a consume succeeds.
     */
    private String productId;

    private BillingHelper(@NonNull Activity context, @NonNull String productIds) {
        this.context = context;
        this.requestProductIds = Tools.StringToList(productIds, ",");
    }

    /**
     * Creates the instance lazily under the class lock; later calls return that instance and
     * ignore both arguments, so another Activity or product list passed afterwards has no effect.
     */
    public static BillingHelper getInstance(@NonNull Activity context, @NonNull String productIds) {
        if (_instance == null) {
            synchronized (BillingHelper.class) {
                if (_instance == null) {
                    _instance = new BillingHelper(context,productIds);
                }
            }
        }
        return _instance;
    }

    /**
     * Both listeners are read only when a callback fires, and each call site skips a null
     * listener, so set them before start() or the first results are dropped.
     */
    public BillingHelper setInitializeCompleteListener(IInitializeCompleteListener listener) {
        this.initializeCompleteListener = listener;
        return this;
    }

    public BillingHelper setPaymentCompleteListener(IPaymentCompleteListener listener) {
        this.paymentCompleteListener = listener;
        return this;
    }

    /**
     * Returns at once because connecting is asynchronous; setup and product results arrive later
     * through the initialize listener.
     */
    public BillingHelper start() {
        initialize();
        return this;
    }

    private void initialize() {
        // Already connected, so it only refreshes product details, or serves the cached ones,
        // instead of building a second client.
        if (billingSetupComplete) {
            requestProductDetails();
            return;
        }
        // Each run builds a fresh client with this object as both purchase and connection
        // listener. enablePendingPurchases lets pending purchases be delivered, and
        // CheckAndConsumePurchase later skips them because their state is not PURCHASED.
        Runnable connectToGoogle = new Runnable() {
            public void run() {
                billingClient = BillingClient.newBuilder(context)
                        .setListener(BillingHelper.this)
                        .enablePendingPurchases()
                        .build();
                billingClient.startConnection(BillingHelper.this);
            }
        };
        handler.post(connectToGoogle);
    }

    //region ConnectionAndInit
    private void reconnectionBillingService() {
        Logs.I("尝试重新连接 Google Play 服务器");
        // Calls startConnection on the client that initialize built, so it needs initialize to
        // have run first; the wait is the value before this attempt doubles it.
        Runnable connectToGoogle = new Runnable() {
            public void run() {
                billingClient.startConnection(BillingHelper.this);
                // Exponentially back off and make sure it does NOT go over max
                reconnectGoogleMilliseconds = Math.min(reconnectGoogleMilliseconds * 2, RECONNECT_TIMER_MAX_TIME_MILLISECONDS);
            }
        };
        handler.postDelayed(connectToGoogle, reconnectGoogleMilliseconds);
    }

    /**
     * 客户端与Google Play服务器断开连接时触发
     */
    @Override
    public void onBillingServiceDisconnected() {
        // Clearing the flag makes a later start() build and connect a new client rather than query
        // over the lost connection.
        billingSetupComplete = false;
        reconnectionBillingService();
    }

    /**
     * 客户端与Google Play服务器连接成功或失败回调
     *
     * @param billingResult
     */
    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Logs.I("初始化返回：", getResponseText(responseCode) + ";", debugMessage);
        // OK resets the backoff and loads product details; the two unavailable codes are reported
        // as a failure with no retry; any other code schedules a delayed reconnect.
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                Logs.I("连接到Google Play 成功，请求内购商品详细列表");
                reconnectGoogleMilliseconds = RECONNECT_TIMER_START_MILLISECONDS;
                billingSetupComplete = true;
                requestProductDetails();
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                System.out.println("连接Google : " + responseCode + "\n" + debugMessage);
                // The failure message has the form "<code>:<debugMessage>".
                if (initializeCompleteListener != null)
                    initializeCompleteListener.initComplete(false, responseCode + ":" + debugMessage);
                break;
            default:
                reconnectionBillingService();
                break;
        }
    }
    //endregion

    //region RequestProductDetails
    private void requestProductDetails() {
        // Fresh when the last query stamp is within 4 h; for example, a stamp at 10 min elapsed
        // and a call at 3 h elapsed gives 2 h 50 min, so the cached list is sent without a query.
        boolean cachedData = SystemClock.elapsedRealtime() - skuDetailsResponseTime <= SKU_DETAILS_REQUERY_TIME;
        if (cachedData && responseProductDetails != null && responseProductDetails.size() > 0) {
            SendRequestSkuDetailsToShow(skuDetailsMapToList());
            return;
        }

        // Stamped before the asynchronous call; onSkuDetailsResponse then overwrites it with the
        // completion time on OK or the stale marker on any other code.
        skuDetailsResponseTime = SystemClock.elapsedRealtime();
        SkuDetailsParams queryParams = SkuDetailsParams.newBuilder()
                .setType(BillingClient.SkuType.INAPP)
                .setSkusList(requestProductIds)
                .build();
        // The results arrive in onSkuDetailsResponse, because this class is passed as the
        // listener.
        billingClient.querySkuDetailsAsync(queryParams, this);
    }

    @Override
    public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> skuDetailsList) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Logs.I("获取商品列表响应：" + responseCode + "；" + debugMessage);
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                // Only a non-empty OK list reaches the initialize listener; an empty list or an
                // error code is just logged, so the listener gets no callback from this response.
                if (skuDetailsList != null && !skuDetailsList.isEmpty()) {
                    Logs.I("返回的商品数量：" + skuDetailsList.size());
                    for (SkuDetails skuDetails : skuDetailsList) {
                        String sku = skuDetails.getSku();
                        responseProductDetails.put(sku, skuDetails);
                    }
                    // Sends the list from this response rather than the merged map, so SKUs cached
                    // earlier but missing from this reply are not included.
                    SendRequestSkuDetailsToShow(skuDetailsList);
                } else {
                    Logs.I(TAG, "onSkuDetailsResponse: Found null or empty SkuDetails. "
                            + "Check to see if the SKUs you requested are correctly published "
                            + "in the Google Play Console.");
                }
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.ERROR:
                Logs.I(TAG, "onSkuDetailsResponse: " + getResponseText(responseCode) + " " + debugMessage);
                break;
            default:
                Logs.I(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
        }
        // OK marks the cache fresh even when the list was empty, but an empty map still forces a
        // new query in requestProductDetails.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            skuDetailsResponseTime = SystemClock.elapsedRealtime();
        } else {
            skuDetailsResponseTime = -SKU_DETAILS_REQUERY_TIME;
        }
    }

    //endregion

    //region PurchaseProduct
    public void purchaseWith(@NonNull final String id) {
        Logs.I("购买商品：" + id);
        // Buys only SKUs already loaded into the map; an unknown id fails through the payment
        // listener without contacting Play.
        if (responseProductDetails != null && responseProductDetails.containsKey(id)) {
            // Stored before launching so onPurchasesUpdated can put it in the success payload.
            productId = id;
            SkuDetails skuDetails = responseProductDetails.get(id);
            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                    .setSkuDetails(skuDetails)
                    .build();
            // OK here means the purchase screen was launched; the real outcome comes later through
            // onPurchasesUpdated.
            BillingResult result = billingClient.launchBillingFlow(context, flowParams);
            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Logs.I("支付成功");
            } else {
                Logs.I("支付失败："+ result.getResponseCode() + ":" + result.getDebugMessage());
            }
        } else {
            if (paymentCompleteListener != null)
                paymentCompleteListener.paymentComplete(false, "未找到 id=" + id + " 的商品");
        }
    }

    /**
     * 支付回调接口，用户可以在该接口中拿到支付结果的信息
     *
     * @param billingResult
     * @param purchases
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Logs.I("购买返回：", getResponseText(responseCode) + ";", debugMessage);
        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                // Success needs at least one purchase that is PURCHASED and has a valid signature;
                // otherwise the listener is told of a failure even though the code was OK, and
                // this includes a null purchase list.
                if (paymentCompleteListener != null && !hasVerifiedPurchase(purchases)) {
                    Logs.I("购买未通过验证 : " + responseCode + "；" + debugMessage);
                    paymentCompleteListener.paymentComplete(false, responseCode + ":" + debugMessage);
                } else if (paymentCompleteListener != null) {
                    // For example, {"purchaseId":"coins_100","responseCode":0,"responseMsg":""} is
                    // passed as the success message.
                    JSONObject resultJson = new JSONObject();
                    try {
                        resultJson.put("purchaseId", productId);
                        resultJson.put("responseCode", responseCode);
                        resultJson.put("responseMsg", debugMessage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    paymentCompleteListener.paymentComplete(true, resultJson.toString());
                }
                // Runs whether or not verification passed or a listener is set; it repeats the
                // state and signature checks for each purchase.
                CheckAndConsumePurchase(purchases);
                break;
            // These codes, and any unlisted code in the default branch, all report a failure as
            // "<code>:<debugMessage>".
            case BillingClient.BillingResponseCode.USER_CANCELED:
            case BillingClient.BillingResponseCode.ERROR:
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                Logs.I("购买失败 : " + responseCode + "；" + debugMessage);
                if (paymentCompleteListener != null)
                    paymentCompleteListener.paymentComplete(false, responseCode + ":" + debugMessage);
                break;
            default:
                Logs.I("未知错误 : " + responseCode + "；" + debugMessage);
                if (paymentCompleteListener != null)
                    paymentCompleteListener.paymentComplete(false, responseCode + ":" + debugMessage);
        }
    }

    /**
     * 检查并消耗已经购买但是还未使用的物品（可重复购买的物品都需要消耗，否则3天后，未消耗物品全部退费）
     *
     * @param purchases
     */
    private void CheckAndConsumePurchase(List<Purchase> purchases) {
        // A null list means nothing to consume.
        if (purchases == null) return;

        Logs.I("检查并消耗已经购买但是还未使用的物品（可重复购买的物品都需要消耗，否则3天后，未消耗物品全部退费）");
        for (Purchase item : purchases) {
            // If not purchased, do nothing
            if (item.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }
            // Make sure we check the signature of the purchase to make sure it's legit.
            if (!isSignatureValid(item)) {
                Logs.I("Invalid signature on purchase. Check to make sure your public key is correct.");
                continue;
            }

            doConsumePurchase(item);
        }
    }

    /**
     * 消耗已经购买但是还未使用的物品
     *
     * @param purchase 需要被消耗的物品（商品）
     */
    private void doConsumePurchase(@NonNull Purchase purchase) {
        Logs.I("消耗物品：" + purchase.getOrderId());
        // Only one consume request per purchase is in flight; an entry leaves the set only when
        // its consume returns OK.
        if (purchaseConsumptionInProcess.contains(purchase)) return;

        purchaseConsumptionInProcess.add(purchase);
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        // The listener closes over purchase, so the OK branch removes the same object that was
        // added above.
        billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NonNull BillingResult billingResult,
                                          @NonNull String purchaseToken) {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();
                Logs.I("消耗物品返回：", getResponseText(responseCode) + ";", debugMessage);
                if (responseCode != BillingClient.BillingResponseCode.OK) {
                    Logs.E("物品消耗失败，是否需要后续处理？");
                } else {
                    // Clearing productId after an OK consume makes the next purchase start without
                    // a stale SKU.
                    purchaseConsumptionInProcess.remove(purchase);
                    productId = null;

                    Logs.E("物品消耗成功，是否需要通知显示？");
                }
            }
        });
    }

    /**
     * 验证购买交易是否有效的方法
     *
     * @param purchase 购买交易
     * @return 是否有效
     */
    private boolean isSignatureValid(@NonNull Purchase purchase) {
        // Delegates to Security.verifyPurchase with the raw purchase JSON and its signature; both
        // hasVerifiedPurchase and CheckAndConsumePurchase rely on this result.
        return Security.verifyPurchase(purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Returns true at the first purchase that is PURCHASED and signature-valid; a null list or no
     * match gives false.
     */
    private boolean hasVerifiedPurchase(@Nullable List<Purchase> purchases) {
        if (purchases == null) return false;
        for (Purchase item : purchases) {
            if (item.getPurchaseState() == Purchase.PurchaseState.PURCHASED && isSignatureValid(item)) {
                return true;
            }
        }
        return false;
    }
    //endregion

    //region UtilityMethods
    private void SendRequestSkuDetailsToShow(List<SkuDetails> skuDetailsList) {
        Logs.I("SendRequestSkuDetailsToShow 返回的商品数量1："+skuDetailsList.size());
        // A null list falls back to every product cached in the map.
        if (skuDetailsList == null) skuDetailsList = skuDetailsMapToList();
        Logs.I("SendRequestSkuDetailsToShow 返回的商品数量2："+skuDetailsList.size());

        // Builds one object per product, for example
        // [{"skuId":"coins_100","skuName":"Coins","skuPrice":"$0.99"}], and passes the string to
        // the initialize listener as a success.
        JSONArray tempPrice = new JSONArray();
        for (SkuDetails s : skuDetailsList) {
            JSONObject temp = new JSONObject();

            try {
                temp.put("skuId", s.getSku());
                temp.put("skuName", s.getTitle());
                temp.put("skuPrice", s.getPrice());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            tempPrice.put(temp);
        }

        String str = tempPrice.toString();
        Logs.I(str);
        if (initializeCompleteListener != null)
            initializeCompleteListener.initComplete(true, str);
    }


    /**
     * Copies the map values into a new list; the order follows HashMap iteration, not the order of
     * requestProductIds.
     */
    private List<SkuDetails> skuDetailsMapToList() {
        List<SkuDetails> skuDetailsList = new ArrayList<>();
        for (SkuDetails details : responseProductDetails.values()) {
            skuDetailsList.add(details);
        }
        return skuDetailsList;
    }

    /**
     * Turns a billing response code into its constant name for log lines; unmatched codes give
     * "UnKnown".
     */
    private String getResponseText(int code) {
        String text;
        switch (code) {
            case BillingClient.BillingResponseCode.OK:
                text = "OK";//The request has been successfully completed
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                text = "USER_CANCELED";//Transaction was cancelled by the user
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                text = "FEATURE_NOT_SUPPORTED";//The requested feature is not supported by the Play Store on the current device
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                text = "SERVICE_DISCONNECTED";//The app is not connected to the Play Store endpoint
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                text = "SERVICE_UNAVAILABLE";//The Play Store service is not connected now - potentially transient state
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                text = "BILLING_UNAVAILABLE";//Billing API version is not supported for the type requested
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                text = "ITEM_UNAVAILABLE";//Requested product is not available for purchase
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                text = "DEVELOPER_ERROR";//Invalid arguments provided to the API.
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                text = "ITEM_ALREADY_OWNED";//Failure to purchase since item is already owned
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                text = "ITEM_NOT_OWNED";//Failure to consume since item is not owned
                break;
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                text = "SERVICE_TIMEOUT";//The request has reached the maximum timeout before Google Play responds.
                break;
            case BillingClient.BillingResponseCode.ERROR:
                text = "ERROR";//Fatal error during the API action
                break;
            default:
                text = "UnKnown";
        }

        return text;
    }
    //endregion
}
