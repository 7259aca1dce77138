/*
 * Drives the login screen's Facebook button under Robolectric and checks the two ways out of the
 * register form it opens for a new social user. The first test fills in the profile, signs up,
 * reads the user back by name from the server, then signs in again to see the form skipped for the
 * same user name. The second leaves through the complete-later button. Both tests build a fresh
 * LoginActivity through signInWithFacebook and read the container's current fragment through form.
 */
package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.baasbox.android.BaasUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import velrotra.bigdream.com.velrotra.LoginAndRegister.LoginActivity;
import velrotra.bigdream.com.velrotra.LoginAndRegister.RegisterFragment;

/** Sign in with Facebook, then complete the profile on the register form or skip it. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {

    @Test
    public void facebookSignInCompletesProfileThenGoesStraightToMain() throws Exception {
        LoginActivity login = signInWithFacebook();
        // The register form replaces the login form only after the social sign-in answers, so the
        // test waits for the fragment type instead of checking it at once.
        AppTest.idleUntil(() -> form(login) instanceof RegisterFragment);
        // A social sign-in has no email or password to type, so both fields must be GONE; a field
        // that is merely INVISIBLE fails these checks.
        assertEquals(View.GONE, login.findViewById(R.id.email).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.password).getVisibility());
        ((EditText) login.findViewById(R.id.profile_nick)).setText("Facey");
        ((EditText) login.findViewById(R.id.description)).setText("Via the social button");
        // This radio choice is what the isFemale check on the fetched user reads back later.
        login.findViewById(R.id.register_radio_female).performClick();
        login.findViewById(R.id.sign_up_button).performClick();
        // Sign-up must finish the login screen and start MainActivity; the name is read only
        // afterwards, once a current user exists.
        AppTest.idleUntil(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        String name = BaasUser.current().getName();

        // Nick and gender are checked on a fresh fetch rather than on the local object, so they
        // must have reached the stored record.
        BaasUser saved = AppTest.fetch(name);
        assertEquals("Facey", Utils.anonymousUsers(saved).getNick());
        assertTrue(Utils.anonymousUsers(saved).isFemale());
        SignInTest.assertPushReachesDevice();

        // Signing in again with the same account must skip the form. The activity finishes by
        // itself and hands MainActivity the login type, and the current user keeps the first run's
        // name, so no second user was made.
        LoginActivity again = signInWithFacebook();
        AppTest.idleUntil(again::isFinishing);
        Intent next = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.TYPE_LOGIN, next.getIntExtra(MainActivity.ARG_TYPE, 0));
        assertEquals(name, BaasUser.current().getName());
    }

    @Test
    public void laterSkipsTheProfileAndRegistersForPush() {
        LoginActivity login = signInWithFacebook();
        AppTest.idleUntil(() -> form(login) instanceof RegisterFragment);
        // In this flow the form's back button carries the complete-later text; checking the label
        // shows that the click below hits that button.
        Button later = (Button) login.findViewById(R.id.back_button);
        assertEquals(login.getString(R.string.complete_fb_later), later.getText().toString());
        later.performClick();
        // isFinishing is asserted with no wait, so the skip must finish the activity within the
        // click itself.
        assertTrue(login.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        SignInTest.assertPushReachesDevice();
    }

    private static LoginActivity signInWithFacebook() {
        // setup runs create, start and resume, so the button is laid out and clickable; each call
        // yields a new activity.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_facebook).performClick();
        return login;
    }

    private static Fragment form(LoginActivity login) {
        // Returns whatever fragment the container holds, or null before one is attached.
        return login.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
