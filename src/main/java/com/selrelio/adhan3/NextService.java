/*
 * Builds and maintains an ongoing foreground notification that counts down to the next time in the
 * JSON schedule stored under "next" in the "sched" preferences. kick and stop are the entry
 * points: kick starts the service with ACTION_REFRESH when the notification is enabled and a
 * schedule exists, and otherwise stop cancels the refresh alarm, the service and the notification.
 * onStartCommand posts a compact notification from make to enter the foreground, replaces it with
 * a custom-view version, then sets one alarm through refreshPi for the next moment the display
 * must change. make picks the target (an open iqama window's end or the next item), and fill and
 * card render the custom views. iqamaItem and nextTime re-parse the same stored JSON on each call.
 */
package com.selrelio.adhan3;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.IBinder;
import android.os.SystemClock;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Persistent notification showing a countdown to the next prayer time and
 * today's schedule, kept up by its own foreground service and notification
 * channel.
 */
public class NextService extends Service {

    /**
     * onStartCommand deletes OLD_CHANNEL on every start; make posts the regular notification only
     * on CHANNEL.
     */
    static final String OLD_CHANNEL = "next";
    static final String CHANNEL = "next3";
    /**
     * The same id is used by startForeground, by the follow-up notify and by stop's cancel, so
     * each replaces or removes one notification; the test path uses 9 and 10 so it never
     * overwrites it.
     */
    static final int NID = 8;
    static final String ACTION_REFRESH = "com.selrelio.adhan.NEXT_REFRESH";

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Uses the default time zone on a 12-hour clock where 0 and 12 both show as 12: 13:05 gives
     * h=13, 13%12=1, "1:05" plus the suffix for h>=12, while 00:07 gives "12:07" with the suffix
     * for h<12. Locale.US keeps the digits Western.
     */
    public static String t12(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        int h = c.get(Calendar.HOUR_OF_DAY), m = c.get(Calendar.MINUTE);
        return String.format(Locale.US, "%d:%02d", (h % 12 == 0) ? 12 : h % 12, m) +
               (h < 12 ? " ص" : " م");
    }

