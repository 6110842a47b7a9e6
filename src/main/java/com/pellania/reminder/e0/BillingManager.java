/*
 * Connects to Google Play Billing and reports to AdBillingHelper whether the no-ads product is
 * held. The constructor starts the connection and, on success, runs queryPurchases2.
 * queryPurchases2 and launchPurchaseFlow run their work at once while connected is true; otherwise
 * they reconnect through a BillingSetupListener that runs the work after an OK setup. Both query
 * results and the purchase flow's results pass through onPurchasesUpdated, which keeps verified
 * purchases and tells the premium listener on the UI thread.
 */
package com.pellania.reminder.e0;

import android.app.Activity;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    static final String TAG = "BillingManager";

    /**
     * Has no methods; onPurchasesUpdated casts the listener to
     * AdBillingHelper.BillingCallbackAdapter, so the listener given to the constructor must be
     * that adapter.
     */
    public interface BillingCallback {
    }

    private final BillingCallback listener;

    /**
     * Static, so each new manager overwrites the key; the constructor sets it before any
     * connection can deliver purchases.
     */
    private static String publicKey;

    /**
     * Written by BillingSetupListener: true after an OK setup, false after a disconnect.
     */
    boolean connected;
    int lastSetupResponse;
    BillingClient billingClient;
    /**
     * Holds verified purchases. It is cleared only before a queryPurchases2 result is applied, so
     * purchases from the purchase flow are added to what is already held.
     */
    private final List<Purchase> purchases = new ArrayList<>();
    final Activity activity;

    public BillingManager(final Activity activityIn, BillingCallback listener) {
        // The public key is assembled at runtime: one character is taken from a vowel table
        // and the leading character is dropped.
        publicKey = ("yMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAoK3V1ZarTVQlK5X0R7qyfRxhM45L/xRepXr0tve7sRgtnddhREHJ6C3Y6mZP5h1n6uZCg2zeAUO2PESV74OQQ7J8sbxNpNjK1mesh25c5f7OJjNa3UjGKuhpbONffXp2Efm1TZl+3bwZY8PSeljI4dMp4Qh30YPIRFGiqsYUYIElF1bfdz4BAHxe"
                + String.valueOf((new char[]{'a', 'e', 'i', 'o', 'u'})[3])
                + "jibZHTssKp3P7LYTrHurthA5k2AJCJUJuh2ZdQzICPrP8kfwNEqLNu60zW+JENmbkhN80GlY8jYGsBCF/ebWKQd3T1JcMtfoh5Kxpbrhiq/iqhp75EpKNheGQU5AqUPSFLSNPXZslzbBNI4xwG0SB+kslW4sQIDAQAB")
                .substring(1);
        Log.d(TAG, "Creating Billing client.");
        this.activity = activityIn;
        this.listener = listener;

        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        // Registering this manager means purchases made through the purchase flow also arrive in
        // onPurchasesUpdated.
        builder.setListener(this);
        billingClient = builder.build();

        Log.d(TAG, "Starting setup.");

        // Start setup. This is asynchronous and the specified listener will be called
        // once setup completes.
        // It also starts to report all the new purchases through onPurchasesUpdated() callback.
        Runnable executeOnSuccess = new Runnable() {
            @Override
            public void run() {
                Log.d("demo-billing", "Billing client set up!! :)");
                Log.d(TAG, "Setup successful. Querying inventory.");
                queryPurchases2();
            }
        };
        // A non-OK setup runs nothing; BillingSetupListener only records the code in
        // lastSetupResponse.
        billingClient.startConnection(new BillingSetupListener(this, executeOnSuccess));
    }

    /**
     * Runs the query on the caller's thread when connected, otherwise after a new connection
     * reports OK.
     */
    public void queryPurchases2() {

        Runnable queryToExecute = new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();

                Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("inapp");

                Log.i(TAG, "Querying purchases elapsed time: " + (System.currentTimeMillis() - startTime)
                        + "ms");

                if (purchasesResult.getResponseCode() == BillingResponse.OK) {
                    Log.i(TAG, "Skipped subscription purchases query since they are not supported");
                } else {
                    Log.w(TAG, "queryPurchases() got an error response code: " + purchasesResult.getResponseCode());
                }

                // Only a non-null client with code 0, the OK value, is applied, and the list is
                // cleared first so this result replaces the held purchases.
                if (!(billingClient == null || purchasesResult.getResponseCode() != 0)) {
                    Log.d(TAG, "Query inventory was successful.");

                    // Update the UI and purchases inventory with new list of purchases
                    purchases.clear();
                    onPurchasesUpdated(BillingResponse.OK, purchasesResult.getPurchasesList());
                } else {
                    Log.w(TAG, "Billing client was null or result code (" + purchasesResult.getResponseCode()
                            + ") was bad - quitting");
                }
            }
        };

        if (connected == true) {
            queryToExecute.run();
        } else {
            billingClient.startConnection(new BillingSetupListener(this, queryToExecute));
        }
    }

    @Override
    public void onPurchasesUpdated(final int resultCode, List<Purchase> purchases) {

        // Each purchase must pass SignatureVerifier; a bad signature, or an IOException from an
        // unparsable key, skips only that purchase.
        if (resultCode == BillingResponse.OK) {
            boolean isPremium = false;
            for (Purchase purchase : purchases) {

                String originalJson = purchase.getOriginalJson();
                String signature = purchase.getSignature();
                if (publicKey.contains("CONSTRUCT_YOUR")) {
                    throw new RuntimeException("Please update your app's public key at: "
                            + "BASE_64_ENCODED_PUBLIC_KEY");
                }
                boolean verificationResult = false;
                try {
                    verificationResult = SignatureVerifier.verifyPurchase(publicKey, originalJson, signature);
                } catch (IOException e) {
                    Log.e(TAG, "Got an exception trying to validate a purchase: " + e);
                }

                if (verificationResult == false) {
                    Log.i(TAG, "Got a purchase: " + purchase + "; but signature is bad. Skipping...");
                    continue;
                } else {
                    Log.d(TAG, "Got a verified purchase: " + purchase);


                    this.purchases.add(purchase);
                }
            }

            BillingCallback listener = this.listener;
            List<Purchase> purchases1 = this.purchases;
            // Through adapter.outer the manager reaches AdBillingHelper's listener and activity.
            AdBillingHelper.BillingCallbackAdapter adapter = (AdBillingHelper.BillingCallbackAdapter) listener;

            // Scans the whole held list, not just this batch, so a purchase verified earlier still
            // makes the user premium.
            for (Purchase purchase : purchases1) {
                if (purchase.getSku().equals("pellania.com_ar_no_ads")) {

                    Log.d("demo-billing", "You are Premium!");
                    purchase.getPurchaseToken();
                    isPremium = true;
                }
            }
            // With no PremiumListener set at this moment, the outcome is dropped, not queued.
            if (adapter.outer.listener != null) {
                if (isPremium) {
                    adapter.outer.activity.runOnUiThread(() -> adapter.onPremiumOwned());
                }
                else {
                    adapter.outer.activity.runOnUiThread(() -> adapter.onPremiumNotOwned());
                }
            }
        } else if (resultCode == BillingResponse.USER_CANCELED) {
            Log.i(TAG, "onPurchasesUpdated() - user cancelled the purchase flow - skipping");
        } else {
            Log.w(TAG, "onPurchasesUpdated() got unknown resultCode: " + resultCode);
        }
    }

    /**
     * Passes null old SKUs; when not connected, the flow launches only if the new setup
     * returns OK.
     */
    public void launchPurchaseFlow(String sku, String billingType) {
        PurchaseFlowRunnable runnableToExecute = new PurchaseFlowRunnable(this, null, sku, billingType);
        if (connected == true) {
            runnableToExecute.run();
        } else {
            billingClient.startConnection(new BillingSetupListener(this, runnableToExecute));
        }
    }

    /**
     * The client is ended and nulled only when billingClient.isReady() is true; do not use the
     * manager after this, since billingClient may be null.
     */
    public void destroy() {
        Log.d(TAG, "Destroying the manager.");

        if (billingClient != null && billingClient.isReady()) {
            billingClient.endConnection();
            billingClient = null;
        }
    }
}
