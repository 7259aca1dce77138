package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import velrotra.bigdream.com.velrotra.Maps.MapsFragment;

/** The map's category menu, the nearby search around the current location and its markers. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @Test
    public void pickedCategoryShowsNearbyPlacesWithIcons() {
        MapsFragment map = openMap(paris());

        pick(map, "Food", "Cafe");
        List<TextView> markers = markers(map);
        // Cafe de la Defense is farther than the 3 km radius.
        assertEquals(1, markers.size());
        assertEquals("Cafe de la Seine\n12 Quai de Conti, Paris", markers.get(0).getText().toString());
        AppTest.idleUntil(() -> markers.get(0).getCompoundDrawables()[0] != null);

        pick(map, "Leisure", "Theater");
        // The Theater entry asks for movie_theater; the new search replaces the markers.
        assertEquals(1, markers(map).size());
        assertTrue(markers(map).get(0).getText().toString().startsWith("Cinema Lumiere\n"));
    }

    @Test
    public void withoutLocationOrResultsPickToasts() {
        MapsFragment map = openMap(null);

        pick(map, "Health care", "Dentist");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.location_not_available),
                ShadowToast.getTextOfLatestToast());
        assertTrue(markers(map).isEmpty());

        // The fix the map asked for arrives and runs the first search, which finds no supermarket here.
        shadowOf(locationManager()).simulateLocation(paris());
        AppTest.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // A picked type with no place nearby toasts too and adds nothing.
        ShadowToast.reset();
        pick(map, "Health care", "Dentist");
        assertEquals("No Supermarket found in 5KM radius!!!", ShadowToast.getTextOfLatestToast());
        assertTrue(markers(map).isEmpty());
    }

    @Test
    public void firstFixShowsSupermarketsAndReopenedMapIsSingle() {
        Location madrid = paris();
        madrid.setLatitude(40.4168);
        madrid.setLongitude(-3.7038);
        MapsFragment map = openMap(madrid);
        assertEquals(Arrays.asList("Mercado Central\nPlaza Mayor, Madrid"), texts(map));

        // The new page starts from the old one's saved state, map fragment included.
        MainActivity main = (MainActivity) map.getActivity();
        MainScreenTest.select(main, R.id.nav_map);
        Fragment again = (Fragment) MainScreenTest.page(main);
        assertEquals(1, again.getChildFragmentManager().getFragments().size());
    }

    /** How an answer changes the markers: OK replaces them place by place, other answers leave them. */
    @Test
    public void nearbyAnswerRules() throws Exception {
        MapsFragment map = openMap(paris());
        pick(map, "Food", "Cafe");

        // A place may lack its name or address; one missing a required key ends the list there.
        answer(map, "{'status':'OK','results':[" + place("'Bar A'", "'1 Rue A'") + "," + place("null", null)
                + ",{'id':'x'}," + place("'Bar D'", null) + "]}");
        assertEquals(Arrays.asList("Bar A\n1 Rue A", ""), texts(map));

        answer(map, "{'status':'ZERO_RESULTS','results':[]}");
        assertEquals("No Supermarket found in 5KM radius!!!", ShadowToast.getTextOfLatestToast());
        // An answer without results changes nothing, even with status OK.
        answer(map, "{'status':'OK'}");
        assertEquals(Arrays.asList("Bar A\n1 Rue A", ""), texts(map));
    }

    private static String place(String name, String vicinity) {
        return "{'id':'i','place_id':'p','name':" + name + (vicinity == null ? "" : ",'vicinity':" + vicinity)
                + ",'geometry':{'location':{'lat':48.86,'lng':2.35}},'reference':'r',"
                + "'icon':'https://maps.googleapis.com/maps/api/place/icons/cafe.png'}";
    }

    /** Hands the fragment a nearby-search answer as its request listener does. */
    private static void answer(MapsFragment map, String json) throws Exception {
        Method parse = MapsFragment.class.getDeclaredMethod("parseLocationResult", JSONObject.class);
        parse.setAccessible(true);
        parse.invoke(map, new JSONObject(json));
    }

    private static List<String> texts(MapsFragment map) {
        List<String> out = new ArrayList<>();
        for (TextView t : markers(map))
            out.add(t.getText().toString());
        return out;
    }

    private static Location paris() {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(48.8566);
        l.setLongitude(2.3522);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Signs a user up, puts the device at the given place and opens drawer section 4. */
    private static MapsFragment openMap(Location at) {
        AppTest.register(AppTest.uniqueEmail("map"), "Mapper", false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, at);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTest.idleUntil(() -> main.findViewById(R.id.container) != null
                && ((ViewPager) main.findViewById(R.id.container)).getAdapter() != null);
        NavigationView nav = (NavigationView) main.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_map, 0);
        MapsFragment[] found = new MapsFragment[1];
        AppTest.idleUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof MapsFragment && f.getView() != null)
                    found[0] = (MapsFragment) f;
            return found[0] != null;
        });
        // The first search (supermarkets) runs at once; let its answer land.
        AppTest.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null || !markers(found[0]).isEmpty() || at == null);
        ShadowToast.reset();
        return found[0];
    }

    /** Opens the floating menu, taps a category, then one of its sub-list entries, and waits for the search. */
    private static void pick(MapsFragment map, String category, String entry) {
        FloatingActionMenu menu = (FloatingActionMenu) map.getView().findViewById(R.id.menu);
        menu.open(false);
        AppTest.idleUntil(menu::isOpened);
        button(menu, category).performClick();
        AppTest.idleUntil(() -> button(menu, entry) != null && menu.isOpened());
        List<TextView> before = markers(map);
        button(menu, entry).performClick();
        AppTest.idleUntil(() -> button(menu, category) != null);
        AppTest.idleUntil(() -> !markers(map).equals(before) || ShadowToast.getTextOfLatestToast() != null);
    }

    private static FloatingActionButton button(FloatingActionMenu menu, String label) {
        for (int i = 0; i < menu.getChildCount(); i++) {
            View v = menu.getChildAt(i);
            if (v instanceof FloatingActionButton && label.equals(((FloatingActionButton) v).getLabelText()))
                return (FloatingActionButton) v;
        }
        return null;
    }

    /** The marker rows of the map stand-in's list (the row above them shows the camera). */
    private static List<TextView> markers(MapsFragment map) {
        ViewGroup list = (ViewGroup) ((ViewGroup) ((ViewGroup) map.getView().findViewById(R.id.map_container))
                .getChildAt(0)).getChildAt(0);
        ViewGroup rows = (ViewGroup) list.getChildAt(1);
        List<TextView> out = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            out.add((TextView) rows.getChildAt(i));
        return out;
    }
}
