/*
 * Checks the main screen's following and followers lists against users registered on the server,
 * and how a list's swipe refresh handles a session the server has already ended. The helpers
 * follow and log in by user name, each waiting for the callback's success flag. page switches the
 * pager and returns that list's view, nicks joins the shown names into one string, and swipe fires
 * the refresh listener directly. Each test first sets up follows on the server, then opens the
 * main screen and reads the pages.
 */
package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.baasbox.android.BaasUser;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import velrotra.bigdream.com.velrotra.Following.FollowingFragment;
import velrotra.bigdream.com.velrotra.LoginAndRegister.LoginActivity;

/** The following and followers tabs, refreshed by a swipe. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp-normal")
public class FollowingTest {

    static void follow(String name) {
        AtomicBoolean done = new AtomicBoolean();
        // follow acts for whoever is current, so the follower must be logged in first; a failed
        // answer never sets the flag, so the wait cannot succeed.
        BaasUser.withUserName(name).follow(r -> done.set(r.isSuccess()));
        AppTest.idleUntil(done::get);
    }

    static void login(String name) {
        AtomicBoolean done = new AtomicBoolean();
        // Test users must have been registered with this password; afterwards, name is the current
        // user for later follow calls.
        BaasUser.withUserName(name).setPassword("secret1").login(r -> done.set(r.isSuccess()));
        AppTest.idleUntil(done::get);
    }

    /** The page's list (home tab 1: following, tab 2: followers) after its answer arrived. */
    static View page(MainActivity main, int tab) {
        ((ViewPager) main.findViewById(R.id.container)).setCurrentItem(tab);
        // The pager creates pages lazily, so the wait is for a FollowingFragment that has a view
        // and a matching type. Type is 3 minus the tab: tab 1 gives type 2 (following), tab 2
        // gives type 1 (followers).
        AppTest.idleUntil(() -> main.getSupportFragmentManager().getFragments().stream().anyMatch(
                f -> f instanceof FollowingFragment && f.getView() != null && f.getArguments().getInt("type") == 3 - tab));
        // Same filter without the view check, which the wait above already guaranteed; get throws
        // if nothing matched.
        return main.getSupportFragmentManager().getFragments().stream().filter(
                f -> f instanceof FollowingFragment && f.getArguments().getInt("type") == 3 - tab).findFirst().get().getView();
    }

    static String nicks(View page) {
        RecyclerView rv = (RecyclerView) page.findViewById(R.id.recyclerView);
        StringBuilder s = new StringBuilder();
        // Only attached children are read, so rows off screen would be missed; the tall screen in
        // Config keeps every row attached. Each name text carries its own separator, hence
        // expected strings such as "Bea, ".
        for (int i = 0; i < rv.getChildCount(); i++) {
            s.append(((TextView) rv.getChildAt(i).findViewById(R.id.state_name)).getText());
        }
        return s.toString();
    }

    static void swipe(View page) throws Exception {
        // SwipeRefreshLayout keeps its listener in a private field; calling onRefresh directly
        // runs the app's refresh without a drag gesture, and without turning the spinner on.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(page.findViewById(R.id.swipe_refresh_layout))).onRefresh();
    }

    @Test
    public void followingAndFollowersRefreshedBySwipe() throws Exception {
        // Cid follows Ann right after registering, giving Ann one follower; Ann follows Bea only
        // after the login below, and Dan later still.
        String ann = AppTest.register(AppTest.uniqueEmail("ann"), "Ann", true).getName();
        AppTest.register(AppTest.uniqueEmail("cid"), "Cid", false);
        follow(ann);
        BaasUser b = AppTest.register(AppTest.uniqueEmail("bea"), "Bea", true);
        String bea = b.getName();
        // Great Britain's code; the app's flag for it is named uk.
        b.getScope(BaasUser.Scope.PUBLIC).put("nationality_isocode", "gb");
        AtomicBoolean saved = new AtomicBoolean();
        // The nationality must reach the server before Ann's following list reads Bea's public
        // scope.
        b.save(r -> saved.set(r.isSuccess()));
        AppTest.idleUntil(saved::get);
        String dan = AppTest.register(AppTest.uniqueEmail("dan"), "Dan", false).getName();
        login(ann);
        follow(bea);

        MainActivity main = HomePlacesTest.openMain(null);
        View following = page(main, 1);
        // Only Bea shows: Dan is registered but not yet followed.
        AppTest.idleUntil(() -> nicks(following).equals("Bea, "));
        RecyclerView rv = (RecyclerView) following.findViewById(R.id.recyclerView);
        // With gb stored and the app's flag named uk, no flag matches and the flag view stays
        // GONE.
        assertEquals(View.GONE, rv.getChildAt(0).findViewById(R.id.user_flag).getVisibility());
        View followers = page(main, 2);
        AppTest.idleUntil(() -> nicks(followers).equals("Cid, "));

        // A follow made after the page loaded shows only after a refresh; Bea must come before
        // Dan.
        follow(dan);
        swipe(following);
        AppTest.idleUntil(() -> nicks(following).equals("Bea, Dan, "));
        // The refresh itself must clear the spinner once the answer is in.
        assertFalse(((SwipeRefreshLayout) following.findViewById(R.id.swipe_refresh_layout)).isRefreshing());
    }

    /** The session ends on the server (it timed out there), while the phone still holds it. */
    static void endSessionOnServer() throws Exception {
        // Logs out with the current token on the raw REST endpoint, so the server session ends
        // while the client's BaasUser still holds it. A non-200 answer fails the test here rather
        // than later.
        HttpURLConnection c = (HttpURLConnection) new URL("https://127.0.0.1:8443/logout").openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("X-BAASBOX-APPCODE", "1234567890");
        c.setRequestProperty("X-BB-SESSION", BaasUser.current().getToken());
        c.setDoOutput(true);
        c.getOutputStream().write("{}".getBytes());
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void expiredSessionReloginsFromFollowingOnly() throws Exception {
        String name = AppTest.register(AppTest.uniqueEmail("expired"), "Exp", false).getName();
        MainActivity main = HomePlacesTest.openMain(null);
        View following = page(main, 1);
        View followers = page(main, 2);

        AppTest.fetch(name); // the lists' first answers, asked before it, have arrived
        endSessionOnServer();
        // The spinner is turned on by hand because swipe skips the gesture that would show it; the
        // wait then shows that the failing refresh hides it.
        SwipeRefreshLayout spinner = (SwipeRefreshLayout) followers.findViewById(R.id.swipe_refresh_layout);
        spinner.setRefreshing(true);
        swipe(followers);
        AppTest.idleUntil(() -> !spinner.isRefreshing());
        // On the followers page, the expired session only clears the current user: the main screen
        // neither finishes nor starts another activity.
        AppTest.idleUntil(() -> BaasUser.current() == null);
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());

        // On the following page, the same expiry must instead finish the main screen and start
        // LoginActivity.
        login(name);
        endSessionOnServer();
        swipe(following);
        AppTest.idleUntil(main::isFinishing);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
