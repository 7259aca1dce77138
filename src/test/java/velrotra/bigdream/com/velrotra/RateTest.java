/*
 * Checks when MainActivity shows its rate dialog. launches() registers a user, starts
 * MainActivity, backdates "first_launch" in the "rateme_timer" preferences, then cycles the
 * activity through pause, stop, restart and resume until it has launched n times, asserting that
 * no dialog appears on the earlier launches. dialog() idles the looper and runs pending fragment
 * transactions before looking up the "custom-dialog" tag.
 */
package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** MainActivity shows the rate dialog once 5 days and 20 launches have passed. */
@RunWith(RobolectricTestRunner.class)
public class RateTest {

    private static Object dialog(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        // Fragment commits are queued, so they must be executed before a just-committed dialog can
        // be found by its tag.
        main.getFragmentManager().executePendingTransactions();
        return main.getFragmentManager().findFragmentByTag("custom-dialog");
    }

    private static ActivityController<MainActivity> launches(int n, Duration after) {
        AppTest.register(AppTest.uniqueEmail("rate"), "Rae", true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The first launch was that long ago (the timer's own record of it).
        main.get().getSharedPreferences("rateme_timer", Context.MODE_PRIVATE).edit()
                .putLong("first_launch", System.currentTimeMillis() - after.toMillis()).commit();
        // With n = 20 the loop runs for i = 1 to 19: it checks launches 1 to 19 for no dialog and
        // restarts 19 times, so the returned activity is on its 20th launch.
        for (int i = 1; i < n; i++) {
            assertNull("launch " + i, dialog(main.get()));
            main.pause().stop().restart().resume(); // restart() starts it again
        }
        return main;
    }

    @Test
    public void shownAfterFiveDaysAndTwentyLaunches() {
        assertNotNull(dialog(launches(20, Duration.ofDays(5)).get()));
    }

    @Test
    public void notBeforeFiveDays() {
        // One hour short of five days, the same 20 launches must still show no dialog.
        assertNull(dialog(launches(20, Duration.ofDays(5).minusHours(1)).get()));
    }
}
