// Stand-in for Play Billing Library 1.x com.android.billingclient.util.BillingHelper (not served
// here): its warning log.
package com.android.billingclient.util;

import android.util.Log;

public final class BillingHelper {
    public static void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }
}
