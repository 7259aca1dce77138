/*
 * Drives the register form's country and language pickers under Robolectric. Each picker test
 * builds LoginActivity through registerForm, clicks a form field, takes the Intent the form
 * started, and builds the picker activity from that Intent by hand. The picker's result (a code
 * and flag, or lists of codes and names) is read from its shadow and handed back to the form with
 * receiveResult, so the form's displayed text can be checked. Rows are found by display name, and
 * languages are ticked by clicking the CheckBox view the adapter builds. The last test seeds the
 * user's public scope before building a picker directly.
 */
package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.baasbox.android.BaasUser;
import com.baasbox.android.json.JsonArray;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import velrotra.bigdream.com.velrotra.CountrySelector.CountrycodeActivity;
import velrotra.bigdream.com.velrotra.LanguageSelector.LanguagecodeActivity;
import velrotra.bigdream.com.velrotra.LoginAndRegister.LoginActivity;

/** The country and language pickers, opened from the register form. */
@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    /**
     * Returns a LoginActivity already switched to its register form, entering a unique email
     * first.
     */
    private static LoginActivity registerForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_email)).setText(AppTest.uniqueEmail("picker"));
        login.findViewById(R.id.login_register).performClick();
        // Idling the main looper runs whatever work the register click posted, so the caller sees
        // the form in its settled state.
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /**
     * Linear search by display name; a missing name throws an AssertionError carrying that name,
     * so the test fails on the absent entry instead of going on with an index of -1.
     */
    private static int position(ListAdapter adapter, String name) {
        for (int i = 0; i < adapter.getCount(); i++)
            if (name.equals(nameOf(adapter.getItem(i))))
                return i;
        throw new AssertionError(name);
    }

    /**
     * Any item that is not a Country is cast to Language, so an item of a third type would throw
     * ClassCastException here.
     */
    private static String nameOf(Object item) {
        return item instanceof CountrycodeActivity.Country ? ((CountrycodeActivity.Country) item).getName()
                : ((LanguagecodeActivity.Language) item).getName();
    }

    /**
     * Builds the row's view with getView and clicks it, which relies on the language adapter
     * returning a CheckBox as the whole row view.
     */
    private static void tick(ListView list, String name) {
        int p = position(list.getAdapter(), name);
        ((CheckBox) list.getAdapter().getView(p, null, list)).performClick();
    }

    @Test
    public void pickCountry() {
        LoginActivity login = registerForm();
        login.findViewById(R.id.register_country).performClick();
        Intent open = shadowOf(login).getNextStartedActivity();
        CountrycodeActivity picker = Robolectric.buildActivity(CountrycodeActivity.class, open).setup().get();

        ListView list = (ListView) picker.findViewById(R.id.correct_list);
        ListAdapter adapter = list.getAdapter();
        // Compares each adjacent pair case-insensitively; starting at 1 means an empty or one-row
        // list passes trivially.
        for (int i = 1; i < adapter.getCount(); i++)
            assertTrue(nameOf(adapter.getItem(i - 1)).compareToIgnoreCase(nameOf(adapter.getItem(i))) <= 0);
        int p = position(adapter, "Argentina");
        // Passing p as both position and id simulates a tap on the row; the picker must finish
        // immediately with that country.
        list.performItemClick(adapter.getView(p, null, list), p, p);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals("ar", result.getStringExtra(CountrycodeActivity.RESULT_COUNTRYCODE));
        assertEquals(R.drawable.ar, result.getIntExtra(CountrycodeActivity.RESULT_COUNTRYFLAG, 0));
        // Delivers the picker's result to the form as Android would; the form must show the name
        // "Argentina", not the code "ar".
        shadowOf(login).receiveResult(open, Activity.RESULT_OK, result);
        assertEquals("Argentina", ((TextView) login.findViewById(R.id.register_country)).getText().toString());

        // Back cancels: the form keeps its choice.
        login.findViewById(R.id.register_country).performClick();
        open = shadowOf(login).getNextStartedActivity();
        picker = Robolectric.buildActivity(CountrycodeActivity.class, open).setup().get();
        picker.onBackPressed();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        // Even with a canceled result delivered, the text from the earlier pick must remain.
        shadowOf(login).receiveResult(open, Activity.RESULT_CANCELED, shadowOf(picker).getResultIntent());
        assertEquals("Argentina", ((TextView) login.findViewById(R.id.register_country)).getText().toString());
    }

    @Test
    public void pickLanguages() {
        LoginActivity login = registerForm();
        login.findViewById(R.id.myspinner).performClick();
        Intent open = shadowOf(login).getNextStartedActivity();
        LanguagecodeActivity picker = Robolectric.buildActivity(LanguagecodeActivity.class, open).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.correct_list);

        // Four languages are ticked in unsorted order, one more than exit accepts.
        for (String name : new String[]{"French", "Bengali", "Arabic", "Catalan"})
            tick(list, name);
        // exit(null) is the picker's confirm action; with four ticked it must not finish, and the
        // toast text ends with the limit " 3".
        picker.exit(null);
        assertFalse("more than maxi (3) stays open", picker.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(" 3"));

        // Clicking Catalan's checkbox a second time unticks it, leaving three, so exit now
        // finishes.
        tick(list, "Catalan");
        picker.exit(null);
        assertTrue(picker.isFinishing());
        // The expected codes 1 and 2 also assert that Arabic and Bengali are the first two entries
        // of R.array.languages; French's code is computed through codeOf.
        Intent result = shadowOf(picker).getResultIntent();
        // Codes are the 1-based positions in R.array.languages, in the list's (sorted) order.
        assertEquals(Arrays.asList(1, 2, codeOf(picker, "French")),
                result.getIntegerArrayListExtra(LanguagecodeActivity.RESULT_LANGUAGECODE));
        // Names come back in list order, Arabic, Bengali, French, not in the tick order French,
        // Bengali, Arabic.
        assertEquals(Arrays.asList("Arabic", "Bengali", "French"),
                result.getStringArrayListExtra(LanguagecodeActivity.RESULT_LANGUAGENAME));
        shadowOf(login).receiveResult(open, Activity.RESULT_OK, result);
        // The form joins the returned names with ", " in the order received.
        assertEquals("Arabic, Bengali, French", ((TextView) login.findViewById(R.id.myspinner)).getText().toString());
    }

    /**
     * indexOf gives a 0-based index, and adding 1 gives the code; for example, the first entry has
     * code 1, and a name absent from the array gives -1 + 1 = 0.
     */
    private static int codeOf(Activity a, String name) {
        return new ArrayList<>(Arrays.asList(a.getResources().getStringArray(R.array.languages))).indexOf(name) + 1;
    }

    @Test
    public void profileLanguagesStartTicked() {
        BaasUser user = AppTest.register(AppTest.uniqueEmail("langs"), "Lena", true);
        // Codes 2 and 4 are stored in the public scope before the picker is built, so
        // TYPE_LEARNING must read them while it is created.
        user.getScope(BaasUser.Scope.PUBLIC).put("languages_learning", JsonArray.of(2, 4));
        Intent open = new Intent().putExtra(LanguagecodeActivity.BUNDLE_TYPE, LanguagecodeActivity.TYPE_LEARNING);
        LanguagecodeActivity picker = Robolectric.buildActivity(LanguagecodeActivity.class, open).setup().get();
        ListView list = (ListView) picker.findViewById(R.id.correct_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            LanguagecodeActivity.Language l = (LanguagecodeActivity.Language) list.getAdapter().getItem(i);
            // Each row's selected flag must be true exactly for codes 2 and 4, and the row's
            // CheckBox must mirror that flag; the language name is the failure message.
            assertEquals(l.getName(), l.getCode() == 2 || l.getCode() == 4, l.isSelected());
            assertEquals(l.isSelected(), ((CheckBox) list.getAdapter().getView(i, null, list)).isChecked());
        }
        // The search list starts empty.
        open.putExtra(LanguagecodeActivity.BUNDLE_TYPE, LanguagecodeActivity.TYPE_SEARCH);
        // The same Intent is reused with BUNDLE_TYPE overwritten to TYPE_SEARCH; despite the
        // stored codes nothing starts ticked, so exit returns an empty code list.
        picker = Robolectric.buildActivity(LanguagecodeActivity.class, open).setup().get();
        picker.exit(null);
        assertTrue(shadowOf(picker).getResultIntent().getIntegerArrayListExtra(LanguagecodeActivity.RESULT_LANGUAGECODE).isEmpty());
    }
}
