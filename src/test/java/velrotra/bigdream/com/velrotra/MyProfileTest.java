/*
 * Tests the profile section by editing each row through its real editor and reading the result
 * back from the server. click scrolls to a row and taps it. pick rebuilds a picker started for a
 * result, answer returns its result, and dialog finds the DialogFragment tagged "dialog".
 * serverUntil refetches the user until a predicate holds or 30 seconds pass. openSection, pngUri,
 * anon and serverUntil are package-visible and are reused by MyPhotosTest.
 */
package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.baasbox.android.BaasBox;
import com.baasbox.android.BaasException;
import com.baasbox.android.BaasUser;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import cn.pedant.SweetAlert.SweetAlertDialog;
import velrotra.bigdream.com.velrotra.CountrySelector.CountrycodeActivity;
import velrotra.bigdream.com.velrotra.LanguageSelector.LanguagecodeActivity;
import velrotra.bigdream.com.velrotra.UserScopes.VisibleByAnonymousUsers;

/** My profile (drawer section 5), each row's edit saved on the server. */
@RunWith(RobolectricTestRunner.class)
public class MyProfileTest {

    @Test
    @Config(shadows = HomePlacesTest.Geo.class)
    public void everyRowEditReachesServer() throws Exception {
        String name = AppTest.register(AppTest.uniqueEmail("prof"), "Pia", true).getName();
        MainActivity main = openSection(R.id.nav_profile);
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.fragment_list_rv);
        assertEquals("Pia", ((TextView) main.findViewById(R.id.profile_name)).getText().toString());

