// Stand-in for the rate-me dialog library: counts launches and keeps the first launch's date in its own preferences.
package com.androidsx.rateme;

import android.content.Context;
import android.content.SharedPreferences;

public final class RateMeDialogTimer {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("rateme_timer", Context.MODE_PRIVATE);
    }

    public static void onStart(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit().putInt("launches", prefs.getInt("launches", 0) + 1);
        if (!prefs.contains("first_launch"))
            editor.putLong("first_launch", System.currentTimeMillis());
        editor.apply();
    }

    /** True once the given days have passed since the first launch and the app has been launched that often. */
    public static boolean shouldShowRateDialog(Context context, int days, int launches) {
        SharedPreferences prefs = prefs(context);
        long first = prefs.getLong("first_launch", System.currentTimeMillis());
        return System.currentTimeMillis() - first >= days * 24L * 60 * 60 * 1000
                && prefs.getInt("launches", 0) >= launches;
    }
}
