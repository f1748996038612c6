/*
 * Robolectric tests for MainActivity.save and the state it leaves behind. screen() opens the
 * activity and fills in the five times, the iqama, the city and the volume. The tests then call
 * save() directly and inspect the "sched" preferences, the AlarmManager shadow and the NextService
 * start it requests. A second check reopens the screen to confirm the fields reload from what was
 * stored.
 */
package com.selrelio.adhan3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 1: the main screen stores the settings and schedules alarms and the ongoing notification. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The tests assume this file name matches Scheduler.PREFS, the file the activity opens.
     */
    final SharedPreferences p = app.getSharedPreferences("sched", Context.MODE_PRIVATE);
    final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

    /**
     * Expects exactly five times in KEYS order; iqama 15, the city and volume 40 are fixed.
     */
    MainActivity screen(String... times) {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int k = 0; k < 5; k++) a.times[k].setText(times[k]);
        a.iqama.setText("15");
        a.city.setText("مكة");
        a.volume.setProgress(40);
        return a;
    }

    @Test public void saveSchedulesAlarmsNextAndOngoingNotification() throws Exception {
        MainActivity a = screen("04:30", "12:05", "15:30", "18:10", "19:40");
        assertTrue(a.save());

        JSONArray list = new JSONArray(p.getString("list", "[]"));
        assertEquals(10, list.length());
        int future = 0;
        for (int i = 0; i < 10; i++) if (list.getJSONObject(i).getLong("t") > System.currentTimeMillis()) future++;
        // Today's past prayers stay in the list but are not scheduled. All five of tomorrow's are
        // ahead whatever the time of day, so at least five are future.
        assertTrue(future >= 5);
        assertEquals(future, shadowOf(am).getScheduledAlarms().size());
        // The list keeps id order, so entry 0 is today's fajr whatever the current time.
        assertEquals("fajr", list.getJSONObject(0).getString("prayer"));
        assertEquals(15, list.getJSONObject(0).getInt("iqama"));

        JSONObject next = new JSONObject(p.getString("next", "{}"));
        assertEquals("مكة", next.getString("city"));
        JSONArray items = next.getJSONArray("items");
        assertEquals(10, items.length());
        // t strictly increases across both days.
        for (int i = 1; i < 10; i++) assertTrue(items.getJSONObject(i - 1).getLong("t") < items.getJSONObject(i).getLong("t"));
        assertEquals("الفجر", items.getJSONObject(0).getString("name"));
        assertEquals(0.4f, MainActivity.volume(p), 0.001f);

        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(NextService.class.getName(), svc.getComponent().getClassName());
        // kick only queues a start; the test delivers that start itself so the notification is
        // posted.
        Robolectric.buildService(NextService.class, svc).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(NextService.NID));

        // Opening the screen again shows the saved values.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("12:05", again.times[1].getText().toString());
        assertEquals(40, again.volume.getProgress());
    }

    @Test public void emptyOrMalformedTimeIsRefused() {
        // An empty field and "24:00" each fail the pattern at dhuhr, the second of the five, so
        // the toast names that prayer.
        for (String bad : new String[] {"", "24:00"}) {
            MainActivity a = screen("04:30", bad, "15:30", "18:10", "19:40");
            assertFalse(a.save());
            assertTrue(ShadowToast.getTextOfLatestToast().contains("الظهر"));
        }
        // No save succeeded, and onCreate skips its save when no isha time is stored, so no alarms
        // and no "next" exist.
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
        assertFalse(p.contains("next"));
    }
}
