/*
 * Shows a full-screen alert over the lock screen when a prayer alarm fires. It reads the prayer
 * key, the start time and the iqama delay from its launch Intent. onCreate builds the whole view
 * tree in code, then starts the tick Runnable, which reschedules itself every 500 ms to refresh
 * the clock and, when an iqama time was derived, the countdown; 90 seconds after iqama it finishes
 * the activity. A receiver for AdhanService.DONE hides the stop button when playback ends.
 * onDestroy removes both the pending tick and the receiver.
 */
package com.selrelio.adhan3;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** الشاشة الكاملة التي تظهر أثناء الأذان وفي وقت الإقامة (تعمل فوق شاشة القفل وتشغّل الشاشة). */
public class AdhanActivity extends Activity {

    Button stop;
    TextView iqLabel, countdown, clock;
    Button logBtn;
    String prayer, day;
    boolean adhanDone = false;
    /**
     * Zero means unset. iqamaAt stays zero when no countdown applies; finishAt becomes nonzero
     * only once iqama time has been reached.
     */
    long iqamaAt = 0, finishAt = 0;
    /**
     * Created during construction on the main thread, so every tick runs on the UI thread and can
     * touch views directly.
     */
    final Handler handler = new Handler();

    /**
     * Maps the five known prayer keys to display names and returns null for null or any other key.
     * Callers treat null as "not a prayer alert", which means no iqama, no log button and a
     * generic headline.
     */
    static String name(String p) {
        if (p == null) return null;
        switch (p) {
            case "fajr":    return "الفجر";
            case "dhuhr":   return "الظهر";
            case "asr":     return "العصر";
            case "maghrib": return "المغرب";
            case "isha":    return "العشاء";
        }
        return null;
    }

