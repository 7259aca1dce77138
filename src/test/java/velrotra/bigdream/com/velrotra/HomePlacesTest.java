/*
 * Exercises the home tab's list of places. Row 0 is the current location, and the user's places
 * follow it; the places are seeded from a cities asset when the user has none, and each change is
 * saved back to the private placeList. A Robolectric shadow replaces the Geocoder with a fixed
 * table of four towns, so reverse lookups and typed suggestions give known answers. openMain
 * grants location and plants a last fix before building MainActivity. fragment, row and saved find
 * the home fragment, wait for a bound row and read the stored places. One test checks the box used
 * for photo searches around a place.
 */
package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.baasbox.android.BaasException;
import com.baasbox.android.BaasUser;
import com.baasbox.android.json.JsonArray;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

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
import velrotra.bigdream.com.velrotra.Home.Place;
import velrotra.bigdream.com.velrotra.Search.SearchFragment;

/** The home places tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp-normal", shadows = HomePlacesTest.Geo.class)
public class HomePlacesTest {

    /** The phone's geocoder backend: answers from a fixed set of towns, by name prefix or nearest. */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * Shared by all Geo instances and filled once by the static block. Order matters:
         * getFromLocation keeps the earlier of equally near towns, and getFromLocationName returns
         * matches in this order.
         */
        static final List<Address> TOWNS = new ArrayList<>();

        /**
         * Only locality, country and coordinates are set, which is all the tests compare.
         */
        static void town(String city, String country, double lat, double lng) {
            Address a = new Address(Locale.ENGLISH);
            a.setLocality(city);
            a.setCountryName(country);
            a.setLatitude(lat);
            a.setLongitude(lng);
            TOWNS.add(a);
        }

        static {
            // Three towns start with L (Lyon, Lille, Lisbon) and Paris does not, which gives the
            // one match for Ly and the three for L in the tests.
            town("Paris", "France", 48.8566, 2.3522);
            town("Lyon", "France", 45.764, 4.8357);
            town("Lille", "France", 50.6292, 3.0573);
            town("Lisbon", "Portugal", 38.7223, -9.1393);
        }

        @Implementation
        protected static boolean isPresent() {
            // isPresent is static on Geocoder, so the shadow is static too; returning true lets
            // callers that check for a backend go on to the lookups.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Picks the town with the least flat distance in degrees, ignoring max and the earth's
            // curve. For the fix at 48.857, 2.35, Paris is about 0.0022 away and wins. An empty
            // table gives an empty list, never null.
            Address best = null;
            for (Address a : TOWNS) {
                if (best == null || Math.hypot(a.getLatitude() - lat, a.getLongitude() - lng)
                        < Math.hypot(best.getLatitude() - lat, best.getLongitude() - lng)) {
                    best = a;
                }
            }
            List<Address> out = new ArrayList<>();
            if (best != null) out.add(best);
            return out;
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            List<Address> out = new ArrayList<>();
            for (Address a : TOWNS) {
                // Only the text before the first comma is compared, case-insensitively, so a
                // picked suggestion such as "Lyon, France" looks up Lyon again; an empty name
                // matches nothing.
                if (!name.isEmpty() && a.getLocality().toLowerCase().startsWith(name.toLowerCase().split(",")[0])) out.add(a);
            }
            return out;
        }
    }

    static MainActivity openMain(Location at) {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions are granted before the activity is built, so these tests meet no location
        // dialog; a null location plants no fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (at != null) {
            // Planted under the gps provider, where a last-known read will find it.
            shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE)).setLastKnownLocation("gps", at);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The home fragment appears after setup returns, so callers get the activity only once it
        // exists.
        AppTest.idleUntil(() -> fragment(main, HomeFragment.class) != null);
        return main;
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Returns the first attached fragment of the type, or null when there is none yet;
            // callers poll it.
            if (type.isInstance(f)) return (T) f;
        }
        return null;
    }

    static List<Place> saved(String name) {
        try {
            // Reads a fresh fetch, so checks see what the server stored; the checked BaasException
            // becomes an AssertionError, so the helper works inside lambdas.
            return Utils.userData(AppTest.fetch(name)).getPlaceList();
        } catch (BaasException e) {
            throw new AssertionError(e);
        }
    }

    static String cities(List<Place> places) {
        StringBuilder s = new StringBuilder();
        for (Place p : places) s.append(p.getCity()).append(' ');
        // Joins with single spaces and trims the last one: two places give "Paris Rome", and no
        // places give an empty string.
        return s.toString().trim();
    }

    static View row(RecyclerView rv, int position) {
        // A holder exists only once that position is bound and laid out; the tall screen in Config
        // keeps all rows laid out.
        AppTest.idleUntil(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void locationRowAssetPlacesAddDeleteAndOpen() {
        BaasUser me = AppTest.register(AppTest.uniqueEmail("home"), "Homer", false);
        Location paris = new Location("gps");
        paris.setLatitude(48.857);
        paris.setLongitude(2.35);
        paris.setTime(System.currentTimeMillis());
        MainActivity main = openMain(paris);
        HomeFragment home = fragment(main, HomeFragment.class);
        RecyclerView rv = (RecyclerView) home.getView().findViewById(R.id.home_recyclerView);

        // The location row, then the "cities" asset, which is saved as the user's placeList.
        AppTest.idleUntil(() -> home.list.size() == 5 && "Paris".equals(home.list.get(0).getCity()));
        assertEquals("France", ((TextView) row(rv, 0).findViewById(R.id.listitem_subname)).getText().toString());
        assertEquals(View.VISIBLE, row(rv, 0).findViewById(R.id.listitem_location).getVisibility());
        assertEquals("Rome", ((TextView) row(rv, 2).findViewById(R.id.listitem_name)).getText().toString());
        AppTest.idleUntil(() -> saved(me.getName()).size() == 4);
        assertEquals("Paris Rome Berlin Lisbon", cities(saved(me.getName())));
        // Each place gets a photo from the photo search around it.
        ImageView rome = (ImageView) row(rv, 2).findViewById(R.id.list_image);
        // The image arrives after an async photo lookup; the URL prefix pins which search result
        // was used.
        AppTest.idleUntil(() -> rome.getDrawable() != null);
        assertTrue(home.list.get(2).getPhoto().startsWith("https://farm1.staticflickr.com/102/2001_"));

        // Add a place by typing: the FAB opens an input row, the geocoder suggests, a pick fills it.
        main.getFab().performClick();
        // With nothing selected, the FAB inserts an input row at position 1, just under the
        // location row.
        AutoCompleteTextView input = (AutoCompleteTextView) row(rv, 1).findViewById(R.id.listitem_autocomplete);
        assertEquals(View.VISIBLE, input.getVisibility());
        input.setText("Ly");
        AppTest.idleUntil(() -> input.getAdapter().getCount() == 1);
        assertEquals("Lyon, France", input.getAdapter().getItem(0));
        // Calling the listener directly picks suggestion 0 without opening the dropdown.
        input.getOnItemClickListener().onItemClick(null, input, 0, 0);
        AppTest.idleUntil(() -> "Lyon".equals(((TextView) row(rv, 1).findViewById(R.id.listitem_name)).getText().toString()));

        // Select Rome and Berlin by long clicks; the FAB then deletes them after a confirmation.
        row(rv, 3).performLongClick();
        // After the long click starts selection, a plain click also selects. With Lyon inserted at
        // 1, rows 3 and 4 are Rome and Berlin.
        row(rv, 4).performClick();
        assertTrue(home.list.get(3).isSelected() && home.list.get(4).isSelected());
        main.getFab().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        // The local list drops both at once; the server's copy, without row 0, catches up later,
        // hence the wait.
        assertEquals("Paris Lyon Paris Lisbon", cities(home.list));
        AppTest.idleUntil(() -> "Lyon Paris Lisbon".equals(cities(saved(me.getName()))));

        // A tap opens the place: a custom search in that city.
        row(rv, 1).performClick();
        // Row 1 is Lyon. Opening it shows the search page running a custom search, with the city
        // in its first row and the tab strip hidden.
        AppTest.idleUntil(() -> fragment(main, SearchFragment.class) != null
                && fragment(main, SearchFragment.class).getView() != null);
        SearchFragment search = fragment(main, SearchFragment.class);
        SearchTest.waitSearch(search, SearchFragment.P_CUSTOM);
        View filter = row((RecyclerView) search.getView().findViewById(R.id.recyclerView), 0);
        assertEquals("Lyon", ((TextView) filter.findViewById(R.id.filter_city_text)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.tabs).getVisibility());
    }

    @Test
    public void declinedLocationKeepsRowZeroForItAndDeleteSavesTheRest() {
        BaasUser me = AppTest.register(AppTest.uniqueEmail("homeno"), "Nolo", false);
        // No permission is granted here, so the location explanation dialog appears; cancelling it
        // declines location.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_button).performClick();
        AppTest.idleUntil(() -> fragment(main, HomeFragment.class) != null);
        HomeFragment home = fragment(main, HomeFragment.class);
        AppTest.idleUntil(() -> home.list.size() == 5 && saved(me.getName()).size() == 4);
        // Row 0 keeps a placeholder text instead of a city, and the four asset cities still follow
        // it.
        assertEquals(main.getString(R.string.location_not_available), home.list.get(0).getCity());

        RecyclerView rv = (RecyclerView) home.getView().findViewById(R.id.home_recyclerView);
        // With no row added, row 2 is Rome; deleting it leaves Paris Berlin Lisbon on the server.
        row(rv, 2).performLongClick();
        main.getFab().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        AppTest.idleUntil(() -> "Paris Berlin Lisbon".equals(cities(saved(me.getName()))));

        // Row 0 is never selected: not by a view recycled from a later row, nor by a tap.
        RecyclerView.Adapter a = rv.getAdapter();
        // A holder made and bound by hand, parented in a detached FrameLayout so it takes clicks.
        // It is bound to row 3 (Lisbon) and then to row 0; a long click must not select either
        // through state left from row 3.
        RecyclerView.ViewHolder h = a.createViewHolder(rv, 0);
        new FrameLayout(main).addView(h.itemView);
        a.bindViewHolder(h, 3);
        a.bindViewHolder(h, 0);
        h.itemView.performLongClick();
        // Row 1 starts selection, so the tap on row 0 would select it if row 0 could be selected.
        row(rv, 1).performLongClick();
        row(rv, 0).performClick();
        assertFalse(home.list.get(0).isSelected() || home.list.get(3).isSelected());
        // Deleting every place keeps row 0; the FAB then adds below it.
        row(rv, 2).performClick();
        // Paris is still selected, so tapping rows 2 and 3 adds Berlin and Lisbon, and the delete
        // empties the saved list.
        row(rv, 3).performClick();
        main.getFab().performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_button).performClick();
        AppTest.idleUntil(() -> saved(me.getName()).isEmpty());
        // With only row 0 left, the input row still goes to position 1.
        main.getFab().performClick();
        AutoCompleteTextView input = (AutoCompleteTextView) row(rv, 1).findViewById(R.id.listitem_autocomplete);
        // L matches three towns in the Geo table.
        input.setText("L");
        AppTest.idleUntil(() -> input.getAdapter().getCount() == 3);
        // Typing on filters the dropdown before the geocoder answers; the pick is saved.
        ((Filterable) input.getAdapter()).getFilter().filter("Lis");
        // The adapter's own filter narrows the three suggestions to Lisbon.
        AppTest.idleUntil(() -> input.getAdapter().getCount() == 1);
        input.getOnItemClickListener().onItemClick(null, input, 0, 0);
        assertEquals("Lisbon", home.list.get(1).getCity());
        // A view bound to another row before the photo lookup returns keeps that row's image.
        a.bindViewHolder(h, 1);
        // Rebinding the hand-made holder to row 1 and then row 0 while Lisbon's photo is in flight
        // checks that the late photo lands only in the view now showing row 1.
        a.bindViewHolder(h, 0);
        AppTest.idleUntil(() -> "Lisbon".equals(cities(saved(me.getName()))) && home.list.get(1).getPhoto() != null
                && !(((ImageView) row(rv, 1).findViewById(R.id.list_image)).getDrawable() instanceof ColorDrawable));
        // The hand-made holder, now on row 0, keeps a plain color drawable.
        assertTrue(((ImageView) h.itemView.findViewById(R.id.list_image)).getDrawable() instanceof ColorDrawable);
        // After another add shifts Lisbon down, a tap on it opens Lisbon.
        main.getFab().performClick();
        // The new input row at 1 moves Lisbon to 2, so the tap must find the city by the list's
        // current position.
        row(rv, 2).performClick();
        assertEquals("Lisbon", main.defCitySearch);
    }

    /** The photo search's box: each side lies the radius away from the center. */
    @Test
    public void photoSearchBoxSpansTwiceTheRadius() {
        LatLng center = new LatLng(48.8566, 2.3522);
        // 5000 is the radius in meters, and the spans allow 50 m of error: the south to north side
        // measures 10000, and the center to east edge 5000.
        LatLngBounds box = new Utils(RuntimeEnvironment.getApplication()).toBounds(center, 5000);
        assertEquals(10000, SphericalUtil.computeDistanceBetween(box.southwest,
                new LatLng(box.northeast.latitude, box.southwest.longitude)), 50);
        assertEquals(5000, SphericalUtil.computeDistanceBetween(center,
                new LatLng(center.latitude, box.northeast.longitude)), 50);
        assertEquals(center.latitude, (box.southwest.latitude + box.northeast.latitude) / 2, 1e-3);
    }

    @Test
    public void savedPlacesAndProfileCityRowWithoutDeviceLocation() {
        // Lille goes in the public profile and Lyon in an existing placeList, so no asset seeding
        // should happen.
        BaasUser me = AppTest.register(AppTest.uniqueEmail("homesaved"), "Saved", true);
        me.getScope(BaasUser.Scope.PUBLIC).put("city", "Lille").put("country", "France");
        me.getScope(BaasUser.Scope.PRIVATE).put("placeList",
                JsonArray.decode("[{\"city\":\"Lyon\",\"country\":\"France\",\"latitude\":45.76,\"longitude\":4.83}]"));
        AtomicReference<Object> done = new AtomicReference<>();
        // The result is stored whether the save succeeded or not; the wait needs only the answer.
        me.save(r -> done.set(r));
        AppTest.idleUntil(() -> done.get() != null);

        // No fix is planted, so row 0 comes from geocoding the profile's Lille, whose table
        // latitude is 50.6292.
        HomeFragment home = fragment(openMain(null), HomeFragment.class);
        // The profile's city is geocoded into the location row; the saved places follow, no asset.
        AppTest.idleUntil(() -> home.list.size() == 2 && home.list.get(0).getLatitude() != null);
        assertEquals(50.6292, home.list.get(0).getLatitude(), 1e-6);
        assertEquals("Lille Lyon", cities(home.list));
        // The server still holds only Lyon, because row 0 is never saved.
        assertEquals("Lyon", cities(saved(me.getName())));
    }
}
