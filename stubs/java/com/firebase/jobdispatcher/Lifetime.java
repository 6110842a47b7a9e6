// Stand-in for Firebase JobDispatcher's Lifetime constants (not served here).
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
