/*
 * Drives the register form of LoginActivity under Robolectric, checking either the screen that
 * follows a sign-up or the error it leaves on a field. Each test opens the form through openForm
 * and fills it with fill, then clicks sign up. The country and language pickers are built as real
 * activities from the intent the form started, and their result intent is handed back with
 * receiveResult, so the assertions compare the form with whatever the picker returned. A
 * successful sign-up is checked again by fetching the user and reading its public fields.
 */
package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baasbox.android.BaasUser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import velrotra.bigdream.com.velrotra.CountrySelector.CountrycodeActivity;
import velrotra.bigdream.com.velrotra.LanguageSelector.LanguagecodeActivity;
import velrotra.bigdream.com.velrotra.LoginAndRegister.LoginActivity;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByAnonymousUsers;

/** Register with email, and the register form's rules. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    @Test
    public void registerWithPickersAndPictureOpensMain() throws Exception {
        // takenNameFailsOnTheForm shows why the address must be fresh: signing up with an address
        // that already exists fails on the form.
        String email = AppTest.uniqueEmail("register");
        LoginActivity login = openForm(email);
        // openForm typed this address on the login screen, and the register form must carry it
        // over.
        assertEquals(email, text(login, R.id.email));

        login.findViewById(R.id.register_country).performClick();
        // The recorded intent is used twice: to build the picker activity, and later to match its
        // result back to this request.
        IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        Activity picker = Robolectric.buildActivity(CountrycodeActivity.class, asked.intent).setup().get();
        ListView countries = (ListView) picker.findViewById(R.id.correct_list);
        // Clicking row 0 makes the picker set its result, and the test reads whatever country came
        // back rather than a fixed one.
        countries.performItemClick(null, 0, 0);
        Intent country = shadowOf(picker).getResultIntent();
        shadowOf(login).receiveResult(asked.intent, shadowOf(picker).getResultCode(), country);
        // The country row shows the returned "countryname" extra.
        assertEquals(country.getStringExtra("countryname"), text(login, R.id.register_country));

        login.findViewById(R.id.myspinner).performClick();
        asked = shadowOf(login).getNextStartedActivityForResult();
        picker = Robolectric.buildActivity(LanguagecodeActivity.class, asked.intent).setup().get();
        ListView languages = (ListView) picker.findViewById(R.id.correct_list);
        // Row 1's check box marks a language, then the third child of the list's parent is clicked
        // to confirm, after which the picker holds its result.
        languages.getChildAt(1).findViewById(R.id.item_language_check).performClick();
        ((ViewGroup) languages.getParent()).getChildAt(2).performClick();
        Intent spoken = shadowOf(picker).getResultIntent();
        shadowOf(login).receiveResult(asked.intent, shadowOf(picker).getResultCode(), spoken);
        // Only the first name of the returned "languagename" list is expected on the row.
        assertEquals(spoken.getStringArrayListExtra("languagename").get(0), text(login, R.id.myspinner));

        File photo = new File(login.getCacheDir(), "me.jpg");
        // The picked Uri must point at a real readable file, so a stub server photo is copied into
        // the app cache first.
        Files.copy(Paths.get("stubs/server/data/photos/1001.jpg"), photo.toPath());
        login.findViewById(R.id.register_picture).performClick();
        // AppTest.allowAsked runs between the click and reading the started activity, and the
        // ACTION_PICK intent is only expected after it.
        AppTest.allowAsked(login);
        asked = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, asked.intent.getAction());
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // Arguments go in fill's order: password, nick, description, then day, month and year of
        // birth.
        fill(login, "secret1", "Reggie", "Hi there", "07", "04", "1990");
        login.findViewById(R.id.register_radio_female).performClick();
        login.findViewById(R.id.sign_up_button).performClick();
        // Sign-up answers asynchronously, so the test idles until the activity finishes before
        // looking for the started MainActivity.
        AppTest.idleUntil(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // The stored user is read back so every value the form sent is checked: nick, the picker's
        // country code, the language code list, sex and a stored profile image.
        VisibleByAnonymousUsers pub = Utils.anonymousUsers(AppTest.fetch(email));
        assertEquals("Reggie", pub.getNick());
        assertEquals(country.getStringExtra("countrycode"), pub.getNationality_isocode());
        assertEquals(spoken.getIntegerArrayListExtra("languagecode"), pub.getLanguages_spoken());
        assertTrue(pub.isFemale());
        assertNotNull(pub.getProfileimage());
        SignInTest.assertPushReachesDevice();
    }

    @Test
    public void pictureThatFailsStillOpensMain() {
        LoginActivity login = openForm(AppTest.uniqueEmail("nopic"));
        login.findViewById(R.id.register_picture).performClick();
        AppTest.allowAsked(login);
        IntentForResult asked = shadowOf(login).getNextStartedActivityForResult();
        // The chosen picture is gone by the time it is uploaded.
        File gone = new File(login.getCacheDir(), "gone.jpg");
        // No file is ever created under this name, so the form accepts the Uri but the picture
        // cannot be read when sign-up uploads it.
        shadowOf(login).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(gone)));
        fill(login, "secret3", "Nopic", "Hi", "07", "04", "1990");
        login.findViewById(R.id.register_radio_male).performClick();
        login.findViewById(R.id.sign_up_button).performClick();
        AppTest.idleUntil(login::isFinishing);
        // A failed picture only shows the error_photo toast: sign-up still completes and
        // MainActivity opens.
        assertEquals(login.getString(R.string.error_photo), ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void takenNameFailsOnTheForm() {
        String email = AppTest.uniqueEmail("taken");
        // The address is registered first outside the form, so the form's sign-up with the same
        // address must be refused.
        AppTest.register(email, "First", false);
        LoginActivity login = openForm(email);
        fill(login, "secret2", "Second", "Me too", "01", "02", "1991");
        login.findViewById(R.id.register_radio_male).performClick();
        login.findViewById(R.id.sign_up_button).performClick();
        EditText password = (EditText) login.findViewById(R.id.password);
        // The refusal arrives asynchronously and is reported as error_incorrect_password on the
        // password field, with the activity left open.
        AppTest.idleUntil(() -> password.getError() != null);
        assertEquals(login.getString(R.string.error_incorrect_password), password.getError().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void checksShowTheFirstBadFieldAndSendNothing() {
        // Only the email is set, and "ab" fails the email rule, so the error and the focus land on
        // the email field.
        LoginActivity login = openForm("ab");
        login.findViewById(R.id.sign_up_button).performClick();
        assertError(login, R.id.email, R.string.error_invalid_email);

        fill(login, "abcd", "Nick", "Desc", "07", "04", "1990");
        ((EditText) login.findViewById(R.id.email)).setText("a@b");
        login.findViewById(R.id.register_radio_male).performClick();
        login.findViewById(R.id.sign_up_button).performClick();
        assertError(login, R.id.password, R.string.error_invalid_password);

        // With password valid, an empty nick is the first bad field.
        fill(login, "abcde", "", "Desc", "07", "04", "1990");
        login.findViewById(R.id.sign_up_button).performClick();
        assertError(login, R.id.profile_nick, R.string.error_invalid_nick);

        fill(login, "abcde", "Nick", "", "07", "04", "1990");
        login.findViewById(R.id.sign_up_button).performClick();
        assertError(login, R.id.description, R.string.error_invalid_description);

        // Empty date fields are reported on the year field, not the day field.
        fill(login, "abcde", "Nick", "Desc", "", "", "");
        login.findViewById(R.id.sign_up_button).performClick();
        assertError(login, R.id.register_dob_year, R.string.error_invalid_date);

        // 80 since ten days ago: older than 79 (the typed month counts from 1).
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -80);
        born.add(Calendar.DAY_OF_MONTH, -10);
        fill(login, "abcde", "Nick", "Desc", String.valueOf(born.get(Calendar.DAY_OF_MONTH)),
                String.valueOf(born.get(Calendar.MONTH) + 1), String.valueOf(born.get(Calendar.YEAR)));
        login.findViewById(R.id.sign_up_button).performClick();
        assertError(login, R.id.register_dob_year, R.string.error_invalid_date);

        // A second form with every field valid but no sex radio clicked reports through a
        // select_sex toast instead of a field error.
        LoginActivity noSex = openForm("c@d");
        fill(noSex, "abcde", "Nick", "Desc", "07", "04", "1990");
        noSex.findViewById(R.id.sign_up_button).performClick();
        assertEquals(noSex.getString(R.string.select_sex), ShadowToast.getTextOfLatestToast());

        // Draining the main looper lets any sign-up call that had been started run. No current
        // user and no finishing activity show that no bad form sent anything.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(BaasUser.current());
        assertFalse(login.isFinishing() || noSex.isFinishing());
    }

    @Test
    public void dateFieldsClearWrongValuesAndMoveOn() {
        LoginActivity login = openForm("");
        EditText day = (EditText) login.findViewById(R.id.register_dob_day);
        EditText month = (EditText) login.findViewById(R.id.register_dob_month);
        EditText year = (EditText) login.findViewById(R.id.register_dob_year);
        // 35 is out of range for a day and is cleared at once, while a valid two-digit day moves
        // the focus on to the month.
        day.setText("35");
        assertEquals("", day.getText().toString());
        day.setText("07");
        assertTrue(month.hasFocus());
        // 13 is no month, so it is cleared. A valid month moves the focus to the year.
        month.setText("13");
        assertEquals("", month.getText().toString());
        month.setText("09");
        assertTrue(year.hasFocus());
        // A birth year equal to the current year is cleared. 1990 is kept, and the focus then
        // leaves the year field.
        year.setText(String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        assertEquals("", year.getText().toString());
        year.setText("1990");
        assertEquals("1990", year.getText().toString());
        assertFalse(year.hasFocus());
    }

    /** The login screen with the register form opened from it for that email. */
    private static LoginActivity openForm(String email) {
        // setup runs the activity through create, start and resume, so its views exist before the
        // email is typed.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        // The register click's work is posted, so the main looper is idled before the form's
        // fields are used.
        login.findViewById(R.id.login_register).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /**
     * Setting text can fire the date fields' watchers, which clear bad values and move the focus.
     * Errors are reset after each field, so the next assertError sees only the result of the next
     * click.
     */
    private static void fill(Activity a, String password, String nick, String desc, String d, String m, String y) {
        int[] ids = {R.id.password, R.id.profile_nick, R.id.description, R.id.register_dob_day,
                R.id.register_dob_month, R.id.register_dob_year};
        String[] values = {password, nick, desc, d, m, y};
        for (int i = 0; i < ids.length; i++) {
            EditText field = (EditText) a.findViewById(ids[i]);
            field.setText(values[i]);
            field.setError(null);
        }
    }

    private static void assertError(Activity a, int field, int message) {
        EditText view = (EditText) a.findViewById(field);
        // String.valueOf turns an absent error into "null", so the assertion fails with a readable
        // message instead of a NullPointerException. The bad field must also hold the focus.
        assertEquals(a.getString(message), String.valueOf(view.getError()));
        assertTrue(view.hasFocus());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
