/*
 * Tests MainActivity as a whole under Robolectric: the drawer and pager pages, the located city
 * saved with coordinates split between the public and private scopes, logout, and each branch of
 * the location permission flow, including a geocoder without a backend and failed location
 * services. Helpers start the activity and drain the main looper, choose a drawer item and let a
 * second pass, and read pager position 0 or a stored scope of the user. Each test registers a
 * fresh user first; with no user, MainActivity finishes and opens LoginActivity.
 */
package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.baasbox.android.BaasUser;

import java.time.Duration;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import velrotra.bigdream.com.velrotra.Home.HomeFragment;
import velrotra.bigdream.com.velrotra.LoginAndRegister.LoginActivity;
import velrotra.bigdream.com.velrotra.Maps.MapsFragment;
import velrotra.bigdream.com.velrotra.Messages.MessageFragment;
import velrotra.bigdream.com.velrotra.MyPhotos.MyPhotosFragment;
import velrotra.bigdream.com.velrotra.MyProfile.MyProfileFragment;
import velrotra.bigdream.com.velrotra.Preferences.SettingsFragment;
import velrotra.bigdream.com.velrotra.Search.SearchFragment;

/** The main screen, and the rules it rests on (session, the location question's branches). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Fine and coarse location, granted together when a test wants to skip the permission
     * question.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /** A scope of the user as the server keeps it. */
    static JSONObject scope(String name, BaasUser.Scope scope) {
        try {
            // Converts the fetched scope to org.json for has and opt lookups; a parse failure
            // fails the test.
            return new JSONObject(AppTest.fetch(name).getScope(scope).toString());
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup leaves posted work pending; idling runs it, so dialogs and permission requests
        // exist when the helper returns.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static TabLayout tabs(MainActivity main) {
        return (TabLayout) main.findViewById(R.id.tabs);
    }

    static void select(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        // Acts as if the drawer item was tapped; one second of looper time lets the page swap and
        // drawer close run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static Object page(MainActivity main) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.container);
        // Position 0 holds the page the drawer item swapped in, so its type tells which screen
        // shows; it is null when nothing is registered.
        return ((MainActivity.SectionsPagerAdapter) pager.getAdapter()).getRegisteredFragment(0);
    }

    @Test
    @Config(shadows = HomePlacesTest.Geo.class)
    public void mainScreen() {
        String email = AppTest.uniqueEmail("main");
        BaasUser user = AppTest.register(email, "Marco", false);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(LOCATION);
        Location paris = new Location(LocationManager.GPS_PROVIDER);
        paris.setLatitude(48.8566);
        paris.setLongitude(2.3522);
        paris.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, paris);

        MainActivity main = start();
        // Tabs are built only after the location step ends, so three tabs mean that step finished.
        AppTest.idleUntil(() -> tabs(main).getTabCount() == 3);
        assertTrue(page(main) instanceof HomeFragment);
        assertEquals("Marco", ((TextView) main.findViewById(R.id.nav_name)).getText().toString());
        assertEquals(email, ((TextView) main.findViewById(R.id.nav_subname)).getText().toString());

        // The fix reverse-geocodes to Paris through the Geo shadow and the wait polls the server.
        // City and country go to the public scope, coordinates only to the private one.
        AppTest.idleUntil(() -> "Paris".equals(scope(user.getName(), BaasUser.Scope.PUBLIC).optString("city")));
        JSONObject open = scope(user.getName(), BaasUser.Scope.PUBLIC), own = scope(user.getName(), BaasUser.Scope.PRIVATE);
        assertEquals("France", open.optString("country"));
        assertFalse(open.has("latitude"));
        assertEquals(48.8566, own.optDouble("latitude"), 1e-6);
        assertEquals(2.3522, own.optDouble("longitude"), 1e-6);

        // The map comes last, so its nearby search answers while it is shown.
        int[] ids = {R.id.nav_search, R.id.nav_messages, R.id.nav_profile, R.id.nav_photos, R.id.nav_settings, R.id.nav_home, R.id.nav_map};
        Class<?>[] pages = {SearchFragment.class, MessageFragment.class, MyProfileFragment.class,
                MyPhotosFragment.class, SettingsFragment.class, HomeFragment.class, MapsFragment.class};
        // Each drawer item must put its class at position 0; the class name is the failure
        // message.
        for (int i = 0; i < ids.length; i++) {
            select(main, ids[i]);
            assertTrue(pages[i].getSimpleName(), pages[i].isInstance(page(main)));
        }

        // Share starts an ACTION_SEND whose text ends with id= and this package name.
        select(main, R.id.nav_share);
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + main.getPackageName()));
        select(main, R.id.nav_contact);
        // The mail intent is wrapped in an outer intent and is read back from EXTRA_INTENT.
        Intent contact = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", contact.getType());
        assertEquals("contact@app.example", contact.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        // The first back press opens the drawer rather than leaving; twenty 50 ms frames, one
        // second in all, bring it fully open. With the drawer open, the next press finishes the
        // activity.
        main.onBackPressed();
        View decor = main.getWindow().getDecorView();
        // An ARGB_8888 bitmap the size of the decor gives the draws a target.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 20; i++) { // the drawer slides as it is drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            decor.draw(canvas);
        }
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void sessionOpensMainAndLogoutOpensLogin() {
        AppTest.register(AppTest.uniqueEmail("logout"), "Lou", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(LOCATION);
        MainActivity main = start();
        assertFalse(main.isFinishing());
        assertNull(shadowOf(main).getNextStartedActivity());
        AppTest.idleUntil(() -> tabs(main).getTabCount() == 3);

        select(main, R.id.nav_profile);
        RecyclerView rows = (RecyclerView) main.findViewById(R.id.fragment_list_rv);
        // Row 9 of the profile list is the logout entry; it must be scrolled into view before its
        // holder exists.
        rows.scrollToPosition(9);
        shadowOf(Looper.getMainLooper()).idle();
        rows.findViewHolderForAdapterPosition(9).itemView.performClick();
        AppTest.idleUntil(main::isFinishing);
        // With the user cleared, a new MainActivity finishes during create and starts
        // LoginActivity.
        assertNull(BaasUser.current());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).create().get();
        assertTrue(again.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstTimeExplainsThenAsksAndRefusalStillBuildsTabs() {
        AppTest.register(AppTest.uniqueEmail("ask"), "Ada", true);
        MainActivity main = start();
        // A first start without permission shows an explanation dialog before any system request.
        SweetAlertDialog explain = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(explain.isShowing());
        explain.findViewById(cn.pedant.SweetAlert.R.id.confirm_button).performClick();
        // Confirming requests fine location first, and no tabs exist until the result arrives.
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(0, tabs(main).getTabCount());
        // The result is delivered by hand with code 123 as a denial; the three tabs are built
        // anyway.
        main.onRequestPermissionsResult(123, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(3, tabs(main).getTabCount());

        // Later starts ask straight away.
        ShadowDialog.reset();
        // After the reset, a null latest dialog shows that the second start skipped the
        // explanation and asked at once.
        MainActivity next = start();
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(shadowOf(next).getLastRequestedPermission());
    }

    /** A geocoder without a backend service. */
    @Implements(Geocoder.class)
    public static class NoGeo {
        @Implementation
        protected java.util.List<Address> getFromLocation(double lat, double lng, int max) { return null; }

        @Implementation
        protected java.util.List<Address> getFromLocationName(String name, int max) { return null; }
    }

    @Test
    @Config(shadows = NoGeo.class)
    public void lateFixNoGeocoderAndNoLocationServices() {
        Application app = RuntimeEnvironment.getApplication();
        // With the NoGeo shadow, rGeocoder and rGeocoderString both return null instead of
        // failing.
        assertNull(new rGeocoder(app, null).doInBackground(48.8566, 2.3522));
        assertNull(new rGeocoderString(app, null).doInBackground("Paris"));

        AppTest.register(AppTest.uniqueEmail("late"), "Lee", true);
        shadowOf(app).grantPermissions(LOCATION);
        MainActivity main = start();
        AppTest.idleUntil(() -> tabs(main).getTabCount() == 3);
        LocationManager lm = app.getSystemService(LocationManager.class);
        // With permission but no last fix, the activity keeps one location listener.
        assertEquals(1, shadowOf(lm).getLocationUpdateListeners().size());
        // Even an empty gps fix is saved, and the listener is then removed.
        shadowOf(lm).simulateLocation(new Location(LocationManager.GPS_PROVIDER));
        shadowOf(Looper.getMainLooper()).idle();
        // One fix is saved, then the updates stop.
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());

        // A failed connection to location services still builds the tabs.
        MainActivity failed = Robolectric.buildActivity(MainActivity.class).create().get();
        // onConnectionFailed, called after create alone, must still build the three tabs.
        failed.onConnectionFailed(new com.google.android.gms.common.ConnectionResult());
        assertEquals(3, tabs(failed).getTabCount());
    }

    @Test
    public void cancelOfTheExplanationBuildsTabs() {
        AppTest.register(AppTest.uniqueEmail("cancel"), "Cyd", false);
        MainActivity main = start();
        SweetAlertDialog explain = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the explanation builds the tabs without ever requesting location.
        explain.findViewById(cn.pedant.SweetAlert.R.id.cancel_button).performClick();
        assertEquals(3, tabs(main).getTabCount());
        assertNull(shadowOf(main).getLastRequestedPermission());
    }
}
