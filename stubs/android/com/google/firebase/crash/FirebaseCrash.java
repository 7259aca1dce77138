// Stand-in for the Firebase crash reporting client (a service, not rebuilt): reports go to the log.
package com.google.firebase.crash;

import android.util.Log;

public final class FirebaseCrash {

    public static void report(Throwable throwable) {
        Log.e("FirebaseCrash", "Reported", throwable);
    }
}