        // Row indexes as these tests use them: 0 basic info, 1 description, 2 learning, 3
        // speaking, 4 location, 5 nationality, 6 date of birth, 7 sex, 8 password, 9 logout, 10
        // deactivate.
        click(rv, 5); // nationality: the country picker's answer
        CountrycodeActivity countries = pick(main, CountrycodeActivity.class);
        ListView list = (ListView) countries.findViewById(R.id.correct_list);
        // Clicks the first country in the picker's list; answer then hands the picker's result
        // back to the profile.
        list.performItemClick(null, 0, 0);
        answer(main, countries);
        click(rv, 7); // sex flips
        click(rv, 2); // learning: tick the first language
        answer(main, tickFirst(pick(main, LanguagecodeActivity.class)));
        click(rv, 3); // speaking
        answer(main, tickFirst(pick(main, LanguagecodeActivity.class)));
        click(rv, 6); // date of birth
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 4 is the fifth month.
        date.updateDate(2000, 4, 10);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the dialog's callback finish before the next row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        click(rv, 1); // description
        ((EditText) dialog(main).findViewById(R.id.fragment_dialog_et1)).setText("New words");
        dialog(main).findViewById(R.id.fragment_dialog_button).performClick();
        click(rv, 4); // location by typing: a geocoder suggestion
        AutoCompleteTextView city = (AutoCompleteTextView) dialog(main).findViewById(R.id.fragment_dialog_autocomplete);
        city.setText("Lyon");
        // The Geo shadow from HomePlacesTest answers geocoding, so typing Lyon yields exactly one
        // suggestion.
        AppTest.idleUntil(() -> city.getAdapter().getCount() == 1);
        // The listener is called directly with position 0, as a tap on the only suggestion would
        // do.
        city.getOnItemClickListener().onItemClick(null, city, 0, 0); // the suggestion tapped
        main.findViewById(R.id.profile_picture).performClick(); // picture, after allowing storage access
        // Tapping the picture first asks for storage access; allowAsked grants it, after which the
        // profile starts an ACTION_PICK chooser.
        AppTest.allowAsked(main);
        ShadowActivity.IntentForResult pickImage = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pickImage.intent.getAction());
        shadowOf(main).receiveResult(pickImage.intent, Activity.RESULT_OK, new Intent().setData(pngUri("me")));

        // Waits until both the picture and the city are stored; the other edits are then checked
        // on that same fetched user.
        BaasUser saved = serverUntil(name, u -> anon(u).getProfileimage() != null && "Lyon".equals(anon(u).getCity()));
        VisibleByAnonymousUsers vba = anon(saved);
        assertTrue(vba.getNationality() != null && !vba.getNationality_isocode().isEmpty());
        assertTrue(!vba.isFemale());
        assertEquals(1, vba.getLanguages_learning().size());
        assertEquals(vba.getLanguages_learning(), vba.getLanguages_spoken());
        // The age is checked within a range rather than as an exact value, because it depends on
        // when the test runs.
        assertTrue(vba.getAge() >= 24 && vba.getAge() <= 26);
        assertEquals("New words", vba.getDescription());
        assertEquals("France", vba.getCountry());
        // The latitude comes from the geocoder suggestion and is compared to within 1e-6.
        assertEquals(45.764, Utils.userData(saved).getLatitude(), 1e-6);
        assertEquals("New words", ((TextView) main.findViewById(R.id.profile_subnick)).getText().toString());

        // Scrolled to the end and back, the rows above logout keep their second line.
        for (int dy : new int[]{100, -100})
            for (int i = 0; i < 30; i++) {
                // Thirty 100-pixel scrolls down and then thirty up recycle the rows, so the check
                // below sees rebound holders.
                rv.scrollBy(0, dy);
                shadowOf(Looper.getMainLooper()).idle();
            }
        // Each of rows 0 to 8 that is still laid out must show its subtitle; the logout and
        // deactivate rows are not checked.
        for (int row = 0; row < 9 && rv.findViewHolderForAdapterPosition(row) != null; row++)
            assertEquals(View.VISIBLE, rv.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.listitem_subname).getVisibility());
        // Basic info has no editor, whatever its card showed before.
        assertFalse(rv.findViewHolderForAdapterPosition(0).itemView.performClick());

        // A new picture, and the user goes to the settings before it is stored.
        main.findViewById(R.id.profile_picture).performClick();
        // The second picture result arrives, then the drawer switches to settings at once; the
        // wait confirms that the upload still completes after leaving the section.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(pngUri("me2")));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        serverUntil(name, u -> !vba.getProfileimage().equals(anon(u).getProfileimage()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(shadows = HomePlacesTest.Geo.class)
    public void filteredSuggestionSavesItsCityAndFailedLogoutShows() throws Exception {
        String name = AppTest.register(AppTest.uniqueEmail("prof"), "Lea", true).getName();
        MainActivity main = openSection(R.id.nav_profile);
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.fragment_list_rv);
        click(rv, 4);
        AutoCompleteTextView city = (AutoCompleteTextView) dialog(main).findViewById(R.id.fragment_dialog_autocomplete);
        city.setText("L");
        AppTest.idleUntil(() -> city.getAdapter().getCount() == 3); // Lyon, Lille and Lisbon
        // An executor that drops every task keeps the lookup for the next text from ever running.
        // The list can then narrow only by filtering the three results it already holds.
        ShadowPausedAsyncTask.overrideExecutor(r -> { }); // the lookup of the next text is still on its way
        city.setText("Lil");
        AppTest.idleUntil(() -> city.getAdapter().getCount() == 1); // the list shows Lille alone
        // Selecting the single filtered row must save Lille, as the server check below requires.
        city.getOnItemClickListener().onItemClick(null, city, 0, 0);
        ShadowPausedAsyncTask.overrideExecutor(null);
        serverUntil(name, u -> "Lille".equals(anon(u).getCity()));

        // Logout without network: the wait ends and the error shows.
        BaasBox.builder(main).setApiDomain("127.0.0.1").setPort(1).setAppCode(main.getString(R.string.app_code)).setUseHttps(true).init();
        // BaasBox is re-initialised to port 1 on the loopback host, so the logout request cannot
        // connect. The test then waits for the loading fragment to go and checks the error
        // dialog's title.
        click(rv, 9);
        AppTest.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("loading") == null);
        assertEquals(main.getString(R.string.error), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
        assertFalse(main.isFinishing());
    }

    @Test
    public void ageAndPasswordChecksThenDeactivate() throws Exception {
        BaasUser me = AppTest.register(AppTest.uniqueEmail("prof"), "Ola", false);
        MainActivity main = openSection(R.id.nav_profile);
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.fragment_list_rv);
        // The date of birth stored at registration, compared again after the refused edit.
        long dob = anon(me).getDob();

        click(rv, 6); // 79 years or more: refused
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(1930, 0, 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A 1930 birth date is refused with error_invalid_date, and the server keeps the old date
        // of birth.
        assertEquals(main.getString(R.string.error_invalid_date), ShadowToast.getTextOfLatestToast());
        assertEquals(dob, anon(AppTest.fetch(me.getName())).getDob());

        click(rv, 8); // password: the two fields must match, then the new one signs in
        EditText et1 = (EditText) dialog(main).findViewById(R.id.fragment_dialog_et1);
        EditText et2 = (EditText) dialog(main).findViewById(R.id.fragment_dialog_et2);
        et1.setText("newpass1");
        et2.setText("newpass2");
        dialog(main).findViewById(R.id.fragment_dialog_button).performClick();
        // Mismatched fields put passwordDifferent on the second field and keep the dialog open;
        // matching fields close it.
        assertEquals(main.getString(R.string.passwordDifferent), et2.getError().toString());
        et2.setText("newpass1");
        dialog(main).findViewById(R.id.fragment_dialog_button).performClick();
        AppTest.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") == null);

        click(rv, 10); // deactivate: lastConnection 0, then logout back to the launcher
        ((SweetAlertDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.confirm_button).performClick();
        // Confirming deactivation logs out and finishes the activity, leaving no current user and
        // starting MainActivity again.
        AppTest.idleUntil(main::isFinishing);
        assertNull(BaasUser.current());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Logging in with the new password proves the password edit was saved, and the
        // lastConnection read after that login is still 0, as set by deactivation.
        BaasUser.withUserName(me.getName()).setPassword("newpass1").login(r -> { });
        AppTest.idleUntil(() -> BaasUser.current() != null);
        assertEquals(0L, Utils.registeredData(BaasUser.current()).getLastConnection());
    }

    private static void click(RecyclerView rv, int row) {
        // Scrolling first makes the row's holder exist; idling the looper lays the row out before
        // the click and runs the click's posted work after it.
        rv.scrollToPosition(row);
        shadowOf(Looper.getMainLooper()).idle();
        rv.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.app.Dialog dialog(MainActivity main) {
        // The row editors are DialogFragments added under the tag "dialog"; this returns the
        // Dialog they show.
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    /** Starts the picker the profile asked for, with the intent it was given. */
    private static <T extends Activity> T pick(MainActivity main, Class<T> type) {
        // peek leaves the started intent queued, so answer can take it later with
        // getNextStartedActivityForResult.
        Intent asked = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), asked.getComponent().getClassName());
        return Robolectric.buildActivity(type, asked).setup().get();
    }

    private static LanguagecodeActivity tickFirst(LanguagecodeActivity picker) {
        ListView list = (ListView) picker.findViewById(R.id.correct_list);
        // getView builds a fresh row for position 0 and clicks its checkbox. exit(null) is then
        // called on the picker before answer reads its result code and intent.
        list.getAdapter().getView(0, null, list).findViewById(R.id.item_language_check).performClick();
        picker.exit(null);
        return picker;
    }

    /** Hands the picker's result back to the profile, as the system does. */
    private static void answer(MainActivity main, Activity picker) {
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        // Forwards the picker's own result code and intent to the profile, paired with the intent
        // the profile had started.
        shadowOf(main).receiveResult(asked.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen, past the location question, on a drawer section. */
    static MainActivity openSection(int navId) {
        // Both location permissions are granted before MainActivity is built, and the wait for the
        // pager's adapter comes before the drawer selection.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.idleUntil(() -> ((ViewPager) main.findViewById(R.id.container)).getAdapter() != null);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(navId, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** A small real PNG in the app's cache, as a picked image. */
    static Uri pngUri(String name) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        // ImageIO writes a 40 by 30 RGB PNG on the JVM; reusing a name overwrites the same cache
        // file.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", f);
        return Uri.fromFile(f);
    }

    static VisibleByAnonymousUsers anon(BaasUser u) {
        try {
            // Wraps the checked BaasException in an AssertionError, so anon can be called inside
            // predicates and lambdas.
            return Utils.anonymousUsers(u);
        } catch (BaasException e) {
            throw new AssertionError(e);
        }
    }

    static BaasUser serverUntil(String name, Predicate<BaasUser> ok) {
        // Refetches without pause until ok holds; after 30 seconds the assertion fails, and its
        // message shows the user's public scope as last fetched.
        long end = System.currentTimeMillis() + 30000;
        BaasUser u = AppTest.fetch(name);
        while (!ok.test(u)) {
            assertTrue("server never got it: " + u.getScope(BaasUser.Scope.PUBLIC), System.currentTimeMillis() < end);
            u = AppTest.fetch(name);
        }
        return u;
    }
}