    /**
     * Compares year and day-of-year in the default time zone, so the same day-of-year in different
     * years is not a match.
     */
    static boolean sameDay(long a, long b) {
        Calendar ca = Calendar.getInstance(), cb = Calendar.getInstance();
        ca.setTimeInMillis(a); cb.setTimeInMillis(b);
        return ca.get(Calendar.YEAR) == cb.get(Calendar.YEAR) &&
               ca.get(Calendar.DAY_OF_YEAR) == cb.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * The fixed request code 55, the same component and action and FLAG_UPDATE_CURRENT make every
     * call return a matching PendingIntent, so stop can cancel the alarm set in onStartCommand by
     * building a new one.
     */
    static PendingIntent refreshPi(Context c) {
        return PendingIntent.getForegroundService(c, 55, new Intent(c, NextService.class)
                .setAction(ACTION_REFRESH), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** (Re)show the ongoing next-prayer notification, or stop if disabled. */
    public static void kick(Context c) {
        // A missing "ongoing" counts as enabled; a null "next" means no schedule has been saved
        // yet.
        SharedPreferences p = c.getSharedPreferences("sched", Context.MODE_PRIVATE);
        if (p.getBoolean("ongoing", true) && p.getString("next", null) != null) {
            // The platform can refuse a foreground start; the failure is swallowed and any
            // existing notification is left as it was.
            try { c.startForegroundService(new Intent(c, NextService.class).setAction(ACTION_REFRESH)); }
            catch (Exception ignored) { }
        } else stop(c);
    }

    /**
     * The alarm is cancelled first so a pending refresh cannot restart the service after it has
     * been stopped.
     */
    static void stop(Context c) {
        ((AlarmManager) c.getSystemService(ALARM_SERVICE)).cancel(refreshPi(c));
        // The notification is cancelled explicitly after stopping, since stopService alone is not
        // relied on to remove it.
        c.stopService(new Intent(c, NextService.class));
        ((NotificationManager) c.getSystemService(NOTIFICATION_SERVICE)).cancel(NID);
        // keep the home-screen widget in step
        WidgetProvider.update(c);
    }

    /**
     * Looks up a resource id by name at runtime; it returns 0 when no such resource exists.
     */
    static int rid(Context c, String type, String name) {
        return c.getResources().getIdentifier(name, type, c.getPackageName());
    }

    /* ---- card bitmap (diagonal gradient, crescent + star pattern) ---- */
    static Bitmap card(int w, int h, boolean urgent) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(b);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        // diagonal gradient from the top-right to the bottom-left corner
        int[] cols = urgent
                ? new int[]{0xFFB3261E, 0xFF6B1F3A, 0xFF2A1450}
                : new int[]{0xFF13B07A, 0xFF0B6A7A, 0xFF2A2A8A};
        // The gradient runs from (w,0) to (0,h), with stops at 0, 0.55 and 1; the urgent flag
        // swaps in the first palette.
        p.setShader(new LinearGradient(w, 0, 0, h, cols, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
        cv.drawRect(0, 0, w, h, p);
        // Clearing the shader lets the following setColor calls take effect.
        p.setShader(null);
        // soft top-left + bottom-right sheen for depth
        p.setColor(0x22FFFFFF);
        // Both sheen circles are sized from h and hang partly off the canvas, so only soft arcs
        // show.
        cv.drawCircle(w * 0.12f, h * 0.15f, h * 0.9f, p);
        p.setColor(0x1AFFD36B);
        cv.drawCircle(w * 0.95f, h * 1.05f, h * 0.8f, p);
        // faint eight-point star tile pattern
        p.setStyle(Paint.Style.STROKE);
        // The stroke scales with width and never drops below 1.5px: w=900 gives 900/450 = 2.0.
        p.setStrokeWidth(Math.max(1.5f, w / 450f));
        p.setColor(0x26FFE08A);
        // The tile is a ninth of the longer side. For 900x440, T=100 and s=30, so each star is two
        // 60px squares. The loops start at T/2 and run up to T past the edges, giving ten columns
        // (50..950) and five rows (50..450).
        float T = Math.max(w, h) / 9f, s = T * 0.3f;
        for (float x = T / 2; x < w + T; x += T)
            for (float y = T / 2; y < h + T; y += T) {
                // save/restore keeps each tile's translate and rotate from piling up onto the next
                // tile.
                cv.save(); cv.translate(x, y);
                cv.drawRect(-s, -s, s, s, p);
                cv.rotate(45); cv.drawRect(-s, -s, s, s, p);
                cv.restore();
            }
        // The crescent and ribbon below are filled shapes, not outlines.
        p.setStyle(Paint.Style.FILL);
        // crescent emblem (only when the card is not taller than wide)
        if (h <= w) {
            // A faint disc is drawn, then a disc in the middle gradient colour is offset right and
            // up over it, leaving a crescent. Both sizes fill requests (900x440, 900x230) satisfy
            // h<=w, so the emblem is drawn in every current call.
            p.setColor(0x33FFE08A); cv.drawCircle(w * 0.20f, h * 0.5f, h * 0.30f, p);
            p.setColor(cols[1]); p.setAlpha(255); cv.drawCircle(w * 0.20f + h * 0.10f, h * 0.50f - h * 0.04f, h * 0.27f, p);
        }
        // top accent ribbon in gold tones
        p.setShader(new LinearGradient(0, 0, w, 0, new int[]{0xFFFFD36B, 0xFFFFF1B8, 0xFFE9B84A}, null, Shader.TileMode.CLAMP));
        // The ribbon is 3.5% of the height, for example 15.4px on the 440px card.
        cv.drawRect(0, 0, w, h * 0.035f, p);
        return b;
    }

    /**
     * Fills one RemoteViews. The compact view (wide false) gets only the header and countdown and
     * returns before the schedule rows. JSON errors propagate to make's catch.
     */
    private void fill(RemoteViews v, String label, String name, String time, long elapsedBase,
                      boolean urgent, boolean wide, String nextLine,
                      JSONArray items, long nextT) throws Exception {
        // A fresh bitmap goes into the RemoteViews on every rebuild: 440px high for the expanded
        // view, 230px for the compact one.
        v.setImageViewBitmap(rid(this, "id", "n_bg"), card(900, wide ? 440 : 230, urgent));
        v.setTextViewText(rid(this, "id", "n_label"), label);
        v.setTextViewText(rid(this, "id", "n_name"), name);
        v.setTextViewText(rid(this, "id", "n_time"), urgent ? "أقل من ١٠ دقائق  •  " + time : time);
        // live countdown to the target; the base is an elapsed-realtime value
        // converted from the wall-clock target when the notification was built
        int cd = rid(this, "id", "n_cd");
        v.setChronometerCountDown(cd, true);
        // With countdown on, the Chronometer shows elapsedBase minus elapsedRealtime and ticks on
        // its own, so the service never has to re-post each second.
        v.setChronometer(cd, elapsedBase, null, true);
        v.setTextColor(cd, urgent ? 0xFFFFD6D0 : 0xFFFFE9A8);
        if (!wide) return;
        // n_next is only made visible when a line is supplied; otherwise the layout's default
        // visibility stays.
        if (nextLine != null) { v.setTextViewText(rid(this, "id", "n_next"), nextLine); v.setViewVisibility(rid(this, "id", "n_next"), View.VISIBLE); }
        // the five prayers
        String[] prayers = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};
        // The highlighted name belongs to the item whose time equals nextT exactly; if several
        // match, the last one wins.
        String nextName = null;
        for (int j = 0; j < items.length(); j++) {
            JSONObject o = items.getJSONObject(j);
            if (o.getLong("t") == nextT) nextName = o.getString("name");
        }
        // The five rows fill in fixed order. Each takes the first item with the same name on the
        // same calendar day as nextT, or "--". If nextT is tomorrow's first prayer, every row
        // shows tomorrow's times where present.
        for (int k = 0; k < 5; k++) {
            v.setTextViewText(rid(this, "id", "pn" + k), prayers[k]);
            String t = "--";
            for (int j = 0; j < items.length(); j++) {
                JSONObject o = items.getJSONObject(j);
                if (prayers[k].equals(o.getString("name")) && sameDay(o.getLong("t"), nextT)) {
                    // drop the space before the "ص"/"م" suffix
                    t = t12(o.getLong("t")).replace(" ص", "ص").replace(" م", "م"); break;
                }
            }
            v.setTextViewText(rid(this, "id", "pt" + k), t);
            // highlight the upcoming prayer
            boolean cur = prayers[k].equals(nextName);
            // The highlight goes by name, so the row matching the nextT item turns gold.
            v.setTextColor(rid(this, "id", "pn" + k), cur ? 0xFFFFE08A : 0xFFEAFFF5);
            v.setTextColor(rid(this, "id", "pt" + k), cur ? 0xFFFFE08A : 0xFFFFFFFF);
        }
    }

    /**
     * Builds one notification: expanded selects custom views over the native chronometer, and test
     * substitutes a sample schedule. Any failure while building the content falls back to a plain
     * title and text.
     */
    Notification make(SharedPreferences p, boolean expanded, boolean test, String ch) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The channel is recreated on every call. Android ignores importance changes to an
        // existing channel, so the first creation's importance sticks.
        NotificationChannel c = new NotificationChannel(ch,
                test ? "تجربة الإشعار" : "الصلاة القادمة", test ? NotificationManager.IMPORTANCE_DEFAULT
                                                               : NotificationManager.IMPORTANCE_LOW);
        c.setSound(null, null); c.enableVibration(false); c.setShowBadge(false);
        c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        nm.createNotificationChannel(c);

        // Only the regular notification is ongoing. setOnlyAlertOnce stops the repeated posts from
        // onStartCommand from alerting again.
        Notification.Builder b = new Notification.Builder(this, ch)
                .setSmallIcon(rid(this, "drawable", "ic_stat"))
                .setColor(Color.parseColor("#0B5D3B"))
                .setOngoing(!test).setOnlyAlertOnce(true)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setCategory(Notification.CATEGORY_STATUS)
                .setContentIntent(PendingIntent.getActivity(this, 0,
                        new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE));
        try {
            // now is read once so every comparison and conversion below agrees.
            long now = System.currentTimeMillis();
            String title, sub, text, nextLine = null; long t;
            JSONArray items; long nextT;
            if (test) {
                // sample schedule for the test notification
                items = new JSONArray();
                String[] n = {"الفجر", "الظهر", "العصر", "المغرب", "العشاء"};
                // These are minutes since midnight: 17*60+43 = 1063 splits into hour 17 and minute
                // 43.
                int[] mins = {5 * 60 + 8, 12 * 60, 15 * 60 + 10, 17 * 60 + 43, 19 * 60 + 2};
                Calendar day = Calendar.getInstance();
                // Zeroing seconds and milliseconds puts each sample time exactly on its minute.
                day.set(Calendar.SECOND, 0); day.set(Calendar.MILLISECOND, 0);
                for (int i = 0; i < 5; i++) {
                    day.set(Calendar.HOUR_OF_DAY, mins[i] / 60); day.set(Calendar.MINUTE, mins[i] % 60);
                    items.put(new JSONObject().put("name", n[i]).put("t", day.getTimeInMillis()));
                }
                // sample iqama target a little over nine minutes from now
                title = "الإقامة بعد أذان"; sub = "المغرب"; t = now + 9 * 60000 + 12000;
                text = "الساعة " + t12(t);
                nextLine = "الصلاة القادمة: العشاء  7:02 م";
                nextT = items.getJSONObject(3).getLong("t"); // المغرب -> highlighted
            } else {
                // With no stored schedule, "{}" has no "items", so getJSONArray throws and the
                // catch shows the fallback text.
                JSONObject nx = new JSONObject(p.getString("next", "{}"));
                items = nx.getJSONArray("items"); JSONObject next = null;
                // The first item in array order that is later than now is taken; nextTime applies
                // the same rule, so the alarm and the display agree.
                for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getLong("t") > now) { next = items.getJSONObject(i); break; }
                // When every item is in the past, a prompt without a countdown is returned.
                if (next == null) {
                    b.setContentTitle("المؤذن").setContentText("افتح التطبيق لتحديث مواقيت الصلاة");
                    return b.build();
                }
                nextT = next.getLong("t");
                // Iqama phase: count down to the active prayer's iqama
                JSONObject iq = iqamaItem(p);
                if (iq != null) {
                    title = "الإقامة بعد أذان " + iq.getString("name");
                    t = iq.getLong("t") + iq.getInt("iq") * 60000L;
                    text = "الساعة " + t12(t);
                    sub = "الإقامة";
                    // show the NEXT adhan under the countdown (same layout)
                    nextLine = "الصلاة القادمة: " + next.getString("name") + "  " + t12(nextT);
                } else {
                    t = nextT;
                    title = "الصلاة القادمة"; sub = next.getString("name");
                    text = t12(nextT);
                }
            }
            b.setContentTitle(title + ": " + sub).setContentText(text);
            if (!expanded) {
                // small style + native countdown
                b.setWhen(t).setShowWhen(true).setUsesChronometer(true).setChronometerCountDown(true);
            } else {
                // expanded = custom RemoteViews with a live Chronometer countdown
                b.setWhen(t).setShowWhen(false);  // countdown lives in the Chronometer, not <when>
                // Urgency is only re-evaluated on a rebuild, which is why onStartCommand sets an
                // alarm just after T-10min.
                boolean urgent = (t - now) <= 10 * 60000L;
                // convert the wall-clock target to an elapsed-realtime base
                long baseET = SystemClock.elapsedRealtime() + (t - now);
                RemoteViews sm = new RemoteViews(getPackageName(), rid(this, "layout", "notif_small"));
                RemoteViews big = new RemoteViews(getPackageName(), rid(this, "layout", "notif_big"));
                // Both views share the same base, so the compact and expanded countdowns match.
                fill(sm, title, sub, text, baseET, urgent, false, null, items, nextT);
                fill(big, title, sub, text, baseET, urgent, true, nextLine, items, nextT);
                b.setStyle(new Notification.DecoratedCustomViewStyle())
                        .setCustomContentView(sm).setCustomBigContentView(big);
            }
        } catch (Throwable e) { b.setContentTitle("المؤذن").setContentText("افتح التطبيق لتحديث مواقيت الصلاة"); }
        return b.build();
    }

    /** One-shot sample notification. */
    static void test(Context c) {
        // Same as kick, but with the test action, which onStartCommand handles separately.
        try { c.startForegroundService(new Intent(c, NextService.class).setAction("com.selrelio.adhan.NEXT_TEST")); }
        catch (Throwable ignored) { }
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences p = getSharedPreferences("sched", MODE_PRIVATE);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The "next" channel is removed on every start, so the notification only ever lives on
        // CHANNEL.
        try { nm.deleteNotificationChannel(OLD_CHANNEL); } catch (Throwable ignored) { }
        // A null intent takes the regular path.
        if (intent != null && "com.selrelio.adhan.NEXT_TEST".equals(intent.getAction())) {
            // one-shot sample: promote (small view) + update (expanded)
            try { startForeground(9, make(p, false, true, "test"), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE); }
            catch (Throwable e) { try { startForeground(9, make(p, false, true, "test")); } catch (Throwable ignored) { } }
            // The expanded sample is posted under its own id, 10.
            try { nm.notify(10, make(p, true, true, "test")); } catch (Throwable ignored) { }
            // Leaves the foreground but keeps notification 9 on screen.
            stopForeground(false);
            // After the sample, the regular notification is resumed through kick or the service
            // ends.
            if (p.getString("next", null) != null && p.getBoolean("ongoing", true))
                kick(this);
            else
                stopSelf();
            return START_NOT_STICKY;
        }
        // stop also cancels the pending refresh alarm and removes the notification.
        if (!p.getBoolean("ongoing", true) || p.getString("next", null) == null) { stop(this); stopSelf(); return START_NOT_STICKY; }
        // If the typed startForeground throws, the untyped overload is tried with the same
        // notification.
        try { startForeground(NID, make(p, false, false, CHANNEL), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE); }
        catch (Throwable e) { try { startForeground(NID, make(p, false, false, CHANNEL)); } catch (Throwable ignored) { } }
        // replace it with the custom-view version; its Chronometer keeps ticking
        try { nm.notify(NID, make(p, true, false, CHANNEL)); } catch (Throwable ignored) { }
        // No per-second refresh: only an alarm so the title/subject flips when a
        // prayer passes.
        try {
            // Example: at 12:00 with the next item at 12:30, the alarm is 12:20:01 (the urgent
            // restyle); at 12:25 it is 12:30:01 (the hand-off).
            long now = System.currentTimeMillis();
            long next = nextTime(p);
            long earliest = Long.MAX_VALUE;
            if (next > 0) {
                // re-render at T-10min for the urgent restyle, and just past T to
                // hand off to the next prayer.
                if (next - 10 * 60000L > now) earliest = Math.min(earliest, next - 10 * 60000L + 1000);
                // The extra second lands the rebuild after the target, so nextTime and make move
                // on to the following item.
                earliest = Math.min(earliest, next + 1000);
            }
            // while an iqama window is open, re-render at its end so the
            // notification flips back to the next adhan.
            JSONObject iq = iqamaItem(p);
            // An open iqama window ends at t + iq minutes; the refresh one second later flips the
            // display back to the next adhan.
            if (iq != null) earliest = Math.min(earliest, iq.getLong("t") + iq.getInt("iq") * 60000L + 1000);
            // With no target at all, the service refreshes again in 30 minutes.
            if (earliest == Long.MAX_VALUE) earliest = now + 30 * 60000L;
            AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
            // The exact idle-permitting alarm can throw when exact alarms are not allowed; the
            // inexact set is then used.
            try { am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, earliest, refreshPi(this)); }
            catch (Throwable e) { am.set(AlarmManager.RTC_WAKEUP, earliest, refreshPi(this)); }
        } catch (Throwable ignored) { }
        try { WidgetProvider.update(this); } catch (Throwable ignored) { }
        // The service is not recreated after being killed; the alarm and kick restart it.
        return START_NOT_STICKY;
    }

