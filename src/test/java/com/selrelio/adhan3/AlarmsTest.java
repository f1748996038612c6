/*
 * Robolectric tests for Scheduler and for the receivers its alarms reach. list() builds three
 * alarm entries around the test's start time: one a minute in the past, one an hour ahead and one
 * two hours ahead. Scheduling is therefore expected to register two alarms and skip the past one.
 * The tests check the registered AlarmClockInfo and saved extras, then fire the earliest
 * PendingIntent and idle the main looper so the receiver runs. A boot broadcast checks that alarms
 * are restored from the stored "list" value.
 */
package com.selrelio.adhan3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.List;

/** Jobs 2, 3 and 7: alarms scheduled, fired and restored after boot. */
@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    /**
     * Captured once per test instance; every time in list() is an offset from it.
     */
    final long now = System.currentTimeMillis();

    /**
     * Entry 1 is already past and has no body or iqama. Entry 2 carries the chosen sound, body "b"
     * and iqama 10, and only its sound varies between calls.
     */
    String list(String sound) {
        return "[{\"id\":1,\"t\":" + (now - 60000) + ",\"title\":\"old\",\"sound\":\"adhan\",\"prayer\":\"fajr\"},"
                + "{\"id\":2,\"t\":" + (now + 3600000) + ",\"title\":\"الظهر\",\"body\":\"b\",\"sound\":\"" + sound + "\",\"prayer\":\"dhuhr\",\"iqama\":10},"
                + "{\"id\":3,\"t\":" + (now + 7200000) + ",\"title\":\"العصر\",\"sound\":\"adhan\",\"prayer\":\"asr\"}]";
    }

    List<ScheduledAlarm> alarms() { return shadowOf(am).getScheduledAlarms(); }

    @Test public void scheduleAllRegistersFutureAlarmClocksCancelAndRestore() {
        Scheduler.scheduleAll(app, list("adhan"));
        assertEquals(2, alarms().size());
        // The earliest registered alarm is entry 2, one hour ahead, because the past entry was not
        // registered.
        ScheduledAlarm a = shadowOf(am).peekNextScheduledAlarm();
        assertEquals(now + 3600000, a.getAlarmClockInfo().getTriggerTime());
        Intent extras = shadowOf(a.operation).getSavedIntent();
        assertEquals("dhuhr", extras.getStringExtra("prayer"));
        assertEquals(10, extras.getIntExtra("iqama", 0));
        assertEquals(now + 3600000, extras.getLongExtra("t", 0));

        Scheduler.cancelAll(app);
        assertTrue(alarms().isEmpty());
        // restore reads the list from the "sched" preferences, so it is written there by hand
        // after cancelAll.
        app.getSharedPreferences("sched", 0).edit().putString("list", list("adhan")).apply();
        Scheduler.restore(app);
        assertEquals(2, alarms().size());
    }

    @Test public void firedNotifyAlarmPostsReminderOthersStartAdhanService() throws Exception {
        Scheduler.scheduleAll(app, list("notify"));
        // Sending the PendingIntent and idling runs the receiver on the main looper.
        shadowOf(am).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        // The reminder uses the alarm id, 2, as its notification id and posts on the "info"
        // channel; a notify-only alarm starts no service.
        Notification n = shadowOf(nm).getNotification(2);
        assertEquals("info", n.getChannelId());
        assertEquals("b", n.extras.getString(Notification.EXTRA_TEXT));
        assertNull(shadowOf(app).getNextStartedService());

        // The same entries with sound "adhan": firing now starts AdhanService carrying the prayer
        // and iqama extras.
        Scheduler.scheduleAll(app, list("adhan"));
        shadowOf(am).peekNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(AdhanService.class.getName(), svc.getComponent().getClassName());
        assertEquals("dhuhr", svc.getStringExtra("prayer"));
        assertEquals(10, svc.getIntExtra("iqama", 0));
    }

    @Test public void bootRestoresStoredAlarmsAndKicksNextService() {
        // "next" holds an empty item list, which is enough for the boot path to start NextService.
        app.getSharedPreferences("sched", 0).edit().putString("list", list("adhan"))
                .putString("next", "{\"items\":[]}").apply();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, alarms().size());
        assertEquals(NextService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
