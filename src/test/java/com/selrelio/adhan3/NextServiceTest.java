/*
 * Robolectric tests for the ongoing next-prayer notification posted by NextService and for the
 * home-screen widget. next() writes a "next" schedule shaped like the one MainActivity.save
 * stores, with each entry given as minutes from the test's start time. kick() starts NextService
 * the way the app does and then delivers the start Android would send. The tests inflate the
 * notification's RemoteViews into a FrameLayout to read views by id, and they read the refresh
 * alarm from the AlarmManager shadow.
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
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 8, 9 and 10: the ongoing next-prayer notification, its sample, and the widget. */
@RunWith(RobolectricTestRunner.class)
public class NextServiceTest {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    final AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    /**
     * Fixed when the test instance is built; next() and every expected time are offsets from it.
     */
    final long now = System.currentTimeMillis();

    /** Stores a "next" schedule whose entries are minutes from now, with iqama minutes. */
    void next(int[] mins, int iq) throws Exception {
        // Names are taken by index, so mins may hold at most five entries.
        String[] n = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};
        JSONArray items = new JSONArray();
        // 60000L keeps the minute-to-millisecond product in long arithmetic.
        for (int i = 0; i < mins.length; i++)
            items.put(new JSONObject().put("name", n[i]).put("t", now + mins[i] * 60000L).put("iq", iq));
        app.getSharedPreferences("sched", 0).edit()
                .putString("next", new JSONObject().put("city", "مكة").put("items", items).toString()).apply();
    }

    /** Kicks the service as the app does and runs the start that Android would deliver. */
    void kick() {
        NextService.kick(app);
        Intent i = shadowOf(app).getNextStartedService();
        // A null intent means kick started nothing, and then the test delivers no start.
        if (i != null) Robolectric.buildService(NextService.class, i).create().startCommand(0, 1);
    }

    /**
     * Inflates the expanded layout of notification id so its child views can be found.
     */
    View big(int id) {
        return shadowOf(nm).getNotification(id).bigContentView.apply(app, new FrameLayout(app));
    }

    String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    @Test public void kickPostsOngoingNotificationWithTableAndRefreshAlarm() throws Exception {
        // Two entries are past and asr, one hour ahead, is the next prayer.
        next(new int[] {-300, -120, 60, 180, 300}, 0);
        kick();
        Notification n = shadowOf(nm).getNotification(NextService.NID);
        assertEquals("next3", n.getChannelId());
        assertEquals("الصلاة القادمة: العصر", n.extras.getString(Notification.EXTRA_TITLE));
        View v = big(NextService.NID);
        assertEquals("العصر", text(v, R.id.n_name));
        assertEquals(NextService.t12(now + 60 * 60000L), text(v, R.id.n_time));
        assertEquals(View.GONE, v.findViewById(R.id.n_next).getVisibility());
        assertEquals("الفجر", text(v, R.id.pn0));
        // The table cell shows the same formatted time with its spaces removed.
        assertEquals(NextService.t12(now + 60 * 60000L).replace(" ", ""), text(v, R.id.pt2));
        assertNotNull(n.contentView.apply(app, new FrameLayout(app)).findViewById(R.id.n_cd));
        // refresh just after ten minutes before the next prayer
        assertEquals(now + 50 * 60000L + 1000, shadowOf(am).peekNextScheduledAlarm().triggerAtTime, 5000);
    }

    @Test public void urgentCardAndIqamaPhase() throws Exception {
        // Dhuhr five minutes ahead falls inside the ten-minute window, so the time text switches
        // to the urgent wording.
        next(new int[] {-300, 5, 200, 300, 400}, 0);
        kick();
        assertTrue(text(big(NextService.NID), R.id.n_time).startsWith("أقل من ١٠ دقائق"));

        // Dhuhr two minutes past with iqama 15 is still within its iqama period. The card
        // therefore shows the iqama label and a second line naming asr as next.
        next(new int[] {-300, -2, 200, 300, 400}, 15);
        kick();
        View v = big(NextService.NID);
        assertEquals("الإقامة بعد أذان الظهر", text(v, R.id.n_label));
        assertEquals(View.VISIBLE, v.findViewById(R.id.n_next).getVisibility());
        assertTrue(text(v, R.id.n_next).contains("العصر"));
    }

    @Test public void ongoingOffCancelsNotificationAndAlarm() throws Exception {
        next(new int[] {60, 120, 180, 240, 300}, 0);
        kick();
        assertNotNull(shadowOf(nm).getNotification(NextService.NID));
        // Turning "ongoing" off and kicking again must remove both the notification and its
        // refresh alarm.
        app.getSharedPreferences("sched", 0).edit().putBoolean("ongoing", false).apply();
        kick();
        assertNull(shadowOf(nm).getNotification(NextService.NID));
        assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
    }

    @Test public void sampleNotificationPostsNineAndTen() {
        // test posts two sample notifications, ids 9 and 10, on the "test" channel; id 10's
        // expanded layout shows maghrib.
        NextService.test(app);
        Intent i = shadowOf(app).getNextStartedService();
        Robolectric.buildService(NextService.class, i).create().startCommand(0, 1);
        assertEquals("test", shadowOf(nm).getNotification(9).getChannelId());
        assertEquals("test", shadowOf(nm).getNotification(10).getChannelId());
        assertEquals("المغرب", text(big(10), R.id.n_name));
    }

    @Test public void widgetShowsNextPrayerOrOpenTheApp() throws Exception {
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(WidgetProvider.class, R.layout.widget_next);
        // Both entries are past, so the widget falls back to its app name and the prompt to open
        // the app.
        next(new int[] {-300, -200}, 0);   // nothing ahead
        WidgetProvider.update(app);
        View v = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals("المؤذن", text(v, R.id.widget_prayer));
        assertEquals("افتح التطبيق لتحديث المواقيت", text(v, R.id.widget_time));

        // Dhuhr 90 minutes ahead is next; the widget formats its time with the same t12 as the
        // notification.
        next(new int[] {-300, 90, 200, 300, 400}, 0);
        WidgetProvider.update(app);
        v = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
        assertEquals("الظهر", text(v, R.id.widget_prayer));
        assertEquals(NextService.t12(now + 90 * 60000L), text(v, R.id.widget_time));
        assertEquals("مكة", text(v, R.id.widget_city));
        // Clicking the widget root must open MainActivity.
        v.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
