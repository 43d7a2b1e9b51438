/*
 * Wraps a Play Billing client for one set of SKUs and exposes each SKU's purchase state and
 * product details as LiveData. Construction builds the client, starts the connection and creates
 * one state LiveData and one details LiveData per SKU. Once setup succeeds, details and current
 * purchases are queried, and a failed or lost connection is retried with a doubling delay.
 * Purchases from queries or from a launched flow go through processPurchases, which hands each
 * completed purchase to the BillingListener for signature validation and then consumes or
 * acknowledges it. purchaseStateLive turns true when a flow launches and false when a flow result
 * or a non-completed purchase is handled.
 */
package com.daldezo.turf.android.tools;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.MutableLiveData;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;


/**
 * Registered as the client's purchase listener, its connection listener and the details callback
 * for both query types; as a LifecycleObserver it ends the connection on ON_DESTROY of whatever
 * lifecycle it is added to.
 */
public class BillingDataSource implements LifecycleObserver, PurchasesUpdatedListener, BillingClientStateListener,
        SkuDetailsResponseListener {
    private static final String TAG = "Turf:" + BillingDataSource.class.getSimpleName();
    /**
     * First retry delay in milliseconds; it is also restored after every successful setup.
     */
    private static final long RETRY_MILLISECONDS = 1000;
    /**
     * Cap for the doubled delay: 1000 ms doubled ten times is 1024000, so from the eleventh retry
     * on, each retry waits this long.
     */
    private static final long MAX_RETRY_MILLISECONDS = 15L * 60 * 1000; // 15 minutes
    /**
     * Age after which a details LiveData that becomes active triggers a new details query.
     */
    private static final long SKU_DETAILS_REQUERY_TIME = 4L * 60 * 60 * 1000; // 4 hours
    /**
     * SKUs that are consumed after validation instead of acknowledged; copied into a set for
     * lookups.
     */
    private final Set consumableSkus;
    /**
     * SKUs queried as in-app products; after an in-app refresh, any of these without a purchase is
     * reset to unpurchased.
     */
    private final List inAppSkus;
    /**
     * SKUs queried as subscriptions; after a subscription refresh, any of these without a purchase
     * is reset to unpurchased.
     */
    private final List subSkus;
    private final BillingClient billingClient;
    /**
     * Maps each SKU to a MutableLiveData of SkuState, filled once in initialize; a SKU absent here
     * is logged as unknown and otherwise ignored.
     */
    private final Map skuStates = new HashMap<>();
    /**
     * Maps each SKU to a MutableLiveData of SkuDetails, posted from onSkuDetailsResponse and read
     * by launchBillingFlow.
     */
    private final Map skuDetails = new HashMap<>();
    /**
     * Purchases with a consume call in flight, so processing the same purchase again does not
     * consume it twice; entries are removed when the consume callback arrives.
     */
    private final Set consumingPurchases = new HashSet<>();

    /**
     * Posts the SKU list of a purchase once it has been acknowledged or consumed.
     */
    private final MutableLiveData purchaseEvents = new MutableLiveData();
    /**
     * Posts the SKU list of a consumed purchase, before its states go back to unpurchased.
     */
    private final MutableLiveData entitlementEvents = new MutableLiveData();
    private final MutableLiveData purchaseStateLive = new MutableLiveData();
    private final BillingListener listener;

    /**
     * Current backoff delay; scheduleRetry doubles it after each post.
     */
    private long retryDelayMs = RETRY_MILLISECONDS;
    /**
     * Starts one requery period in the past so the first details LiveData to become active queries
     * at once; any failed details response sets it back to this value.
     */
    private long lastSkuRefreshMillis = -SKU_DETAILS_REQUERY_TIME;

    /**
     * Static, so every instance posts its retries to the main thread's looper.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Purchase lifecycle of a SKU as posted to skuStates; a consumable returns to UNPURCHASED
     * after a successful consume so it can be bought again.
     */
    private enum SkuState {
        SKU_STATE_UNPURCHASED,
        SKU_STATE_PENDING,
        SKU_STATE_PURCHASED,
        SKU_STATE_PURCHASED_AND_ACKNOWLEDGED
    }

    /**
     * The client is built with this object as purchase listener, and its connection is started
     * before initialize creates the per-SKU LiveData; consumableSKUS is copied into a set, while
     * the two SKU lists are kept as given.
     */
    private BillingDataSource(Context app, BillingListener listener, List inAppSkus, List subSkus,
                              List consumableSKUS) {

        this.listener = listener;
        this.inAppSkus = inAppSkus;
        this.subSkus = subSkus;
        this.consumableSkus = new HashSet<>(consumableSKUS);

        billingClient = BillingClient.newBuilder(app).setListener(this).enablePendingPurchases().build();
        billingClient.startConnection(this);
        initialize();
    }

    /**
     * The one list serves as both the in-app SKU list and the consumable set, and the subscription
     * list is empty, so every SKU this instance registers is a consumable.
     */
    public static BillingDataSource create(Context app, BillingListener handler, List consumableSKUS) {
        return new BillingDataSource(app, handler, consumableSKUS, Collections.emptyList(), consumableSKUS);
    }

    /**
     * Receives the result from {@link #querySkuDetails()}.
     * <p>
     * Store the SkuDetails and post them in the {@link #skuDetails}.
     */
    @Override
    public void onSkuDetailsResponse(BillingResult billingResult,
                                     List skuDetailsList) {
        int response = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        // Code 0 posts the details, 1 reports a cancel, 2 to 6 report an error to the listener,
        // and -1 and unknown codes are only logged.
        switch (response) {
            case 0:
                Log.i(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage + " " + skuDetailsList);
                // An OK response with no details still stamps the refresh time below, so no
                // requery happens for the next four hours.
                if (skuDetailsList == null || skuDetailsList.isEmpty()) {
                    Log.e(TAG,
                            "onSkuDetailsResponse: " +
                                    "Found null or empty SkuDetails. " +
                                    "Check to see if the SKUs you requested are correctly published " +
                                    "in the Google Play Console.");
                } else {
                    for (SkuDetails skuDetails : (List<SkuDetails>)skuDetailsList) {

                        String sku = skuDetails.getSku();
                        // Details for SKUs not registered at construction are logged and dropped.
                        MutableLiveData liveData = (MutableLiveData) this.skuDetails.get(sku);
                        if (null != liveData) {
                            liveData.postValue(skuDetails);
                        } else {
                            Log.e(TAG, "Unknown sku: " + sku);
                        }
                    }
                    // Called once per response with the whole list; because in-app and
                    // subscription queries answer separately, one querySkuDetails can lead to two
                    // calls.
                    listener.onSkuDetailsResponseCalledOK(skuDetailsList);
                }
                break;
            case 1:
                Log.i(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                listener.userCanceled();
                break;
            case -1:
                Log.e(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                break;
            // Other known error codes.
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                Log.e(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
                listener.error();
                break;
            default:
                Log.wtf(TAG, "onSkuDetailsResponse: " + response + " " + debugMessage);
        }

        // Only a successful response stamps lastSkuRefreshMillis; any other code clears it so the
        // next details LiveData that becomes active queries again.
        if (response == 0) {
            lastSkuRefreshMillis = SystemClock.elapsedRealtime();
        } else {
            lastSkuRefreshMillis = -SKU_DETAILS_REQUERY_TIME;
        }
    }

    /**
     * Called by the Billing Library when purchases are updated.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult,
                                   List purchases) {

        switch (billingResult.getResponseCode()) {
            case 0:
                if (null != purchases) {
                    // Returns before the final post, so purchaseStateLive is not reset here; a
                    // null skusToUpdate means no SKU is reset to unpurchased.
                    processPurchases(purchases, null /* skusToUpdate */);
                    return;
                } else {
                    // An OK result without a list still notifies the listener and falls through to
                    // reset purchaseStateLive.
                    listener.onPurchasesUpdated();
                    Log.d(TAG, "Null Purchase List Returned from OK response!");
                }
                break;
            case 1:
                Log.i(TAG, "onPurchasesUpdated: User canceled the purchase");
                listener.userCanceled();
                break;
            // Only logged, with no listener call, but the flow flag is still reset below.
            case 7:
                Log.i(TAG, "onPurchasesUpdated: The user already owns this item");
                break;
            case 5:
                Log.e(TAG, "onPurchasesUpdated: Developer error means that Google Play " +
                        "does not recognize the configuration. If you are just getting started, " +
                        "make sure you have configured the application correctly in the " +
                        "Google Play Console. The SKU product ID must match and the APK you " +
                        "are using must be signed with release keys."
                );
                listener.error();
                break;
            default:
                listener.error();
                Log.d(TAG, "BillingResult [" + billingResult.getResponseCode() + "]: " + billingResult.getDebugMessage());
        }
        // Every path except the early return above ends the flow by posting false.
        purchaseStateLive.postValue(false);
    }


    /**
     * Validates the purchases and updates the state of their SKUs. SKUs in skusToUpdate
     * without a purchase are set to unpurchased.
     */
    private void processPurchases(List purchasesList,
                                  List skusToUpdate) {
        // Set to store purchased SKUs
        Set purchasedSkus = new HashSet<>();

        if (purchasesList != null) {
            for (Purchase purchase : (List<Purchase>)purchasesList) {
                for (String sku : purchase.getSkus()) {
                    // Any registered SKU is counted as purchased whatever the purchase state, so a
                    // pending purchase also keeps its SKUs from the reset at the end.
                    MutableLiveData currentSkuState = (MutableLiveData) skuStates.get(sku);
                    if (null == currentSkuState) {
                        Log.e(TAG, "Unknown SKU " + sku + ". Check to make sure SKU matches SKUS in the Play developer console.");
                    } else {
                        purchasedSkus.add(sku);
                    }
                }

                // Go with processing the purchase if the state is PURCHASED.
                if (purchase.getPurchaseState() == 1) {
                    // Since item was purchased move to validation logic.
                    validatePurchase(purchase, new SignatureValidationListener() {
                        @Override
                        public void success() {
                            // State is applied only after the listener confirms the signature, so
                            // this path does not show an unvalidated purchase as purchased.
                            applyPurchaseStates(purchase);
                            // A purchase counts as consumable when a consumable SKU comes before
                            // any non-consumable one. For example, [c, n] with c consumable sets
                            // true at c, then n sees true, logs the mixture and breaks with false,
                            // so it is acknowledged. [n, c] ends true and is consumed.
                            boolean isConsumable = false;
                            for (String sku : purchase.getSkus()) {
                                if(consumableSkus.contains(sku)) {
                                    isConsumable = true;
                                }
                                else {
                                    if(isConsumable) {
                                        Log.e(TAG,"Purchase cannot contain a mixture of consumable" +
                                                "and non-consumable items: " +
                                                purchase.getSkus().toString());
                                        isConsumable = false;
                                        break;
                                    }
                                }
                            }

                            if (isConsumable) {
                                consumePurchase(purchase);
                            } else {
                                // If the SKU is not consumable it gets acknowledged.
                                if (!purchase.isAcknowledged()) {
                                    billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchase.getPurchaseToken())
                                            .build(),
                                            billingResult -> acknowledgePurchase(purchase,billingResult));
                                }
                            }
                                // Called after every successful validation, whether the purchase
                                // is consumed, acknowledged or already acknowledged.
                                listener.purchaseComplete();
                        }

                        @Override
                        public void error() {
                            // A failed validation leaves the SKU states and purchaseStateLive as
                            // they were.
                            Log.e(TAG,"Unable to validate signature on purchase");
                            listener.error();
                        }


                        // Handles the acknowledge response; on failure nothing is posted, so the
                        // SKU stays PURCHASED until a later processing acknowledges it again.
                        private void acknowledgePurchase(Purchase purchase,
                                                         BillingResult billingResult) {

                            // Purchase was correctly acknowledged
                            if (billingResult.getResponseCode() == 0) {
                                for (String sku : purchase.getSkus()) {
                                    setSkuState(sku, SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                                }

                                purchaseEvents.postValue(purchase.getSkus());
                            }
                        }
                    });
                } else {
                    // Make sure purchase state is processed for purchases that were not made
                    // and aren't eligible for signature validation.
                    applyPurchaseStates(purchase);
                    // A purchase not in state 1 also ends the in-progress flag.
                    purchaseStateLive.postValue(false);
                }
            }
        } else {
            Log.d(TAG, "Empty purchase list.");
        }

        // Clear purchase states of SKUs that don't have a recent purchase
        if (skusToUpdate != null) {
            // Only SKUs of the queried type are reset, so an in-app refresh does not clear
            // subscription states and the reverse. For example, inAppSkus [a, b] with only a
            // purchased sets b to UNPURCHASED.
            for (String sku : (List<String>)skusToUpdate) {
                if (!purchasedSkus.contains(sku)) {
                    setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED);
                }
            }
        }
    }

    /**
     * Queries the SKU details of the in-app and subscription SKUs. The result comes back in
     * {@link #onSkuDetailsResponse}.
     */
    private void querySkuDetails() {
        // Each non-empty list gets its own request, so up to two responses arrive in
        // onSkuDetailsResponse.
        if (inAppSkus != null && !inAppSkus.isEmpty()) {
            billingClient.querySkuDetailsAsync(
                    SkuDetailsParams.newBuilder()
                            .setType("inapp")
                            .setSkusList(inAppSkus)
                            .build(),
                    this);
        }
        if (subSkus != null && !subSkus.isEmpty()) {
            billingClient.querySkuDetailsAsync(
                    SkuDetailsParams.newBuilder()
                            .setType("subs")
                            .setSkusList(subSkus)
                            .build(),
                    this);
        }
    }

    /**
     * Called if the connection to the Billing service is lost. Retries with a doubling delay
     * that is capped at 15 minutes.
     */
    private void scheduleRetry() {
        BillingDataSource self = this;
        // The post uses the current delay, and the doubling below affects only the next retry,
        // giving 1 s, 2 s, 4 s and so on.
        mainHandler.postDelayed(() -> self.startConnection(),retryDelayMs);
        retryDelayMs = Math.min(retryDelayMs * 2, MAX_RETRY_MILLISECONDS);
    }

    /**
     * @param skuState Sets the state of a sku.
     */
    private void setSkuState(String sku, SkuState skuState) {
        MutableLiveData currentSkuState = (MutableLiveData) skuStates.get(sku);
        if (null == currentSkuState) {
            Log.e(TAG, "Unknown SKU " + sku + ". Check to make sure SKU matches SKUS in the Play developer console.");
            return;
        }
        // postValue, so observers see the change on the main thread, and of several quick posts
        // only the last may be delivered.
        currentSkuState.postValue(skuState);

    }

    /**
     * Goes through each sku in the purchase and sets each sku to the same purchase state.
     */
    private void applyPurchaseStates(Purchase purchase) {
        for (String sku : purchase.getSkus()) {
            MutableLiveData currentSkuState = (MutableLiveData) skuStates.get(sku);
            if (null == currentSkuState) {
                Log.e(TAG, "Unknown SKU " + sku + ". Check to make sure SKU matches SKUS in the Play developer console.");
                continue;
            }
            // 1 maps to PURCHASED, or to PURCHASED_AND_ACKNOWLEDGED if acknowledged; 2 maps to
            // PENDING and 0 to UNPURCHASED; anything else is logged and leaves the state as it
            // was.
            switch (purchase.getPurchaseState()) {
                case 1:
                    if (purchase.isAcknowledged()) {
                        currentSkuState.postValue(SkuState.SKU_STATE_PURCHASED_AND_ACKNOWLEDGED);
                    } else {
                        currentSkuState.postValue(SkuState.SKU_STATE_PURCHASED);
                    }
                    break;
                case 2:
                    currentSkuState.postValue(SkuState.SKU_STATE_PENDING);
                    break;
                case 0:
                    currentSkuState.postValue(SkuState.SKU_STATE_UNPURCHASED);
                    break;
                default:
                    Log.e(TAG, "Purchase in unknown state: " + purchase.getPurchaseState());
            }
        }
    }

    /**
     * Creates the state and details LiveData for each SKU. The details re-query the SKU details
     * when they become active and the last refresh is too old.
     */
    private void createSkuLiveData(List skus) {
        for (String sku : (List<String>)skus) {
            MutableLiveData skuState = new MutableLiveData();
            // An anonymous subclass so the staleness check runs in onActive, that is, when these
            // details gain their first active observer.
            MutableLiveData details = new MutableLiveData() {
                @Override
                protected void onActive() {
                    if (SystemClock.elapsedRealtime() - lastSkuRefreshMillis > SKU_DETAILS_REQUERY_TIME) {
                        // Stamped before the query so other details LiveData going active at the
                        // same moment do not each send a query; a failed response clears the stamp
                        // again.
                        lastSkuRefreshMillis = SystemClock.elapsedRealtime();
                        Log.v(TAG, "Skus not fresh, requerying");
                        querySkuDetails();
                    }
                };
            };

            // A SKU given twice replaces its earlier LiveData pair.
            skuStates.put(sku, skuState);
            skuDetails.put(sku, details);
        }
    }

    /**
     * Sets up the LiveData of all SKUs and the initial purchase state.
     */
    private void initialize() {
        // Create a live data for each SKU.
        createSkuLiveData(inAppSkus);
        createSkuLiveData(subSkus);

        // setValue, not postValue, so the initial false is in place synchronously; this requires
        // running on the main thread.
        purchaseStateLive.setValue(false);
    }

    /**
     * Hands the purchase's original JSON and signature to the listener for signature validation.
     */
    private void validatePurchase(Purchase purchase, SignatureValidationListener listener) {
        // The listener argument is the callback that receives the answer, while this.listener is
        // the BillingListener that does the check.
        this.listener.validateSignature(purchase.getOriginalJson(),purchase.getSignature(),listener);
    }

    /**
     * Consumes the purchase, unless it is already being consumed.
     */
    private void consumePurchase(Purchase purchase) {
        // weak check to make sure we're not already consuming the sku
        if (consumingPurchases.contains(purchase)) {
            return;
        }
        consumingPurchases.add(purchase);
        BillingDataSource self = this;
        billingClient.consumeAsync(ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build(),
                (billingResult, purchaseToken) -> self.onConsumeResponse(purchase,billingResult,purchaseToken));

    }

    private void onConsumeResponse(Purchase purchase,
                                   BillingResult billingResult,
                                   String purchaseToken) {

        // Removed before the result is checked, so a failed consume can be tried again when the
        // purchase is processed again.
        consumingPurchases.remove(purchase);
        if (billingResult.getResponseCode() == 0) {
            Log.d(TAG, "Consumption successful. Delivering entitlement.");
            // Entitlement is posted before the states go back to UNPURCHASED, which lets the
            // consumable be bought again.
            entitlementEvents.postValue(purchase.getSkus());

            for (String sku : purchase.getSkus()) {
                setSkuState(sku, SkuState.SKU_STATE_UNPURCHASED);
            }
            purchaseEvents.postValue(purchase.getSkus());
        } else {
            Log.e(TAG, "Error while consuming: " + billingResult.getDebugMessage());
        }
        Log.d(TAG, "End consumption flow.");
    }

    /**
     * Launches the Billing Flow for the given SKU.
     * <p>
     * If subscription upgrade SKUs are given, the current subscriptions are queried first and
     * the flow is launched by {@link #launchSubscriptionUpgrade}. The result comes back in
     * onPurchasesUpdated.
     */
    public void launchBillingFlow(Activity activity,
                                  String sku, String... subscriptionUpgradeSKUs) {
        // Precondition: sku must be one registered at construction, because its details LiveData
        // is dereferenced directly. A null value means details have not arrived yet, and then no
        // flow is launched.
        SkuDetails skuDetails = (SkuDetails) ((LiveData) this.skuDetails.get(sku)).getValue();
        if (null != skuDetails) {
            // With any upgrade SKUs, the flow goes through an asynchronous subscriptions query
            // instead of launching here.
            if (null != subscriptionUpgradeSKUs && subscriptionUpgradeSKUs.length > 0) {
                BillingDataSource self = this;
                // Query the purchases async, the result comes in launchSubscriptionUpgrade()
                billingClient.queryPurchasesAsync("subs",
                        (billingResult, purchases) -> self.launchSubscriptionUpgrade(subscriptionUpgradeSKUs,skuDetails,activity, billingResult, purchases));
            } else {
                // Launching the billing flow for simple subscriptions and INAPP
                BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
                builder.setSkuDetails(skuDetails);
                BillingResult result = billingClient.launchBillingFlow(activity, builder.build());
                // purchaseStateLive goes true only when the launch call itself succeeds.
                if (result.getResponseCode() == 0) {
                    // The billing library will send the purchase to onPurchasesUpdated
                    purchaseStateLive.postValue(true);
                } else {
                    Log.e(TAG, "Billing failed: + " + result.getDebugMessage());
                }
            }
        } else {
            Log.e(TAG, "SkuDetails not found for: " + sku);
        }
    }

    /**
     * Launches the billing flow that replaces the current subscription with the given SKU.
     * Nothing is launched unless exactly one of the subscription upgrade SKUs is subscribed to.
     *
     * @param subscriptionUpgradeSKUs The SKUs of the subscriptions that may be replaced.
     * @param activity Top level Activity viewing the billing flow.
     */
    private void launchSubscriptionUpgrade(String[] subscriptionUpgradeSKUs,
                                           SkuDetails skuDetails,
                                           Activity activity,
                                           BillingResult billingResult,
                                           final List purchasesList) {

        // Collects each distinct purchase that holds any upgrade SKU; a failed query leaves the
        // list empty, so nothing is launched. For example, with upgrade SKUs {a, b}, one purchase
        // of [a, b] counts once and launches, while purchases [a] and [b] count two and only log.
        List brokenDownPurchaseList = new LinkedList<>();
        if (billingResult.getResponseCode() != 0) {
            Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
        } else {
            if (null != purchasesList) {
                for (Purchase purchase : (List<Purchase>)purchasesList) {
                    for (String subscriptionUpgradeSKU : subscriptionUpgradeSKUs) {
                        for (String sku : (ArrayList<String>)purchase.getSkus()) {
                            if (sku.equals(subscriptionUpgradeSKU) && !brokenDownPurchaseList.contains(purchase)) {
                                brokenDownPurchaseList.add(purchase);
                            }
                        }
                    }
                }
            }
        }

        boolean subscribed = false;
        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(skuDetails);
        // Only a single match can be replaced, since the update params take one old purchase
        // token.
        switch (brokenDownPurchaseList.size()) {
            case 0:
                // If the purchase list size is zero the subscription that is being queried is not
                // subscribed to.
                break;
            case 1:
                Purchase purchase = (Purchase)brokenDownPurchaseList.get(0);
                builder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams
                        .newBuilder()
                        .setOldSkuPurchaseToken(purchase.getPurchaseToken())
                    .build());
                subscribed = true;
                break;
            default:
                // If the purchase list size is more than 1 we can't update this subscription
                Log.e(TAG, brokenDownPurchaseList.size() + " subscriptions subscribed to. Upgrade not possible.");
        }

        if (subscribed) {
            BillingResult flowResult = billingClient.launchBillingFlow(activity, builder.build());

            if (flowResult.getResponseCode() == 0) {
                purchaseStateLive.postValue(true);
            } else {
                Log.e(TAG, "Billing failed: + " + flowResult.getDebugMessage());
            }
        }
    }

    /**
     * Queries the current in-app purchases and subscriptions; the results are processed in
     * {@link #onInAppPurchasesQueried} and {@link #onSubsPurchasesQueried}.
     */
    public void refreshPurchases() {
        BillingDataSource self = this;
        // Both queries run at the same time, and each result is processed against its own SKU
        // list.
        billingClient.queryPurchasesAsync("inapp", (billingResult,purchases) -> self.onInAppPurchasesQueried(billingResult,purchases));
        billingClient.queryPurchasesAsync("subs", (billingResult,purchases) -> self.onSubsPurchasesQueried(billingResult,purchases));
        Log.d(TAG, "Refreshing purchases started.");
    }

    private void onInAppPurchasesQueried(BillingResult billingResult, List purchases) {
        if (billingResult.getResponseCode() != 0) {
            Log.e(TAG, "Problem getting purchases: " + billingResult.getDebugMessage());
        } else {
            processPurchases(purchases, inAppSkus);
        }
    }

    private void onSubsPurchasesQueried(BillingResult billingResult,
                                        List purchasesList) {
        if (billingResult.getResponseCode() != 0) {
            Log.e(TAG, "Problem getting subscriptions: " + billingResult.getDebugMessage());
        } else {
            processPurchases(purchasesList, subSkus);
        }
    }

    /**
     * Target of the retries that scheduleRetry posts.
     */
    private void startConnection() {
        billingClient.startConnection(this);
    }

    /**
     * Ends the client connection; it runs on ON_DESTROY only if this object was added as an
     * observer to a lifecycle.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void destroy() {
        Log.d(TAG, "endConnection");
        billingClient.endConnection();
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Each disconnect schedules one reconnect at the current backoff.
        scheduleRetry();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        final int response = billingResult.getResponseCode();
        final String debugMessage = billingResult.getDebugMessage();
        Log.d(TAG, "onBillingSetupFinished: " + response + " " + debugMessage);
        // A failed setup retries the same way as a disconnect.
        if (response != 0) {
            scheduleRetry();
        } else {
            // A working connection restarts the backoff at one second.
            retryDelayMs = RETRY_MILLISECONDS;
            // The first thing to do when you get a valid connection to the Billing Service is to
            // query the SKU Details (the price of items, description of items etc).
            this.querySkuDetails();
            this.refreshPurchases();
        }
    }

    public LiveData getPurchaseStateLive() {
        return purchaseStateLive;
    }

    /**
     * Callbacks to the app; validateSignature must answer through the given listener, because SKU
     * state, consume and acknowledge follow only its success.
     */
    public interface BillingListener {
        void onSkuDetailsResponseCalledOK(List<SkuDetails> billingResult);

        void userCanceled();

        void error();

        void onPurchasesUpdated();

        void purchaseComplete();

        void validateSignature(String signedData, String signature, SignatureValidationListener listener);
    }

    /**
     * Answer of a signature check: success goes on to state, consume or acknowledge, while error
     * only reports to the BillingListener.
     */
    public interface SignatureValidationListener {
        void success();
        void error();
    }
}
