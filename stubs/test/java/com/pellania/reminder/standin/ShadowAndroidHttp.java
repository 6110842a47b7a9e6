// Stand-in for the network under google-http-client (AndroidHttp.newCompatibleTransport): the
// transport it returns talks to the Drive stand-in (DriveStandIn) instead of Google's servers.
package com.pellania.reminder.standin;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpTransport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(AndroidHttp.class)
public class ShadowAndroidHttp {

    @Implementation
    protected static HttpTransport newCompatibleTransport() {
        return new DriveStandIn();
    }
}
