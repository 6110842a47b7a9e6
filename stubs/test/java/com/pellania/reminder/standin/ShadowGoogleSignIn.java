// Stand-in for Play services' Google Sign-In store (GoogleSignIn), which cannot run here: it keeps
// the account that the sign-in stand-in signed in, and gives it back as the last signed-in account.
package com.pellania.reminder.standin;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Scope;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Implements(GoogleSignIn.class)
public class ShadowGoogleSignIn {
    private static final String PREFS = "com.google.android.gms.signin";

    @Implementation
    protected static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String email = prefs.getString("email", null);
        return email == null ? null : account(email, prefs.getStringSet("scopes", new HashSet<>()));
    }

    /** Remembers the account as signed in with these scopes, as Play services does on sign-in. */
    static GoogleSignInAccount signIn(Context context, String email, List<Scope> scopes) {
        Set<String> names = new HashSet<>();
        for (Scope scope : scopes) names.add(scope.getScopeUri());
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("email", email).putStringSet("scopes", names).commit();
        return account(email, names);
    }

    private static GoogleSignInAccount account(String email, Set<String> scopes) {
        try {
            JSONObject json = new JSONObject().put("id", Integer.toString(email.hashCode()))
                    .put("email", email).put("obfuscatedIdentifier", email)
                    .put("expirationTime", Long.toString(Long.MAX_VALUE / 1000))
                    .put("grantedScopes", new JSONArray(scopes));
            return GoogleSignInAccount.zaa(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
