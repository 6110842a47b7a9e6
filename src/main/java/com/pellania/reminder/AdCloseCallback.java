/*
 * Reacts to both outcomes of the do-not-disturb dialog, disabling it or saving an interval, in the
 * same way: the activity first refreshes its do-not-disturb state and then gets a chance to show
 * an ad.
 */
package com.pellania.reminder;

import com.pellania.reminder.dialogs.DoNotDisturbDialog;

class AdCloseCallback implements DoNotDisturbDialog.DoNotDisturbListener {
        final MainActivity activity;

        AdCloseCallback(MainActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onDisabled() {
            activity.refreshDoNotDisturb();
            activity.maybeShowAd();
        }

        @Override
        public void onIntervalSaved() {
            activity.refreshDoNotDisturb();
            activity.maybeShowAd();
        }
    }
