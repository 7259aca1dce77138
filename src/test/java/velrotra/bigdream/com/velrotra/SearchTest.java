/*
 * Checks the people search fragment against the test server, both for its spinner presets and for
 * its custom filter. The person method signs users up and saves the scope fields the search
 * filters on, and openSearch opens the search section from the navigation drawer. preset, pick and
 * click drive the spinner, the filter pickers and the refresh button, and each is followed by idle
 * waits so the assertions read a finished answer. Results come straight from the fragment's
 * private userList, read by reflection. Towns and countries get random UUID names, so only a
 * test's own users share them. The last test checks Utils.getLanguages.
 */
package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.baasbox.android.BaasUser;
import com.baasbox.android.json.JsonArray;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import velrotra.bigdream.com.velrotra.Profile.UserProfileActivity;
import velrotra.bigdream.com.velrotra.Search.SearchFragment;
import velrotra.bigdream.com.velrotra.SingleMessage.SingleMessageActivity;
import velrotra.bigdream.com.velrotra.StorageHelper.BUser;

/** Search people, its presets and custom filter checked against the server; Utils.getLanguages. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp-normal")
public class SearchTest {

    /**
     * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86400000.
     */
    static final long DAY = 86400000L;

    /** Signs a user up through the app and gives the profile the fields the search reads. */
    static String person(String nick, boolean female, String country, String city, String nationality,
                         int spoken, int learning, long lastAlarm) {
        // The user from AppTest.register gets its public scope filled with the fields the presets
        // and filters compare, with one spoken and one learning language code each.
        BaasUser u = AppTest.register(AppTest.uniqueEmail(nick.toLowerCase()), nick, female);
        u.getScope(BaasUser.Scope.PUBLIC).put("country", country).put("city", city).put("nationality", nationality)
                .put("languages_spoken", JsonArray.of(spoken)).put("languages_learning", JsonArray.of(learning));
        // lastConnection is set to now, and lastAlarm is given per test; the random preset selects
        // on how recent lastAlarm is.
        u.getScope(BaasUser.Scope.REGISTERED).put("lastConnection", System.currentTimeMillis()).put("lastAlarm", lastAlarm);
        AtomicBoolean done = new AtomicBoolean();
        // done only turns true on a successful save, so a failed save keeps idleUntil waiting
        // instead of letting the test read stale data.
        u.save(r -> done.set(r.isSuccess()));
        AppTest.idleUntil(done::get);
        // The user name is what found returns, so the tests compare lists of these names.
        return u.getName();
    }

    static SearchFragment openSearch(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_search, 0);
        // The fragment must be attached and have its view before the recycler and spinner inside
        // it are reached.
        AppTest.idleUntil(() -> HomePlacesTest.fragment(main, SearchFragment.class) != null
                && HomePlacesTest.fragment(main, SearchFragment.class).getView() != null);
        SearchFragment search = HomePlacesTest.fragment(main, SearchFragment.class);
        // Robolectric's Spinner reports a selection at once, not posted as a phone does: a row rebound
        // into a new holder by the change animation would then search from inside the layout pass.
        ((RecyclerView) search.getView().findViewById(R.id.recyclerView)).setItemAnimator(null);
        // Opening the section searches the last-connected preset first. Waiting for that answer
        // keeps it from mixing into the test's next search.
        waitSearch(search, SearchFragment.P_LAST_CONNECTED);
        return search;
    }

    /** Waits for the preset chosen on the spinner to be searched and answered. */
    static void waitSearch(SearchFragment search, int preset) {
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) search.getView().findViewById(R.id.swipe_refresh_layout);
        // The spinner's choice shows in the private "clicked" field, and the refresher going quiet
        // marks the answer. Both checks together keep the wait from passing on the previous
        // search's idle refresher.
        AppTest.idleUntil(() -> preset == (int) field(search, "clicked") && !swipe.isRefreshing());
    }

    static Object field(SearchFragment search, String name) {
        try {
            // getDeclaredField only sees fields declared on SearchFragment itself. A renamed field
            // surfaces as an AssertionError that fails the test.
            Field f = SearchFragment.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(search);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The names of the users the fragment lists. */
    @SuppressWarnings("unchecked")
    static List<String> found(SearchFragment search) {
        List<String> names = new ArrayList<>();
        // Names keep the fragment's list order, which the new-users preset relies on.
        for (BaasUser u : (List<BaasUser>) field(search, "userList")) names.add(u.getName());
        return names;
    }

    static void preset(SearchFragment search, int position) {
        ((Spinner) search.getView().findViewById(R.id.item_filter_spinner)).setSelection(position);
        waitSearch(search, position);
    }

    static void assertFound(List<String> found, List<String> in, List<String> out) {
        // containsAll ignores extra users, since users from other tests can also match a preset.
        // Each name in out must be absent.
        assertTrue(found + " has " + in, found.containsAll(in));
        for (String o : out) assertFalse(found + " lacks " + o, found.contains(o));
    }

    /** Clicks a filter row that opens a picker, and returns the picker's answer. */
    static void pick(MainActivity main, View search, int id, Intent answer) {
        search.findViewById(id).performClick();
        // The picker is never run: the started intent is answered directly with RESULT_OK and the
        // given extras.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, answer);
    }

    static void click(View search, int id) {
        search.findViewById(id).performClick();
        // Only the refresher is waited on here, so it fits clicks that start or change a search,
        // not spinner presets.
        AppTest.idleUntil(() -> !((SwipeRefreshLayout) search.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    @Test
    public void customFilterNoUserFoundAndCards() throws Exception {
        String town = "Town-" + UUID.randomUUID(), land = "Land-" + UUID.randomUUID();
        long now = System.currentTimeMillis();
        String ana = person("Ana", true, land, town, "Chile", 5, 7, now);
        String bob = person("Bob", false, land, town, "Peru", 9, 5, now);
        String eve = person("Eve", true, land, "Elsewhere", "Chile", 5, 7, now);
        // Sam matches town and land like Ana and Bob, yet the expected results leave him out.
        String me = person("Sam", false, land, town, "Peru", 9, 9, now);
        MainActivity main = HomePlacesTest.openMain(null);
        SearchFragment search = openSearch(main);
        View v = search.getView();

        // The custom preset shows the filter; city typed, country picked, then search.
        preset(search, SearchFragment.P_CUSTOM);
        AppTest.idleUntil(() -> v.findViewById(R.id.filter_ll_all).getVisibility() == View.VISIBLE);
        ((TextView) v.findViewById(R.id.filter_city_text)).setText(town);
        pick(main, v, R.id.filter_country_ll, new Intent().putExtra("countryname", land));
        click(v, R.id.filter_button_refresh);
        // Ana and Bob share the typed town and picked land, while Eve lives elsewhere; exactly
        // these two are listed.
        assertFound(found(search), Arrays.asList(ana, bob), Arrays.asList(eve, me));
        assertEquals(2, found(search).size());

        // Women off: men only.
        click(v, R.id.filter_radio_female);
        click(v, R.id.filter_button_refresh);
        assertEquals(Arrays.asList(bob), found(search));

        // Men who speak language 5: nobody.
        pick(main, v, R.id.filter_tv_speaking, new Intent().putIntegerArrayListExtra("languagecode", new ArrayList<>(Arrays.asList(5))));
        click(v, R.id.filter_button_refresh);
        assertTrue(found(search).isEmpty());
        assertEquals(main.getString(R.string.no_user_found), ShadowToast.getTextOfLatestToast());

        // Women back on: Ana. Her card opens her profile; its button opens a message to her.
        click(v, R.id.filter_radio_female);
        click(v, R.id.filter_button_refresh);
        assertEquals(Arrays.asList(ana), found(search));
        RecyclerView rv = (RecyclerView) v.findViewById(R.id.recyclerView);
        // Ana is the only listed user, yet her card sits at adapter position 1, so position 0
        // holds a row that is not a user.
        AppTest.idleUntil(() -> rv.findViewHolderForAdapterPosition(1) != null);
        View card = rv.findViewHolderForAdapterPosition(1).itemView;
        // The name row shows the nick followed by ", ".
        assertEquals("Ana, ", ((TextView) card.findViewById(R.id.state_name)).getText().toString());
        card.findViewById(R.id.container_recycler).performClick();
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(UserProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile gets the user as a BaasUser extra named "user", while the message screen
        // gets a BUser whose id equals the user name.
        assertEquals(ana, ((BaasUser) profile.getParcelableExtra("user")).getName());
        card.findViewById(R.id.user_message).performClick();
        Intent message = shadowOf(main).getNextStartedActivity();
        assertEquals(SingleMessageActivity.class.getName(), message.getComponent().getClassName());
        assertEquals(ana, ((BUser) message.getParcelableExtra("user")).getId());
    }

    @Test
    public void presetsNationalityAndLearningAgainstServer() throws Exception {
        String town = "Town-" + UUID.randomUUID(), land = "Land-" + UUID.randomUUID();
        long now = System.currentTimeMillis();
        String ana = person("Ana", true, land, town, "Chile", 5, 7, now);
        // Bob's alarm came three days ago and Eve's at time 0, both outside the random preset's 28
        // hours.
        String bob = person("Bob", false, land, town, "Peru", 9, 5, now - 3 * DAY);
        String eve = person("Eve", true, land, "Elsewhere", "Chile", 3, 3, 0);
        // The last user signed up, Sam, speaks 5 and learns 9. Each preset below is traced from
        // his values.
        person("Sam", false, land, town, "Peru", 5, 9, now);
        MainActivity main = HomePlacesTest.openMain(null);
        SearchFragment search = openSearch(main);
        List<String> all = Arrays.asList(ana, bob, eve);

        preset(search, SearchFragment.P_NEW_USERS);
        List<String> newest = found(search);
        // Eve signed up last and Ana first, so newest-first order puts eve before bob before ana.
        // The >= 0 check makes sure Eve is listed at all.
        assertTrue(newest.indexOf(eve) >= 0 && newest.indexOf(eve) < newest.indexOf(bob) && newest.indexOf(bob) < newest.indexOf(ana));
        preset(search, SearchFragment.P_IN_MY_CITY);
        assertFound(found(search), Arrays.asList(ana, bob), Arrays.asList(eve));
        // Sam speaks 5: only Ana speaks 5 (Bob speaks 9, Eve speaks 3).
        preset(search, SearchFragment.P_SPEAKING_SAME_LANGUAGE);
        assertFound(found(search), Arrays.asList(ana), Arrays.asList(bob, eve));
        // Sam learns 9: only Bob speaks 9.
        preset(search, SearchFragment.P_SPEAKING_MY_LEARN_LANGUAGE);
        assertFound(found(search), Arrays.asList(bob), Arrays.asList(ana, eve));
        // Sam speaks 5: only Bob learns 5 (Ana learns 7, Eve learns 3).
        preset(search, SearchFragment.P_LEARNING_MY_SPEAK_LANGUAGE);
        assertFound(found(search), Arrays.asList(bob), Arrays.asList(ana, eve));
        // Random: a page of users whose daily alarm came within the last 28 hours (others' too).
        preset(search, SearchFragment.P_RANDOM);
        assertFalse(found(search).isEmpty());
        // Bob and Eve are outside the 28 hours and must not appear. Ana may or may not fall on the
        // page.
        assertFound(found(search), new ArrayList<>(), Arrays.asList(bob, eve));
        preset(search, SearchFragment.P_LAST_CONNECTED);
        // All three were saved with lastConnection set to now, so the last-connected preset lists
        // them.
        assertFound(found(search), all, new ArrayList<>());

        // Custom: nationality, then the learning language.
        View v = search.getView();
        preset(search, SearchFragment.P_CUSTOM);
        AppTest.idleUntil(() -> v.findViewById(R.id.filter_ll_all).getVisibility() == View.VISIBLE);
        pick(main, v, R.id.filter_country_ll, new Intent().putExtra("countryname", land));
        // Within the land, nationality Chile matches Ana and Eve but not Bob, who is Peruvian; no
        // town is typed here.
        pick(main, v, R.id.filter_natinalty_ll, new Intent().putExtra("countryname", "Chile"));
        click(v, R.id.filter_button_refresh);
        assertEquals(2, found(search).size());
        assertFound(found(search), Arrays.asList(ana, eve), Arrays.asList(bob));
        // Adding learning language 3 narrows Chile to Eve alone, since Ana learns 7.
        pick(main, v, R.id.filter_tv_learning, new Intent().putIntegerArrayListExtra("languagecode", new ArrayList<>(Arrays.asList(3))));
        click(v, R.id.filter_button_refresh);
        assertEquals(Arrays.asList(eve), found(search));
        // A search started while the last one is still answering lists its own users only.
        v.findViewById(R.id.filter_button_refresh).performClick();
        // The first refresh is not waited on before the picker changes the filter, so both
        // searches' answers can arrive. Only Ana, who learns 7, may be listed.
        pick(main, v, R.id.filter_tv_learning, new Intent().putIntegerArrayListExtra("languagecode", new ArrayList<>(Arrays.asList(7))));
        click(v, R.id.filter_button_refresh);
        assertEquals(Arrays.asList(ana), found(search));
    }

    @Test
    public void nextPageLoadsOnScroll() throws Exception {
        String town = "Town-" + UUID.randomUUID();
        for (int i = 0; i < 105; i++) {
            // These users are signed up straight through BaasUser, not through the app, with only
            // the public fields the city filter and the row need.
            BaasUser u = BaasUser.withUserName("page" + i + "-" + town).setPassword("secret1");
            // The first four have no nick yet, so the first page lists 96; gb has no flag drawable.
            u.getScope(BaasUser.Scope.PUBLIC).put("nick", i < 4 ? "" : "P" + i).put("city", town).put("nationality_isocode", "gb");
            AtomicBoolean done = new AtomicBoolean();
            u.signup(r -> done.set(r.isSuccess()));
            AppTest.idleUntil(done::get);
        }
        // Pager is registered after the 105 and does not share their town.
        AppTest.register(AppTest.uniqueEmail("pager"), "Pager", false);
        MainActivity main = HomePlacesTest.openMain(null);
        SearchFragment search = openSearch(main);
        View v = search.getView();
        preset(search, SearchFragment.P_CUSTOM);
        AppTest.idleUntil(() -> v.findViewById(R.id.filter_ll_all).getVisibility() == View.VISIBLE);
        ((TextView) v.findViewById(R.id.filter_city_text)).setText(town);
        click(v, R.id.filter_button_refresh);
        // The four users without a nick are not listed from the first page, which leaves 96 rows;
        // 101 users carry a nick in all.
        assertEquals(96, found(search).size());
        RecyclerView rv = (RecyclerView) v.findViewById(R.id.recyclerView);
        // Row 1 is the first user row. With "gb" having no flag drawable, the flag view is hidden
        // rather than left blank.
        assertEquals(View.GONE, HomePlacesTest.row(rv, 1).findViewById(R.id.user_flag).getVisibility());
        int[] inserted = new int[2];
        // The observer keeps only the last inserted range, which the next page's rows produce.
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted[0] = start;
                inserted[1] = count;
            }
        });

        // Near the end of the loaded rows, the next page is asked for; its five users follow the 96.
        rv.scrollToPosition(96);
        AppTest.idleUntil(() -> found(search).size() == 101);
        // The 96 users follow the non-user row at position 0, so the new page starts at adapter
        // position 97, with 101 − 96 = 5 rows.
        assertEquals(97, inserted[0]);
        assertEquals(5, inserted[1]);
    }

    @Test
    public void languageNames() {
        Context c = RuntimeEnvironment.getApplication();
        String[] names = c.getResources().getStringArray(R.array.languages);
        // Codes count from 1, so code 1 names names[0] and code 5 names names[4], joined with ",
        // ".
        assertEquals(names[0] + ", " + names[4], Utils.getLanguages(Arrays.asList(1, 5), c));
        // Unknown codes add nothing; the separator follows the position in the list.
        assertEquals(names[1] + ", ", Utils.getLanguages(Arrays.asList(2, 9999), c));
        // An empty code list gives an empty string.
        assertEquals("", Utils.getLanguages(new ArrayList<Integer>(), c));
        int en = Arrays.asList(c.getResources().getStringArray(R.array.languages_isocodes)).indexOf("en");
        // Only the language part "en" of the locale is looked up among the iso codes, and the
        // result is its index plus 1, matching the 1-based codes; an unknown language gives an
        // empty list.
        assertEquals(Arrays.asList(en + 1), Utils.getLanguages("en_US", c));
        assertTrue(Utils.getLanguages("xx_YY", c).isEmpty());
    }
}
