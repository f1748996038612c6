/*
 * Fills the home-screen widget from the "next" JSON in the same "sched" preferences, read as
 * {items:[{t,name}], city}. update builds one RemoteViews for each placed widget instance. view
 * shows the first item, in stored order, whose time is later than now, with a running countdown to
 * it.
 */
package com.selrelio.adhan3;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/** homescreen widget: shows next prayer + live countdown */
public class WidgetProvider extends AppWidgetProvider {
    @Override public void onUpdate(Context c, AppWidgetManager mgr, int[] ids) { update(c); }

    public static void update(Context c) {
        try {
            AppWidgetManager mgr = AppWidgetManager.getInstance(c);
            ComponentName cn = new ComponentName(c, WidgetProvider.class);
            int[] ids = mgr.getAppWidgetIds(cn);
            // No placed instances means nothing to update.
            if (ids == null || ids.length == 0) return;
            SharedPreferences p = c.getSharedPreferences("sched", Context.MODE_PRIVATE);
            for (int id : ids) mgr.updateAppWidget(id, view(c, p));
        } catch (Exception ignored) {}
    }

    static RemoteViews view(Context c, SharedPreferences p) {
        RemoteViews rv = new RemoteViews(c.getPackageName(), R.layout.widget_next);
        Intent open = new Intent(c, MainActivity.class);
        rv.setOnClickPendingIntent(R.id.widget_root, PendingIntent.getActivity(c, 0, open,
                PendingIntent.FLAG_IMMUTABLE));
        try {
            // When "next" is missing it reads as "{}", so getJSONArray throws and the catch shows
            // the fallback text.
            JSONObject next = new JSONObject(p.getString("next", "{}"));
            JSONArray items = next.getJSONArray("items");
            long now = System.currentTimeMillis(); long nt = 0; JSONObject np = null;
            for (int i = 0; i < items.length(); i++) {
                long t = items.getJSONObject(i).getLong("t");
                // The loop stops at the first future time, so it relies on items being in
                // ascending order.
                if (t > now) { np = items.getJSONObject(i); nt = t; break; }
            }
            // The list is empty or every item is past. The widget shows a prompt to open the app
            // and a stopped chronometer.
            if (np == null) {
                rv.setTextViewText(R.id.widget_prayer, "المؤذن");
                rv.setTextViewText(R.id.widget_time, "افتح التطبيق لتحديث المواقيت");
                rv.setTextViewText(R.id.widget_city, "");
                rv.setChronometer(R.id.widget_cd, SystemClock.elapsedRealtime(), null, false);
                return rv;
            }
            rv.setTextViewText(R.id.widget_prayer, np.getString("name"));
            rv.setTextViewText(R.id.widget_time, NextService.t12(nt));
            rv.setTextViewText(R.id.widget_city, next.optString("city", ""));
            // The chronometer base uses the elapsedRealtime clock, so the remaining wall-clock
            // time is added to it. For example, now 10:00:00 and nt 10:15:00 give base = elapsed +
            // 900000, so the countdown starts at 15:00.
            long base = SystemClock.elapsedRealtime() + (nt - now);
            rv.setChronometer(R.id.widget_cd, base, null, true);
            rv.setChronometerCountDown(R.id.widget_cd, true);
        } catch (Exception e) {
            rv.setTextViewText(R.id.widget_prayer, "المؤذن");
            rv.setTextViewText(R.id.widget_time, "");
            rv.setTextViewText(R.id.widget_city, "");
        }
        return rv;
    }
}
