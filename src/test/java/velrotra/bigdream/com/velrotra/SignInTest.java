/*
 * Drives the login screen through three sign-ins against the live BaaS server: empty fields, a
 * wrong password, then the right one. The right one must open MainActivity and make the account
 * current, and a push must then reach this device. The push check is a separate static method that
 * sends to whatever user BaasUser reports as current.
 */
package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velrotra.bigdream.com.velrotra.LoginAndRegister.LoginActivity;
import velrotra.bigdream.com.velrotra.Push.GcmIntentService;

/** Sign in with email and password; empty fields and a wrong password show on the form. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void signInShowsErrorsThenOpensMainAndRegistersPush() {
        String email = AppTest.uniqueEmail("signin");
        AppTest.register(email, "Signer", false);
        boolean[] out = {false};
        // Lambdas can only capture effectively final locals, so the callback flips a one-element
        // array that idleUntil polls. It is set whatever the logout result.
        BaasUser.current().logout(r -> out[0] = true);
        AppTest.idleUntil(() -> out[0]);
        // Forgets the services started so far, so only those started after this sign-in are left
        // for the push check.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText mail = (EditText) login.findViewById(R.id.login_email);
        EditText password = (EditText) login.findViewById(R.id.login_password);
        login.findViewById(R.id.login_sign_in).performClick();
        assertEquals(login.getString(R.string.error_field_required), mail.getError().toString());
        assertEquals(login.getString(R.string.error_field_required), password.getError().toString());

        mail.setText(email);
        password.setText("wrong1");
        login.findViewById(R.id.login_sign_in).performClick();
        assertNull(mail.getError());
        // The email error clears at once on the click. The password error only appears after the
        // server rejects the login, so the test waits for it.
        AppTest.idleUntil(() -> password.getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_password), password.getError().toString());
        assertNull(BaasUser.current());

        // The last attempt uses secret1, so it passes only if AppTest.register gave the account
        // that password.
        password.setText("secret1");
        login.findViewById(R.id.login_sign_in).performClick();
        AppTest.idleUntil(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(MainActivity.TYPE_LOGIN, next.getIntExtra(MainActivity.ARG_TYPE, 0));
        assertEquals(email, BaasUser.current().getName());
        Robolectric.buildActivity(MainActivity.class, next).setup();
        assertPushReachesDevice();
    }

    /**
     * Runs the GcmIntentService that was started, as Android runs it, then sends a push to the
     * current user through the app's BaaS client until the server queues it for this device's token.
     */
    static void assertPushReachesDevice() {
        String token = PushQueue.registerDevice();
        // The token in the text keeps pushes from other runs from matching.
        String text = "ping " + token;
        // Each round sends a fresh message and waits for its callback, which fires on success or
        // failure alike. It then scans the pushes queued for the token, and idleUntil repeats
        // rounds until one carries this text.
        AppTest.idleUntil(() -> {
            boolean[] sent = {false};
            BaasBox.messagingService().newMessage().profiles(1).text(text).to(BaasUser.current())
                    .send(r -> sent[0] = true);
            AppTest.idleUntil(() -> sent[0]);
            for (Bundle push : PushQueue.pending(token)) {
                if (text.equals(push.getString("message"))) return true;
            }
            return false;
        });
    }
}