    /** The prayer whose IQAMA window (t .. t+iq min) is active right now, or null. */
    static JSONObject iqamaItem(SharedPreferences p) {
        // Returns the first item whose window [t, t+iq min) contains now; items with no or zero iq
        // are skipped. Errors yield null.
        try {
            JSONArray items = new JSONObject(p.getString("next", "{}")).getJSONArray("items");
            long now = System.currentTimeMillis();
            for (int i = 0; i < items.length(); i++) {
                JSONObject o = items.getJSONObject(i);
                int iq = o.optInt("iq", 0);
                long t = o.getLong("t");
                // With t=18:00 and iq=10, this holds from 18:00:00 up to but not including
                // 18:10:00.
                if (iq > 0 && t <= now && now < t + iq * 60000) return o;
            }
        } catch (Exception ignored) { }
        return null;
    }

    static long nextTime(SharedPreferences p) {
        // Returns the first later item time in array order, or 0 when none exists or parsing
        // fails; onStartCommand checks next > 0 for that reason.
        try {
            JSONArray items = new JSONObject(p.getString("next", "{}")).getJSONArray("items");
            long now = System.currentTimeMillis();
            for (int i = 0; i < items.length(); i++) {
                long t = items.getJSONObject(i).getLong("t");
                if (t > now) return t;
            }
        } catch (Exception ignored) { }
        return 0;
    }
}
