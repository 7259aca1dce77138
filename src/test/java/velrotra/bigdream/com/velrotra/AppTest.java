package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.EditText;

import com.baasbox.android.BaasUser;

import java.time.Duration;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import velrotra.bigdream.com.velrotra.LoginAndRegister.LoginActivity;

/** Shared steps of the tests: waiting for the stub server's answers and making users through the app. */
public final class AppTest {

    private AppTest() {
    }

    /** Runs the paused main looper until the condition holds; fails after thirty seconds. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The user allows what the activity asked for last; the answer goes back as Android sends it. */
    public static void allowAsked(Activity a) {
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertNotNull("a permission is asked for", asked);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** A user name no other test or run has taken on the shared stub server. */
    public static String uniqueEmail(String prefix) {
        return prefix + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
    }

    /**
     * Signs a new user up through the app's register form (LoginActivity, then RegisterFragment)
     * and returns it as the current user. The password is "secret1".
     */
    public static BaasUser register(String email, String nick, boolean female) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        login.findViewById(R.id.login_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) login.findViewById(R.id.password)).setText("secret1");
        ((EditText) login.findViewById(R.id.profile_nick)).setText(nick);
        ((EditText) login.findViewById(R.id.description)).setText("Hello from " + nick);
        ((EditText) login.findViewById(R.id.register_dob_day)).setText("7");
        ((EditText) login.findViewById(R.id.register_dob_month)).setText("4");
        ((EditText) login.findViewById(R.id.register_dob_year)).setText("1990");
        login.findViewById(female ? R.id.register_radio_female : R.id.register_radio_male).performClick();
        login.findViewById(R.id.sign_up_button).performClick();
        idleUntil(login::isFinishing);
        Intent main = shadowOf(login).getNextStartedActivity();
        while (main != null && !MainActivity.class.getName().equals(main.getComponent().getClassName())) {
            main = shadowOf(login).getNextStartedActivity();
        }
        assertNotNull("the form opens the main screen", main);
        BaasUser user = BaasUser.current();
        assertNotNull(user);
        return user;
    }

    /** The user as the server keeps it now. */
    public static BaasUser fetch(String name) {
        BaasUser[] got = {null};
        BaasUser.fetch(name, r -> got[0] = r.value());
        idleUntil(() -> got[0] != null);
        return got[0];
    }
}
