/*
 * Throttles interstitial ads by time, keeping the last show time as lastAdShow in the "recPrefs"
 * preferences. The constructor wires a listener that preloads the next ad, seeds that timestamp
 * and starts the first load. maybeShowAd picks a minimum gap of three minutes, or one minute when
 * high is true, and calls showAd once the gap has passed; before that it only makes sure an ad is
 * loading. showAd shows only an ad that is already loaded, records the time and always asks for
 * the next one.
 */
package com.pellania.reminder;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdHelper {
    private final InterstitialAd interstitial;
    private final Context context;
    /**
     * Set when an ad is shown, so one failed load after that show is retried.
     */
    private boolean pendingReload = false;

    public InterstitialAdHelper(Context context, String adUnitId) {
        this.context = context;
        interstitial = new InterstitialAd(context);
        interstitial.setAdUnitId(adUnitId);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // The retry happens once: the flag is cleared afterwards, so a second failure
                // triggers no more loads until the next show sets it again.
                if (pendingReload) {
                    loadAd();
                    pendingReload = false;
                }
            }

            @Override
            public void onAdClosed() {
                // Preloads the next ad as soon as the shown one is closed.
                loadAd();
            }
        });

        SharedPreferences preferences = context.getSharedPreferences("recPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        long lastAdShow = preferences.getLong("lastAdShow", 0);
        // When no time was stored or more than an hour (3,600,000 ms) has passed, lastAdShow is
        // set to now plus 30,000 ms. With the normal 180,000 ms gap, the first ad can then appear
        // no sooner than 210,000 ms (3.5 minutes) after construction, or 90,000 ms with the high
        // gap.
        if (lastAdShow == 0 || System.currentTimeMillis() - lastAdShow > 1000 * 60 * 60) {
            editor.putLong("lastAdShow", System.currentTimeMillis() + 30000);
            editor.apply();
        }

        loadAd();
    }

    private void loadAd() {
        // Avoids stacking requests while one is in flight or an ad is ready.
        if (interstitial.isLoading() || interstitial.isLoaded()) return;

        AdRequest.Builder builder = new AdRequest.Builder();
        // Devices registered with addTestDevice receive test ads instead of live ones.
        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        builder.addTestDevice("6C21B0E8F28623CF8FB7875C0A8A02C8");
        builder.addTestDevice("C7EC71F8ADF773CAF17EA0C21959AFDB");
        builder.addTestDevice("6C21B0E8F28623CF8FB7875C0A8A02C8");
        builder.addTestDevice("A5963CDAE7AD2B4705250A523BEA5100");
        builder.addTestDevice("59396E367B0D437E4336588108DBEB36");
        builder.addTestDevice("490136B4088EEAA33D12FE08D8165225");
        builder.addTestDevice("74997D69235F9244A2065CBBDCE707D4");
        builder.addTestDevice("B329BDA04DAB8AE8E6219EAB0E7EB1F2");
        AdRequest adRequest = builder.build();
        interstitial.loadAd(adRequest);
    }

    public void maybeShowAd(boolean high) {
        SharedPreferences preferences = context.getSharedPreferences("recPrefs", Context.MODE_PRIVATE);
        long lastAdShow = preferences.getLong("lastAdShow", 0);
        // Gaps are in milliseconds: 180,000 ms by default, 60,000 ms when high is true.
        int minInterval = 1000 * 60 * 3;
        if (!high) {
            // Before the gap has passed nothing is shown, and a load starts only when none is
            // ready or pending.
            if (System.currentTimeMillis() - lastAdShow > minInterval) showAd();
            else if (!interstitial.isLoaded() && !interstitial.isLoading()) loadAd();
        } else {
            minInterval = 1000 * 60;
            if (System.currentTimeMillis() - lastAdShow > minInterval) showAd();
            else if (!interstitial.isLoaded() && !interstitial.isLoading()) loadAd();
        }
    }

    private void showAd() {
        // When no ad is loaded, nothing is shown and lastAdShow stays unchanged, so the next call
        // to maybeShowAd tries again.
        if (interstitial.isLoaded()) {
            interstitial.show();
            pendingReload = true;
            SharedPreferences preferences = context.getSharedPreferences("recPrefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            // The timestamp is written only after a real show, which restarts the gap measured in
            // maybeShowAd.
            editor.putLong("lastAdShow", System.currentTimeMillis());
            editor.apply();
        }
        // Runs after every attempt; loadAd returns early if an ad is still loaded or already
        // loading.
        loadAd();
    }
}
