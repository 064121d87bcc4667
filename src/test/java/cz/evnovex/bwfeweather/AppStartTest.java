/*
 * Checks the app's own start, without HostTestBase clearing anything first. The start sends one
 * broadcast to CurrentWeatherUpdateReceiver with attempt 0 and sets exactly one alarm, for
 * LocationUpdateReceiver at a fifteen-minute interval. Once the main looper runs, there is exactly
 * one service start, of CurrentWeatherUpdateService.
 */
package cz.evnovex.bwfeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startAsksForAnUpdateNowAndSetsTheLocationAlarm() {
        final Application app = RuntimeEnvironment.getApplication();
        // Index 0 is the start's broadcast, still recorded because nothing has cleared the list.
        final Intent broadcast = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(CurrentWeatherUpdateReceiver.class.getName(), broadcast.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the check instead of passing as 0.
        assertEquals(0, broadcast.getIntExtra("attempt", -1));

        final AlarmManager alarmManager = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        final ScheduledAlarm alarm = shadowOf(alarmManager).getScheduledAlarms().get(0);
        assertEquals(1, shadowOf(alarmManager).getScheduledAlarms().size());
        assertEquals(LocationUpdateReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // 15 * 60 * 1000 is 900000 ms.
        assertEquals(15 * 60 * 1000, alarm.interval);

        // The broadcast reaches the receiver, which starts the update service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CurrentWeatherUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Null here shows that the broadcast led to no second service start.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
