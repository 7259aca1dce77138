// Stand-in for the Facebook SDK's ad-events logger: sends nothing, and initialises the SDK as the real one's start-up does.
package com.facebook.appevents;

import android.app.Application;

import com.facebook.FacebookSdk;

public final class AppEventsLogger {

    public static void activateApp(Application application) {
        FacebookSdk.sdkInitialize(application);
    }
}
