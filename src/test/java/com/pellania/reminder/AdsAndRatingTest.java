/*
 * Robolectric tests of MainActivity's ads and its rating prompt. The launch helper builds the
 * activity through setup and drains the main looper; rater finds the rating dialog among shown
 * dialogs; click presses one of its buttons. The interstitial test swaps in FilledInterstitial and
 * sets lastAdShow in recPrefs to control how long ago the last ad appeared. The rating tests seed
 * AppRater preferences before launching and judge the result by whether the dialog is up
 * afterwards. Preferences persist across the launches within one test, so the steps depend on
 * their order.
 */
package com.pellania.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsAndRatingTest {
    /**
     * 86,400,000 ms, used to back-date stored timestamps by whole days, e.g. 3 * DAY = 259,200,000
     * ms before now.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** An ad network that always has an interstitial ready; counts the ones shown. */
    @Implements(InterstitialAd.class)
    public static class FilledInterstitial {
        /**
         * Static, so it is set to 0 at the start of the test that reads it.
         */
        static int shown;

        @Implementation
        protected boolean isLoaded() {
            // Always reporting a loaded ad means whether an ad shows depends only on the app's own
            // checks.
            return true;
        }

        @Implementation
        protected void show() {
            shown++;
        }
    }

    private static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the work posted to the main thread during startup, such as showing dialogs, before
        // the caller inspects the activity.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static SharedPreferences raterPrefs() {
        // Tests write the launch counter and timestamps here before a launch and read nothing
        // back.
        return RuntimeEnvironment.getApplication().getSharedPreferences("AppRater", Context.MODE_PRIVATE);
    }

    /** The rating dialog, if it is showing. */
    private static AlertDialog rater() {
        // The shown-dialogs list also holds dialogs already dismissed, hence the isShowing check;
        // the positive button's text tells the rating dialog apart from any other AlertDialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing() && "Rate It Now".contentEquals(
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText())) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    private static void click(int button) {
        // Requires the rating dialog to be showing; rater returns null otherwise and this line
        // throws.
        rater().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unpaidUserWhoTapsRemoveAdsStillSeesAds() {
        // Starting from true lets the last assertion show that tapping remove-ads turned the flag
        // off while the banner stays visible.
        ReminderConfig.enabled = true;
        MainActivity activity = launch();

        shadowOf(activity).clickMenuItem(R.id.action_remove_ads);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.adView).getVisibility());
        assertFalse(ReminderConfig.enabled);
    }

    @Test
    @Config(shadows = FilledInterstitial.class)
    public void interstitialShowsOnlyWhenThrottleAllowsAndNeverOnceAdsAreOff() throws Exception {
        FilledInterstitial.shown = 0;
        MainActivity activity = launch();
        SharedPreferences prefs = activity.getSharedPreferences("recPrefs", Context.MODE_PRIVATE);
        // Polls up to 500 × 10 ms = 5 s for lastAdShow to appear, then drains the main looper, so
        // the startup load is done before the test writes its own value.
        for (int i = 0; i < 500 && !prefs.contains("lastAdShow"); i++) Thread.sleep(10); // load thread ran
        shadowOf(Looper.getMainLooper()).idle();
        long now = System.currentTimeMillis();

        // Last ad 100 s ago: past the 60 s high-priority gap but inside the 180 s normal one, so
        // the normal call shows nothing and the high call shows one; the repeat high call is then
        // blocked by the fresh show.
        prefs.edit().putLong("lastAdShow", now - 100_000).commit();
        activity.maybeShowAd(); // normal: 180 s
        assertEquals(0, FilledInterstitial.shown);
        activity.adHelper.showAdIfDue(true); // high: 60 s
        assertEquals(1, FilledInterstitial.shown);
        activity.adHelper.showAdIfDue(true);
        assertEquals(1, FilledInterstitial.shown);

        // 200 s ago passes the 180 s normal gap, so the normal call shows the second ad.
        prefs.edit().putLong("lastAdShow", now - 200_000).commit();
        activity.maybeShowAd();
        assertEquals(2, FilledInterstitial.shown);

        // With ads off, neither the normal nor the high call shows even though 200 s have passed,
        // and re-enabling afterwards shows nothing, so the count stays at 2.
        activity.adHelper.disableAds();
        prefs.edit().putLong("lastAdShow", now - 200_000).commit();
        activity.maybeShowAd();
        activity.adHelper.showAdIfDue(true);
        activity.adHelper.enableAds();
        assertEquals(2, FilledInterstitial.shown);
    }

    @Test
    public void ratePromptAfterTenLaunchesLaterPostponesThreeDaysNoEndsIt() {
        // Seeded at 9: the next launch still shows no prompt and the one after it does.
        raterPrefs().edit().putInt("promptsCounter", 9).commit();
        launch();
        assertNull(rater());
        launch();
        // After "Remind Me Later" the following launch shows nothing.
        click(DialogInterface.BUTTON_NEGATIVE); // "Remind Me Later"
        launch();
        assertNull(rater());

        // Back-dating the postponement by three days brings the prompt back, which the next click
        // needs.
        raterPrefs().edit().putLong("lastRemindMeLater", System.currentTimeMillis() - 3 * DAY).commit();
        launch();
        click(DialogInterface.BUTTON_NEUTRAL); // "No, Thanks"
        // Even 30 days on, after "No, Thanks" the prompt stays away.
        raterPrefs().edit().putLong("lastRemindMeLater", System.currentTimeMillis() - 30 * DAY).commit();
        launch();
        assertNull(rater());
    }

    @Test
    public void ratePromptAfterSevenDaysRatingOpensStoreAndEndsIt() {
        // A first-use time seven days back shows the prompt on the very first launch, with no
        // launch count seeded.
        raterPrefs().edit().putLong("firstTimeStamp", System.currentTimeMillis() - 7 * DAY).commit();
        MainActivity activity = launch();
        assertNotNull(rater());
        click(DialogInterface.BUTTON_POSITIVE);

        Intent store = shadowOf(activity).getNextStartedActivity();
        // The positive button opens the store page for the app's own package.
        assertEquals("market://details?id=com.pellania.reminder", store.getDataString());
        // After rating, a new launch shows no prompt.
        launch();
        assertNull(rater());
    }
}
