// Stand-in for Play services' API client base (GoogleApi), which cannot connect here: building a
// client keeps its activity and options and starts no connection to Play services.
package com.pellania.reminder.standin;

import android.app.Activity;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GoogleApi.class)
public class ShadowGoogleApi {
    Activity activity;
    Api.ApiOptions options;

    @Implementation
    protected void __constructor__(Activity activity, Api<?> api, Api.ApiOptions options, GoogleApi.Settings settings) {
        this.activity = activity;
        this.options = options;
    }
}
