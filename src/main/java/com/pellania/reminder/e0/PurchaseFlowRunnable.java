/*
 * Deferred launch of a purchase flow for BillingManager. It holds the product id, its type and
 * optional old SKUs, and when run builds BillingFlowParams and launches the flow on the
 * manager's activity. It runs either immediately or after BillingSetupListener reports a
 * successful connection.
 */
package com.pellania.reminder.e0;

import android.util.Log;

import com.android.billingclient.api.BillingFlowParams;

import java.util.ArrayList;

class PurchaseFlowRunnable implements Runnable {

    final String sku;
    final String skuType;
    final ArrayList oldSkus;
    final BillingManager manager;

    PurchaseFlowRunnable(BillingManager manager, ArrayList oldSkus, String sku, String skuType) {
        this.manager = manager;
        this.oldSkus = oldSkus;
        this.sku = sku;
        this.skuType = skuType;
    }

    public void run() {
        // oldSkus only changes this log text and the params; BillingManager always passes
        // null.
        Log.d(BillingManager.TAG, "Launching in-app purchase flow. Replace old SKU? "
                + (oldSkus != null));
        BillingFlowParams.Builder paramsBuilder = BillingFlowParams.newBuilder();
        paramsBuilder.setSku(sku);
        paramsBuilder.setType(skuType);
        paramsBuilder.setOldSkus(oldSkus);
        BillingFlowParams purchaseParams = paramsBuilder.build();
        manager.billingClient.launchBillingFlow(manager.activity, purchaseParams);
    }

}
