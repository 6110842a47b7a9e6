/*
 * Tests purchase signature checks. The first test signs a purchase JSON with a fresh RSA key, then
 * checks that SignatureVerifier accepts it and refuses the same signature once the token changes.
 * The second test builds a BillingManager wired to an AdBillingHelper through the helper's
 * callback adapter. It feeds the manager a no-ads purchase signed by an unrelated key and checks
 * that the helper's listener reports it as not owned. Idling the main looper runs the callbacks
 * that were posted there before each check.
 */
package com.pellania.reminder.e0;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.android.billingclient.api.BillingClient.BillingResponse;
import com.android.billingclient.api.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * Purchase JSON with the no-ads productId; the first test swaps the token "t" for "u" to break
     * the signature.
     */
    private static final String DATA = "{\"productId\":\"pellania.com_ar_no_ads\",\"purchaseToken\":\"t\"}";

    /**
     * Signs the data's bytes with SHA1withRSA and Base64-encodes the result, the same form as the
     * Base64 public key that verifyPurchase receives.
     */
    private static String sign(KeyPair keys, String data) throws Exception {
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        signature.update(data.getBytes());
        return Base64.encodeToString(signature.sign(), Base64.DEFAULT);
    }

    @Test
    public void signatureThatDoesNotMatchTheDataIsRefused() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        String key = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.DEFAULT);
        String signature = sign(keys, DATA);

        assertTrue(SignatureVerifier.verifyPurchase(key, DATA, signature));
        // The signature is unchanged but the token is now "u", so the signature no longer matches
        // the data and must be refused.
        assertFalse(SignatureVerifier.verifyPurchase(key, DATA.replace("\"t\"", "\"u\""), signature));
    }

    @Test
    public void noAdsPurchaseNotSignedWithTheAppKeyIsNotRecorded() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdBillingHelper helper = new AdBillingHelper(activity);
        List<String> results = new ArrayList<>();
        helper.setListener(new AdBillingHelper.PremiumListener() {
            @Override
            public void onPremiumOwned() {
                results.add("owned");
            }

            @Override
            public void onPremiumNotOwned() {
                results.add("not owned");
            }
        });
        BillingManager manager = new BillingManager(activity, helper.new BillingCallbackAdapter());
        // Runs the work posted to the main looper during construction, then clears any listener
        // calls it caused, so only the purchase update below is asserted.
        shadowOf(Looper.getMainLooper()).idle();
        results.clear();

        // The signature is valid RSA but made with a second, unrelated key pair, so it cannot
        // verify under the app's key.
        String otherKeysSignature = sign(KeyPairGenerator.getInstance("RSA").generateKeyPair(), DATA);
        manager.onPurchasesUpdated(BillingResponse.OK,
                Collections.singletonList(new Purchase(DATA, otherKeysSignature)));
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly one callback, "not owned": the wrongly signed purchase must not switch the
        // helper to owned.
        assertEquals(Collections.singletonList("not owned"), results);
    }
}
