/*
 * Robolectric tests for AdhanService, AdhanActivity and PrayerLog. Service tests start
 * AdhanService with sound, prayer, title, time and iqama extras. They then check notification id
 * 7, the activity it launches, the MediaPlayer state and whether a DONE broadcast went out,
 * advancing the main looper so playback and timers run. Screen tests build AdhanActivity directly
 * and drive its buttons and its iqamaAt and finishAt fields. The media info set before each test
 * makes every sound last 60 seconds, and the timing assertions depend on that length.
 */
package com.selrelio.adhan3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** Jobs 4, 5 and 6: the adhan plays, its screen, and the prayer log. */
@RunWith(RobolectricTestRunner.class)
public class AdhanTest {
    final Application app = RuntimeEnvironment.getApplication();
    final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before public void media() {
        // Every data source reports a 60000 ms duration with no preparation delay, so the shadow
        // player plays for exactly one minute.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    /**
     * Creates the service and delivers one start with start id 1, returning the instance so its
     * mediaPlayer can be inspected. Every call uses t 1000 and iqama 10.
     */
    AdhanService start(String sound, String prayer) {
        Intent i = new Intent(app, AdhanService.class).putExtra("sound", sound).putExtra("prayer", prayer)
                .putExtra("title", "أذان").putExtra("t", 1000L).putExtra("iqama", 10);
        return Robolectric.buildService(AdhanService.class, i).create().startCommand(0, 1).get();
    }

    /**
     * True when any broadcast sent so far had the DONE action; broadcasts accumulate, so a later
     * check also sees earlier ones.
     */
    boolean doneSent() {
        for (Intent i : shadowOf(app).getBroadcastIntents()) if (AdhanService.DONE.equals(i.getAction())) return true;
        return false;
    }

    @Test public void adhanPlaysWithNotificationAndScreenUntilItEnds() {
        // The assertion on the player below expects this stored 40 to become a left volume of 0.4.
        app.getSharedPreferences("sched", 0).edit().putInt("volume", 40).apply();
        AdhanService s = start("adhan", "fajr");   // no fajr.ogg: falls back to madinah.ogg
        Notification n = shadowOf(nm).getNotification(7);
        assertEquals("adhan3", n.getChannelId());
        assertNotNull(n.fullScreenIntent);
        assertEquals("إيقاف", n.actions[0].title.toString());
        Intent screen = shadowOf(app).getNextStartedActivity();
        assertEquals(AdhanActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals(10, screen.getIntExtra("iqama", 0));
        assertTrue(s.mediaPlayer.isPlaying());
        assertEquals(0.4f, shadowOf(s.mediaPlayer).getLeftVolume(), 0.001f);

        // 61 seconds runs past the 60-second duration from the media info provider, so completion
        // has been handled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));   // the sound ends
        assertNull(s.mediaPlayer);
        assertNull(shadowOf(nm).getNotification(7));
        assertTrue(doneSent());

        // A later alert's full-screen intent carries that alert's prayer, not the first one's.
        start("adhan", "maghrib");
        // Two levels of shadowing: first the notification's PendingIntent, then the Intent saved
        // inside it.
        assertEquals("maghrib", shadowOf(shadowOf(nm).getNotification(7).fullScreenIntent).getSavedIntent().getStringExtra("prayer"));
    }

    @Test public void shortAdhanIsCutAfter12sAndStopEndsPlayback() {
        AdhanService s = start("short", "dhuhr");
        // At 11 s the short sound is still under its 12 s cut. Two more seconds, 13 s in total,
        // pass the cut.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(s.mediaPlayer.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(s.mediaPlayer);
        assertTrue(doneSent());

        s = start("adhan", "asr");
        // A STOP intent delivered to the same instance with start id 2 must release the player and
        // remove notification 7 without any looper idling.
        s.onStartCommand(new Intent(AdhanService.STOP), 0, 2);
        assertNull(s.mediaPlayer);
        assertNull(shadowOf(nm).getNotification(7));
    }

    @Test public void notifySoundOpensNoScreen() {
        // With "notify" the sound still plays, but no activity is launched.
        AdhanService s = start("notify", "asr");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(s.mediaPlayer.isPlaying());
    }

    /**
     * Concatenates the text of every TextView in the tree depth first, each followed by "|". A
     * TextView's own children are not visited, and buttons count as text because they are
     * TextViews.
     */
    static String texts(View v) {
        if (v instanceof TextView) return ((TextView) v).getText() + "|";
        StringBuilder b = new StringBuilder();
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) b.append(texts(((android.view.ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    @Test public void adhanScreenCountsToIqamaLogsStopsAndCloses() {
        // now serves as the adhan time. With iqama 2 the countdown starts near two minutes, and
        // the 0[12]:ss pattern allows for seconds lost during setup.
        long now = System.currentTimeMillis();
        ActivityController<AdhanActivity> c = Robolectric.buildActivity(AdhanActivity.class,
                new Intent(app, AdhanActivity.class).putExtra("prayer", "asr").putExtra("t", now)
                        .putExtra("iqama", 2).putExtra("body", "مكة")).setup();
        AdhanActivity a = c.get();
        String shown = texts(a.getWindow().getDecorView());
        assertTrue(shown, shown.contains("العصر") && shown.contains("مكة"));
        assertEquals("الإقامة بعد", a.iqLabel.getText().toString());
        assertTrue(a.countdown.getText().toString().matches("0[12]:[0-5]\\d"));
        assertFalse(a.clock.getText().toString().isEmpty());

        // The log button toggles: the first click marks asr for today and the second clears it.
        a.logBtn.performClick();
        assertTrue(PrayerLog.has(app, PrayerLog.today(), "asr"));
        a.logBtn.performClick();
        assertFalse(PrayerLog.has(app, PrayerLog.today(), "asr"));

        a.stop.performClick();
        assertEquals(AdhanService.STOP, shadowOf(app).getNextStartedService().getAction());
        // No service runs in this test, so DONE is broadcast by hand; the screen reacts by hiding
        // its stop button.
        app.sendBroadcast(new Intent(AdhanService.DONE).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.stop.getVisibility());

        // At iqama time the label changes, and 90 s later the screen closes itself.
        a.iqamaAt = now - 1;
        // Idling 500 ms lets the screen's periodic update see the moved iqamaAt; the assertions
        // need that update to run within the half second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("حان وقت الإقامة", a.iqLabel.getText().toString());
        assertFalse(a.isFinishing());
        // Moving finishAt into the past stands in for the 90 seconds, so the next update closes
        // the screen.
        a.finishAt = System.currentTimeMillis() - 1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(a.isFinishing());
    }

    @Test public void closeButtonFinishes() {
        // With no extras at all the screen still opens.
        AdhanActivity a = Robolectric.buildActivity(AdhanActivity.class, new Intent(app, AdhanActivity.class)).setup().get();
        assertNull(a.logBtn);   // no prayer: no log button and no countdown
        assertNull(a.iqLabel);
        android.view.ViewGroup box = (android.view.ViewGroup) a.stop.getParent();
        // The close button is located by position, as the view right after stop in the same
        // parent.
        TextView close = (TextView) box.getChildAt(box.indexOfChild(a.stop) + 1);
        assertEquals("إغلاق", close.getText().toString());
        close.performClick();
        assertTrue(a.isFinishing());
    }

    @Test public void prayerLogMarksUnmarksAndKeeps400Days() {
        PrayerLog.set(app, "20300101", "fajr", true);
        assertTrue(PrayerLog.has(app, "20300101", "fajr"));
        assertFalse(PrayerLog.has(app, "20300101", "isha"));
        PrayerLog.set(app, "20300101", "fajr", false);
        assertFalse(PrayerLog.has(app, "20300101", "fajr"));

        java.util.Calendar c = java.util.Calendar.getInstance();
        c.set(2025, 0, 1);
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.US);
        // 20300101 was written first yet survives, while the 2025 dates are dropped, so pruning
        // ranks dates by their value, not by when they were written.
        for (int i = 0; i < 401; i++) { PrayerLog.set(app, f.format(c.getTime()), "asr", true); c.add(java.util.Calendar.DAY_OF_YEAR, 1); }
        assertFalse(PrayerLog.has(app, "20250101", "asr"));   // the oldest two of 402 dates are dropped
        assertFalse(PrayerLog.has(app, "20250102", "asr"));
        assertTrue(PrayerLog.has(app, "20250103", "asr"));
        assertTrue(PrayerLog.all(app).contains("20300101"));
    }
}
