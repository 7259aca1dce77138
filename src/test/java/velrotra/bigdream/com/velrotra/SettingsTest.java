/*
 * Registers a user, opens the main screen with location granted and switches to the settings page.
 * Its first two preference rows are then clicked twice each: the first pass must store false under
 * pref_notifications and pref_notifications_sound, and the second pass true again.
 */
package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import velrotra.bigdream.com.velrotra.Preferences.SettingsFragment;

/** The settings section turns notifications and their sound off and on, where StorageHelper reads them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void notificationsAndSoundOffAndOn() {
        AppTest.register(AppTest.uniqueEmail("settings"), "Sam", false);
        // Location is granted before the main screen starts, and the test waits for its three tabs
        // before selecting settings.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = MainScreenTest.start();
        AppTest.idleUntil(() -> MainScreenTest.tabs(main).getTabCount() == 3);
        MainScreenTest.select(main, R.id.nav_settings);
        SettingsFragment settings = (SettingsFragment) MainScreenTest.page(main);
        RecyclerView rows = settings.getListView();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);

        String[] keys = {"pref_notifications", "pref_notifications_sound"};
        for (boolean expected : new boolean[]{false, true}) {
            for (int i = 0; i < keys.length; i++) {
                rows.findViewHolderForAdapterPosition(i).itemView.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                // The default passed is the opposite of the expected value, so a key that was
                // never written fails the assertion instead of passing.
                assertEquals(keys[i], expected, prefs.getBoolean(keys[i], !expected));
            }
        }
    }
}
