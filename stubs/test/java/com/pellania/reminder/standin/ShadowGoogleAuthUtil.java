// Stand-in for Play services' token service (GoogleAuthUtil.getToken): it hands out an access token
// for a Google account of the device, which the Drive stand-in (DriveStandIn) accepts for that
// account.
package com.pellania.reminder.standin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.UUID;

@Implements(GoogleAuthUtil.class)
public class ShadowGoogleAuthUtil {

    @Implementation
    protected static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                String token = "ya29." + UUID.randomUUID();
                DriveStandIn.TOKENS.put(token, accountName);
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }
}
