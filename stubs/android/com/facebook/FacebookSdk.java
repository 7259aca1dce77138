// Stand-in for the Facebook SDK (a sign-in and ad-events client, not rebuilt): holds the application context.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context;
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
