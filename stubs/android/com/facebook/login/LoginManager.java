// Stand-in for the Facebook SDK's sign-in: signs in at once with a token made once for this install.
package com.facebook.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.UUID;

/**
 * Signs in at once with no login screen, unlike the Facebook SDK, which opens one and reports back
 * through the CallbackManager; here the callback manager is ignored and the token is one random
 * UUID kept and reused for this install.
 */
public final class LoginManager {

    private static LoginManager instance;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null)
            instance = new LoginManager();
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /** Makes this install's token current and answers the callback on the main looper. */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        SharedPreferences prefs = fragment.getActivity().getSharedPreferences("facebook_login", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).apply();
        }
        final AccessToken accessToken = new AccessToken(token);
        final FacebookCallback<LoginResult> answer = callback;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken.setCurrentAccessToken(accessToken);
                answer.onSuccess(new LoginResult(accessToken));
            }
        });
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
