/*
 * Connection callback used on every BillingManager connect path. An OK setup marks the manager
 * connected and runs the pending work, and any other code runs nothing. A disconnect clears
 * connected, so the next query or purchase reconnects first.
 */
package com.pellania.reminder.e0;

import android.util.Log;

import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.BillingClientStateListener;

class BillingSetupListener implements BillingClientStateListener {

    final Runnable setupCallback;
    final BillingManager manager;

    BillingSetupListener(BillingManager manager, Runnable executeOnSuccess) {
        this.manager = manager;
        this.setupCallback = executeOnSuccess;
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        Log.d(BillingManager.TAG, "Setup finished. Response code: " + responseCode);

        if (responseCode == BillingResponse.OK) {
            manager.connected = true;
            if (setupCallback != null) {
                setupCallback.run();
            }
        }
        // Recorded for every outcome, after any pending work has already run.
        manager.lastSetupResponse = responseCode;
    }

    @Override
    public void onBillingServiceDisconnected() {
        manager.connected = false;
    }
}
