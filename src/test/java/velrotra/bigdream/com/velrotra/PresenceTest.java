/*
 * Checks the presence timestamps written to the user's registered scope: lastConnection when the
 * main screen starts, lastAlarm from the daily repeating alarm, and a new alarm after a boot
 * broadcast. user() sets Settings.Global.AUTO_TIME, grants fine location and registers a fresh
 * user; the AUTO_TIME flag decides whether the device clock or a time fetched by getTimeOnline is
 * stamped. Writes happen asynchronously, so the tests read the scope through MainScreenTest.scope
 * and poll it with idleUntil.
 */
package velrotra.bigdream.com.velrotra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.baasbox.android.BaasUser;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** lastConnection on every start, lastAlarm from the daily alarm, the alarm again after a reboot. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {


    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static JSONObject registered(String name) {
        return MainScreenTest.scope(name, BaasUser.Scope.REGISTERED);
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf(app().getSystemService(AlarmManager.class));
    }

    /**
     * Returns the new user's name, which keys every later scope read.
     */
    private static String user(boolean autoTime) {
        Settings.Global.putInt(app().getContentResolver(), Settings.Global.AUTO_TIME, autoTime ? 1 : 0);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return AppTest.register(AppTest.uniqueEmail("presence"), "Pia", true).getName();
    }

    @Test
    public void startStampsDeviceTimeAndTheDailyAlarmStampsLastAlarm() throws Exception {
        String name = user(true);
        long before = System.currentTimeMillis();
        MainScreenTest.start();
        // before is taken ahead of start, so a stamp at or after it can only come from this start.
        AppTest.idleUntil(() -> registered(name).optLong("lastConnection") >= before);
        long connected = registered(name).getLong("lastConnection");
        // On start, lastAlarm receives the same value as lastConnection.
        assertEquals(connected, registered(name).getLong("lastAlarm"));

        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.getIntervalMs());
        // Sleeping 5 ms makes the alarm's stamp strictly greater than connected, which the next
        // wait requires.
        Thread.sleep(5);
        alarm.operation.send();
        AppTest.idleUntil(() -> registered(name).optLong("lastAlarm") > connected);
        // Firing the alarm moves lastAlarm only; lastConnection keeps its start value.
        assertEquals(connected, registered(name).getLong("lastConnection"));
    }

    @Test
    public void withoutAutomaticTimeTheNetworkTimeIsStamped() {
        String name = user(false);
        long before = System.currentTimeMillis();
        MainScreenTest.start();
        // Network time is cut to whole minutes, so it can fall up to 60000 ms before before; the
        // wait allows that much slack.
        AppTest.idleUntil(() -> registered(name).optLong("lastConnection") > before - 60000);
        long stamped = registered(name).optLong("lastConnection");
        assertEquals("whole minutes from currentmillis.com", 0, stamped % 60000);
        assertTrue(stamped <= System.currentTimeMillis());

        // A trailing newline still reads as minutes; a body that is no number changes nothing.
        for (String body : new String[]{"25000000\n", "soon"})
            new getTimeOnline() {
                // The override skips HTTP and feeds each body straight to onSuccess; "25000000\n"
                // read as minutes is 25000000 × 60000 = 1500000000000 ms, the value awaited below.
                @Override
                public RequestHandle get(String url, ResponseHandlerInterface handler) {
                    ((AsyncHttpResponseHandler) handler).onSuccess(200, null, body.getBytes());
                    return null;
                }
            }.updateMillis(app(), getTimeOnline.TYPE_LASTCONNECTION);
        // "soon" is delivered last but changes nothing, so the stored value must still be the one
        // from the first body.
        AppTest.idleUntil(() -> registered(name).optLong("lastConnection") == 1500000000000L);
    }

    @Test
    public void rebootRegistersTheAlarmAgain() {
        String name = user(true);
        // Nothing has started the main screen, so no alarm exists before the boot broadcast.
        assertNull(alarms().getNextScheduledAlarm());
        // With two days of uptime, a trigger at now plus a day can be told apart from a trigger
        // one day after zero.
        SystemClock.setCurrentTimeMillis(2 * AlarmManager.INTERVAL_DAY); // up for two days
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertNotNull(alarm);
        // The trigger must be one day after the current elapsed time, within a minute.
        assertEquals("a day after now", SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_DAY, alarm.getTriggerAtMs(), 60000);
        assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // After the boot broadcast, lastAlarm becomes nonzero even though the main screen never
        // started.
        AppTest.idleUntil(() -> registered(name).optLong("lastAlarm") > 0);
    }
}
