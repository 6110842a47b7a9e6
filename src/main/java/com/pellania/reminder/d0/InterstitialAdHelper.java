/*
 * Loads interstitial ads for an activity and calls showAd at a limited rate, using a lastAdShow
 * timestamp kept in the "recPrefs" shared preferences. startLoading posts message 0, and the
 * handler then starts a background thread. That thread builds an AdRequest, creates the
 * InterstitialAd, attaches its listener and first load on the UI thread, seeds the timestamp, and
 * returns the request as message 3 for the RequestListener. Afterwards callers use showAdIfDue,
 * which calls showAd only once enough time has passed and otherwise keeps an ad loading. The
 * static adsEnabled flag gates loading and showing for every instance.
 */
package com.pellania.reminder.d0;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class InterstitialAdHelper {
    private RequestListener listener;
    private InterstitialAd interstitialAd;
    private String appId;
    private String adUnitId;
    private Thread loadThread;
    private final Activity activity;
    private final Handler handler;
    private boolean pendingShow = false;
    /**
     * Static, so disabling through one helper affects all helpers in the process; both loadAd and
     * showAdIfDue check it.
     */
    private static boolean adsEnabled = true; // flag to enable / disable ads

    public void enableAds() {
        adsEnabled = true;
    }

    public void disableAds() {
        adsEnabled = false;
    }

    /**
     * Called on the handler's thread with the request built by the load thread.
     */
    public interface RequestListener {
        void onRequestReady(AdRequest request);
    }

    /**
     * Set appId and adUnitId first, because the load thread reads them when it runs. The thread is
     * created once in the constructor and a Thread can be started only once, so call this at most
     * once per helper.
     */
    public void startLoading(RequestListener listener) {
        this.listener = listener;
        handler.sendEmptyMessage(0);
    }

    public void setAppId(String idString) {
        appId = idString;
    }

    public void setAdUnitId(String idString) {
        adUnitId = idString;
    }

    public InterstitialAdHelper(Activity activity) {

        this.activity = activity;
        // The Handler takes the constructing thread's Looper, so both messages are handled there.
        // Returning false lets the handler's own handleMessage run as well.
        handler = new Handler( message -> {
            switch (message.what) {
                case 0:
                    loadThread.start();
                    break;
                case 3:
                    if (listener != null) {
                        listener.onRequestReady((AdRequest) message.obj);
                    }
                    break;
            }
            return false;
        });


        loadThread = new Thread(new Runnable() {

            @Override
            public void run() {

                MobileAds.initialize(activity, appId);

                AdRequest.Builder requestBuilder = new AdRequest.Builder();
                requestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
                requestBuilder.addTestDevice("6C83171AE60C7F5F5C7F8BE3BB76CE0C");
                requestBuilder.addTestDevice("C79B4FCCB317B37FDBD7A560C5396533");
                requestBuilder.addTestDevice("6C83171AE60C7F5F5C7F8BE3BB76CE0C");
                requestBuilder.addTestDevice("A500BBAD5C7F9A0DA36163132613AA8B");
                requestBuilder.addTestDevice("59A0AA1A94C6D597CDBDE1A5970B4892");
                requestBuilder.addTestDevice("49DBF11E06314CB6DDD1BEE0B51FC273");
                requestBuilder.addTestDevice("74AFE6713D8B1870303B84D341087844");
                requestBuilder.addTestDevice("B3E5CB69B01E1A8C93CF69D13ADD5711");
                AdRequest request = requestBuilder.build();

                // Created on the background thread; the listener and the first load are then
                // posted to the UI thread.
                interstitialAd = new InterstitialAd(activity);
                interstitialAd.setAdUnitId(adUnitId);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        interstitialAd.setAdListener(new AdListener() {

                            @Override
                            public void onAdClosed() {
                                // loadAd runs again whenever this callback fires, and itself
                                // issues a request only when interstitialAd.isLoading() and
                                // interstitialAd.isLoaded() are both false and ads are enabled.
                                loadAd();
                            }

                            @Override
                            public void onAdFailedToLoad(int errorCode) {
                                // Code to be executed when an ad request fails.
                                if (pendingShow) {
                                    // A failed load is retried only while pendingShow is set by
                                    // showAd, and the flag is then cleared so a second failure
                                    // does not retry again.
                                    loadAd();
                                    pendingShow = false;
                                }
                            }
                        });
                        loadAd();
                    }
                });

                // INIT ad counter so no ads will show up in the first 30s
                SharedPreferences prefs = activity.getSharedPreferences("recPrefs", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                long lastShowTime = prefs.getLong("lastAdShow", 0);
                // When there is no stored time, or it is over an hour old, the time is set 30
                // seconds ahead. Since the due checks need 60s or 180s past lastAdShow, the first
                // showAd then waits 90s on high or 210s on normal.
                if (lastShowTime == 0 || System.currentTimeMillis() - lastShowTime > 60 * 60 * 1000) {
                    lastShowTime = System.currentTimeMillis() + 30 * 1000;
                    editor.putLong("lastAdShow", lastShowTime);
                    editor.apply();
                }

                // Sending the request as message 3 keeps the listener call off this background
                // thread.
                Message message = new Message();
                message.what = 3;
                message.obj = request;
                handler.sendMessage(message);
            }
        });

    }

    /**
     * Only when interstitialAd.isLoaded() is true does it call show(), set pendingShow and stamp
     * lastAdShow with the current time, restarting the interval; it always calls loadAd afterwards.
     */
    private void showAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            pendingShow = true;
            SharedPreferences prefs = activity.getSharedPreferences("recPrefs", Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("lastAdShow", System.currentTimeMillis());
            editor.apply();
        }
        loadAd();
    }

    /**
     * Builds a new request on each call, the same way the load thread does, and loads only when
     * neither isLoading() nor isLoaded() is true and ads are enabled.
     */
    private void loadAd() {
        if (!interstitialAd.isLoading() && !interstitialAd.isLoaded() && adsEnabled) {
            AdRequest.Builder requestBuilder = new AdRequest.Builder();
            requestBuilder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
            requestBuilder.addTestDevice("6C83171AE60C7F5F5C7F8BE3BB76CE0C");
            requestBuilder.addTestDevice("C79B4FCCB317B37FDBD7A560C5396533");
            requestBuilder.addTestDevice("6C83171AE60C7F5F5C7F8BE3BB76CE0C");
            requestBuilder.addTestDevice("A500BBAD5C7F9A0DA36163132613AA8B");
            requestBuilder.addTestDevice("59A0AA1A94C6D597CDBDE1A5970B4892");
            requestBuilder.addTestDevice("49DBF11E06314CB6DDD1BEE0B51FC273");
            requestBuilder.addTestDevice("74AFE6713D8B1870303B84D341087844");
            requestBuilder.addTestDevice("B3E5CB69B01E1A8C93CF69D13ADD5711");
            AdRequest adRequest = requestBuilder.build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Requires that the load thread has already created interstitialAd. If the last show was 100
     * seconds ago, a high call goes to showAd (over 60s) but a normal call only loads (under
     * 180s). A missing timestamp reads as 0, which makes every call due.
     */
    public void showAdIfDue(boolean high) {

        // disable ads if they were turned off
        if (!adsEnabled) return;

        SharedPreferences prefs = activity.getSharedPreferences("recPrefs", Activity.MODE_PRIVATE);
        long lastShowTime = prefs.getLong("lastAdShow", 0);
        // high frequency next view: 1 minute
        if (high) {
            if (System.currentTimeMillis() - lastShowTime > 60 * 1000) {
                showAd();
            } else {
                if (!interstitialAd.isLoaded() && !interstitialAd.isLoading()) loadAd();
            }
        } // normal next view: 3 minutes
        else {
            if (System.currentTimeMillis() - lastShowTime > 3 * 60 * 1000) {
                showAd();
            } else {
                if (!interstitialAd.isLoaded() && !interstitialAd.isLoading()) loadAd();
            }
        }
    }

}
