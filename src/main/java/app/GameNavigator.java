/*
 * Starts the supporter purchase from the map screen. startGame keeps one navigator per map
 * fragment and turf. The navigator's BillingDataSource asks the store for the single supporter
 * product and answers through the listener methods below. A purchase request waits in
 * launchPending until onSkuDetailsResponseCalledOK delivers the offers, and launchIfReady then
 * opens the store's flow once. validateSignature hands each signed purchase to the turf engine and
 * passes the engine's verdict back to the billing source, and the outcomes reach the player as
 * notices through the fragment's toaster.
 */
package app;

import com.android.billingclient.api.SkuDetails;
import com.daldezo.turf.InAppPurchaseResult;
import com.daldezo.turf.Turf;
import com.daldezo.turf.android.tools.BillingDataSource;

import java.util.Collections;
import java.util.List;

import se.turfwars.android.R;

/**
 * Opens the supporter purchase: Play Billing through BillingDataSource, each purchase checked by
 * the game server (Turf.validateInAppPurchase) before it is consumed. One per map screen.
 */
public class GameNavigator implements BillingDataSource.BillingListener {
    private static final List<String> SUPPORTER_SKUS = Collections.singletonList("supporter");
    /**
     * Navigator of the latest startGame call. It is replaced when the fragment or its turf
     * changes, and reused otherwise.
     */
    private static GameNavigator current;

    private final TurfMapFragment main;
    private final Turf turf;
    private final BillingDataSource billing;
    private List<SkuDetails> offers;
    /**
     * Starts true, so the first request launches as soon as offers arrive. It is cleared on
     * launch, so a later offers update does not reopen the flow.
     */
    private boolean launchPending = true;

    private GameNavigator(TurfMapFragment main, Turf turf) {
        this.main = main;
        this.turf = turf;
        billing = BillingDataSource.create(main.activity, this, SUPPORTER_SKUS);
        // Adds the billing source as an observer of the activity's lifecycle, so it receives that
        // activity's lifecycle events.
        main.activity.getLifecycle().addObserver(billing);
    }

    /**
     * The flow starts once the store has sent the product details; until then the request waits.
     */
    public static void startGame(TurfMapFragment main) {
        Turf turf = main.activeTurfOptional.orElse(null);
        if (turf == null) {
            return;
        }
        // A new fragment or turf gets a fresh navigator, whose constructor queries the store. The
        // same pair only re-arms the request and tries to launch with the offers already held.
        if (current == null || current.main != main || current.turf != turf) {
            current = new GameNavigator(main, turf);
        } else {
            current.launchPending = true;
            current.launchIfReady();
        }
    }

    private void launchIfReady() {
        // A launch needs a pending request, at least one offer and a live activity. Only the first
        // offer is used, since only the supporter SKU is requested.
        if (launchPending && offers != null && !offers.isEmpty() && main.activity != null) {
            launchPending = false;
            billing.launchBillingFlow(main.activity, offers.get(0).getSku());
        }
    }

    @Override
    public void onSkuDetailsResponseCalledOK(List<SkuDetails> details) {
        offers = details;
        launchIfReady();
    }

    @Override
    public void userCanceled() {
    }

    @Override
    public void error() {
        main.toaster.postNotice(R.string.supporter_purchase_error);
    }

    @Override
    public void onPurchasesUpdated() {
    }

    @Override
    public void purchaseComplete() {
        main.toaster.postNotice(R.string.supporter_purchase_done);
    }

    @Override
    public void validateSignature(String signedData, String signature, BillingDataSource.SignatureValidationListener listener) {
        // The engine's answer is passed straight to the billing listener, which decides what
        // happens to the purchase.
        turf.validateInAppPurchase(signedData, signature, new InAppPurchaseResult() {
            public void success() {
                listener.success();
            }

            @Override
            public void error() {
                listener.error();
            }
        });
    }
}
