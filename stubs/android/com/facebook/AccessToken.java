// Stand-in for the Facebook SDK: a sign-in token; the current one is kept in this stand-in's own preferences.
package com.facebook;

import android.content.Context;
import android.content.SharedPreferences;

public final class AccessToken {

    private final String token;

    public AccessToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public static AccessToken getCurrentAccessToken() {
        String token = prefs().getString("current", null);
        return token == null ? null : new AccessToken(token);
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        prefs().edit().putString("current", accessToken == null ? null : accessToken.token).apply();
    }

    private static SharedPreferences prefs() {
        return FacebookSdk.getApplicationContext().getSharedPreferences("facebook_access_token", Context.MODE_PRIVATE);
    }
}
