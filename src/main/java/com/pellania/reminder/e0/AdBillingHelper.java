/*
 * Lets callers use billing without touching BillingManager: it creates the manager with an inner
 * adapter and forwards ownership results to a PremiumListener. The manager reads this helper's
 * listener and activity through adapter.outer. Results that arrive before setListener is called
 * are discarded.
 */
package com.pellania.reminder.e0;

import android.app.Activity;

public class AdBillingHelper {
    private final BillingManager billingManager;
    PremiumListener listener;
    final Activity activity;

    public interface PremiumListener {
        void onPremiumOwned();
        void onPremiumNotOwned();
    }

    public void setListener(PremiumListener listener) {
        this.listener = listener;
    }

    public AdBillingHelper(Activity activity) {
        this.activity = activity;

        billingManager = new BillingManager(activity, new BillingCallbackAdapter());

    }

    public void purchasePremium() {
        try {
            // Exceptions from starting the flow are printed and swallowed; the outcome arrives
            // later through the PremiumListener.
            billingManager.launchPurchaseFlow("pellania.com_ar_no_ads", "inapp");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void destroy() {
        if (billingManager != null) {
            billingManager.destroy();
        }

    }

    class BillingCallbackAdapter implements BillingManager.BillingCallback {

        // Gives the billing manager access to the enclosing helper
        final AdBillingHelper outer = AdBillingHelper.this;

        public void onPremiumOwned() {
            listener.onPremiumOwned();
        }

        public void onPremiumNotOwned() {
            listener.onPremiumNotOwned();
        }
    }
}
