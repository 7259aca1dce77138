package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.baasbox.android.BaasUser;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import velrotra.bigdream.com.velrotra.Push.GcmIntentService;
import velrotra.bigdream.com.velrotra.Push.MyGcmListenerService;
import velrotra.bigdream.com.velrotra.StorageHelper.StorageHelper;

/** The push network's part in tests: the bundles the stub server queued for a device token. */
final class PushQueue {

    private PushQueue() {
    }

    /** Takes (and empties) the server's queue for the token, as bundles MyGcmListenerService reads. */
    static List<Bundle> pending(String token) {
        try {
            URLConnection c = new URL("https://127.0.0.1:8443/push/pending/" + token).openConnection();
            c.setRequestProperty("X-BAASBOX-APPCODE", "1234567890");
            JsonObject body;
            try (InputStreamReader in = new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8)) {
                body = JsonParser.parseReader(in).getAsJsonObject();
            }
            List<Bundle> bundles = new ArrayList<>();
            for (JsonElement e : body.getAsJsonArray("messages")) {
                Bundle b = new Bundle();
                b.putString("message", e.getAsJsonObject().get("message").getAsString());
                b.putString("custom", e.getAsJsonObject().get("custom").getAsString());
                bundles.add(b);
            }
            return bundles;
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the GcmIntentService the app started, as Android would; returns the token now bound to the user. */
    static String registerDevice() {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = shadowOf(app).getNextStartedService();
        while (start != null && !GcmIntentService.class.getName().equals(start.getComponent().getClassName())) {
            start = shadowOf(app).getNextStartedService();
        }
        assertNotNull("the app starts GcmIntentService", start);
        Robolectric.buildService(GcmIntentService.class, start).create().startCommand(0, 1);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        AppTest.idleUntil(() -> prefs.getString("GcmToken", null) != null);
        long enabled = System.currentTimeMillis() + 500;
        AppTest.idleUntil(() -> System.currentTimeMillis() > enabled);
        return prefs.getString("GcmToken", null);
    }

    /** Moves to another phone: its own app data (stored threads, push install id) until someone signs in there. */
    static void newPhone() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit();
        app.getSharedPreferences("gms_instance_id", Context.MODE_PRIVATE).edit().clear().commit();
        StorageHelper.sStorageHelper = null;
    }

    /** Signs an existing user (password "secret1") in on this phone. */
    static void signIn(String name) {
        BaasUser.withUserName(name).setPassword("secret1").login(r -> { });
        AppTest.idleUntil(() -> BaasUser.current() != null && name.equals(BaasUser.current().getName()));
    }

    /** The push network's delivery: starts the app's MyGcmListenerService with the bundle. */
    static void deliver(Bundle push) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MyGcmListenerService.class).putExtras(push)
                .putExtra("from", "sender");
        Robolectric.buildService(MyGcmListenerService.class, i).create().startCommand(0, 1);
    }
}
