// Stand-in for Play services' sign-in screen (GoogleSignInClient.getSignInIntent): it picks the
// requested Google account of the device (AccountManager), or the first one, signs it in and
// answers the activity that started it, as the account picker would; with no such account it
// answers "cancelled".
package com.pellania.reminder.standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleSignInClient.class)
public class ShadowGoogleSignInClient extends ShadowGoogleApi {
    @Implementation
    protected Intent getSignInIntent() {
        GoogleSignInOptions options = (GoogleSignInOptions) this.options;
        Intent request = new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        new Handler(Looper.getMainLooper()).post(() -> {
            Account chosen = null;
            for (Account account : AccountManager.get(activity).getAccountsByType("com.google")) {
                if (options.getAccount() == null || options.getAccount().name.equals(account.name)) {
                    chosen = account;
                    break;
                }
            }
            Intent result = new Intent();
            if (chosen != null) {
                result.putExtra("googleSignInAccount",
                        ShadowGoogleSignIn.signIn(activity, chosen.name, options.getScopes()));
            }
            Shadows.shadowOf(activity).receiveResult(request,
                    chosen != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        });
        return request;
    }
}