    /**
     * Fires whenever AdhanService.stopPlayback runs. That covers audio completion, the short-adhan
     * timer, the stop action and a playback error.
     */
    final BroadcastReceiver done = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            adhanDone = true;                    // انتهى نداء الأذان أو أوقف يدوياً
            if (stop != null) stop.setVisibility(View.GONE);
        }
    };

    final Runnable tick = new Runnable() {
        @Override public void run() {
            long now = System.currentTimeMillis();
            clock.setText(new SimpleDateFormat("hh:mm", Locale.US).format(new Date(now)));
            if (iqamaAt > 0) {
                // Rounds the remaining time up to whole seconds, so 1 ms left still shows 00:01.
                // For example, 61500 ms gives (61500 + 999) / 1000 = 62, which shows as "01:02".
                long s = (iqamaAt - now + 999) / 1000;
                if (s > 0) {                       // قبل وقت الإقامة: عدّاد تنازلي
                    iqLabel.setText("الإقامة بعد");
                    countdown.setText(String.format(Locale.US, "%02d:%02d", s / 60, s % 60));
                } else {                           // عند وقت الإقامة
                    iqLabel.setText("حان وقت الإقامة");
                    countdown.setText("🕌");
                    // Set only on the first tick at or past iqama time, so the 90 s window starts
                    // from that tick and later ticks do not push it forward.
                    if (finishAt == 0) finishAt = now + 90000;
                }
            }
            // تُغلق الشاشة نفسها بعد 90 ثانية من وقت الإقامة
            if (finishAt > 0 && now >= finishAt) { finish(); return; }
            // Reached only when not finishing. Without an iqama time, finishAt never leaves zero,
            // so the screen stays until it is closed.
            handler.postDelayed(this, 500);
        }
    };

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setShowWhenLocked(true);                 // فوق شاشة القفل
        setTurnScreenOn(true);                   // يشغل الشاشة المنطفئة
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent in = getIntent();
        prayer = in.getStringExtra("prayer");   // الصلاة التي يخص تنبيهها
        day = PrayerLog.today();                // يوم فتح الشاشة
        // Defaults to the launch moment when the extra is absent, so both the shown time and the
        // iqama deadline count from then.
        long when = in.getLongExtra("t", System.currentTimeMillis());
        int iq = in.getIntExtra("iqama", 0);
        // Converts minutes to an absolute deadline; for example, iq = 15 gives when + 900000 ms.
        // Only a known prayer gets a countdown.
        if (iq > 0 && name(prayer) != null) iqamaAt = when + iq * 60000;
        String title = in.getStringExtra("title");
        String body = in.getStringExtra("body");
        String prayerName = name(prayer);

        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setFitsSystemWindows(true);
        /* الخلفية: بطاقة مرسومة من NextService */
        scroll.setBackground(new BitmapDrawable(
                getResources(), NextService.card(540, 1080, false)));
        getWindow().setStatusBarColor(0xFF13A070);
        getWindow().setNavigationBarColor(0xFF1E1E70);

        final float d = getResources().getDisplayMetrics().density;
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        // Converts 20 dp and 28 dp to pixels; at density 2.0 they become 40 and 56 px.
        int px = (int) (20 * d), py = (int) (28 * d);
        box.setPadding(px, py, px, py);
        box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);  // اتجاه من اليمين لليسار للعربية
        scroll.addView(box, new FrameLayout.LayoutParams(-1, -1));

        box.addView(line("🕌", 48, false));

        // A known prayer gets the fixed headline. Otherwise the title extra is used, with a
        // default when that is null as well.
        box.addView(line(prayerName != null ? "حان الآن وقت صلاة" : (title != null ? title : "الأذان"), 20, false));
        if (prayerName != null) {
            box.addView(line(prayerName, 54, true));
            Calendar c = Calendar.getInstance(); c.setTimeInMillis(when);
            int h = c.get(Calendar.HOUR_OF_DAY);
            // Uses 12-hour display: hour 0 shows as 12 with the morning suffix, and 13:05 shows as
            // "1:05" with the evening suffix.
            box.addView(line(String.format(Locale.US, "%d:%02d %s", h % 12 == 0 ? 12 : h % 12,
                    c.get(Calendar.MINUTE), h < 12 ? "ص" : "م"), 24, false));
        }
        // Created unconditionally because tick writes to it on every run.
        clock = line("", 64, true);
        clock.setTypeface(Typeface.DEFAULT_BOLD);
        box.addView(clock);

        if (body != null && body.length() > 0) box.addView(line(body, 16, false));

        /* زر تسجيل الصلاة */
        if (prayerName != null) {
            logBtn = new Button(this);
            logBtn.setAllCaps(false);
            logBtn.setTextSize(18);
            logBtn.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
                // Writes the negation of the stored state, so each tap flips it. day was fixed in
                // onCreate, so a screen left open past midnight still logs the day it opened.
                PrayerLog.set(AdhanActivity.this, day, prayer,
                        !PrayerLog.has(AdhanActivity.this, day, prayer));   // تسجيل / تراجع
                paintLog();
            }});
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.topMargin = 28;
            box.addView(logBtn, lp);
            // Must run after logBtn exists, because paintLog dereferences it. Both happen only
            // when prayerName != null.
            paintLog();
        }

        // These views exist only under the same iqamaAt > 0 condition that tick checks, so tick
        // never touches them while they are null.
        if (iqamaAt > 0) {                       // عدّاد الإقامة الحيّ
            iqLabel = line("الإقامة بعد", 20, false);
            countdown = line("", 56, true);
            countdown.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
            lp.topMargin = 24;
            box.addView(iqLabel, lp);
            box.addView(countdown);
        }

        stop = new Button(this);
        stop.setText("إيقاف الأذان");
        stop.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // Does not close the screen. The service's stopPlayback broadcasts DONE back, and the
            // receiver then hides this button.
            startService(new Intent(AdhanActivity.this, AdhanService.class)
                    .setAction(AdhanService.STOP));   // إيقاف يُشعر الخدمة لإسكات الصوت
        }});
        // One params object is shared by both the stop and close buttons, so any change to it
        // affects both.
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
        bp.topMargin = 32;
        box.addView(stop, bp);

        Button close = new Button(this);
        close.setText("إغلاق");
        close.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            finish();
        }});
        box.addView(close, bp);

        setContentView(scroll);
        // The first run is synchronous, so the clock is filled before the first frame; each run
        // then schedules the next 500 ms later.
        tick.run();                              // يبدأ عدّاد الإقامة الحيّ/الساعة
        // The overload with an export flag exists from API 33. With it, the receiver takes only
        // broadcasts from this app, matching the package-targeted DONE.
        if (Build.VERSION.SDK_INT < 33) registerReceiver(done, new IntentFilter(AdhanService.DONE));
        else registerReceiver(done, new IntentFilter(AdhanService.DONE), Context.RECEIVER_NOT_EXPORTED);
    }

    /** يحدّث نص زر التسجيل ولونه حسب حالة الصلاة (مسجّلة أم لا) */
    void paintLog() {
        // Re-reads the stored state on every call, so after each toggle the button reflects what
        // PrayerLog holds rather than a local copy.
        boolean on = PrayerLog.has(this, day, prayer);
        logBtn.setText(on ? "✓ سُجّلت الصلاة (اضغط للتراجع)" : "تسجيل الصلاة: صلّيتُها");
        logBtn.setTextColor(on ? 0xFF0B5D3B : 0xFFFFFFFF);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(40);
        background.setColor(on ? 0xFFFFFFFF : 0xFF1F8A5B);
        background.setStroke(3, 0xFFFFFFFF);
        logBtn.setBackground(background);
    }

    /**
     * sp is the text size in sp. Padding is in raw pixels.
     */
    TextView line(String s, int sp, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s); t.setTextSize(sp); t.setTextColor(0xFFFFFFFF);
        t.setGravity(Gravity.CENTER);
        if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(0, 10, 0, 10);
        return t;
    }

    @Override protected void onDestroy() {
        // Stops the self-posting loop so it cannot touch views after destruction.
        // unregisterReceiver throws if the receiver was never registered, which the catch absorbs.
        handler.removeCallbacks(tick);
        try { unregisterReceiver(done); } catch (Exception ignored) {}
        super.onDestroy();
    }
}
