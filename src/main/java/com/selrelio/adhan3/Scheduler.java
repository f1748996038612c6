/*
 * Schedules prayer notifications as alarm-clock alarms through AlarmManager, each firing a
 * broadcast to AlarmReceiver. scheduleAll cancels the stored list, saves the new JSON list in the
 * "sched" preferences, then registers each entry whose trigger time is still ahead. restore
 * registers the stored list again without changing it. Each entry's "id" is also its PendingIntent
 * request code, so cancelling and registering must use the same id.
 */
package com.selrelio.adhan3;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Notifications use AlarmManager (setAlarmClock). Multiple future alarms,
 *  stored in prefs so restore() can re-register them. */
public class Scheduler {
    static final String PREFS = "sched", KEY = "list";

    /**
     * Builds the broadcast for one alarm. Extras do not take part in PendingIntent matching, so
     * cancelAll can pass null and still match. FLAG_UPDATE_CURRENT replaces the extras of an
     * existing intent with the same id.
     */
    static PendingIntent pi(Context c, int id, Intent extra) {
        Intent i = new Intent(c, AlarmReceiver.class);
        if (extra != null) i.putExtras(extra);
        return PendingIntent.getBroadcast(c, id, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void cancelAll(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        try {
            // A parse failure jumps to the catch and skips the remaining cancels, but the stored
            // key is still removed below.
            JSONArray a = new JSONArray(p.getString(KEY, "[]"));
            for (int i = 0; i < a.length(); i++)
                am.cancel(pi(c, a.getJSONObject(i).getInt("id"), null));
        } catch (Exception ignored) {}
        p.edit().remove(KEY).apply();
    }

    /** list = [{id,t,title,body,sound,prayer,iqama}] **/
    public static void scheduleAll(Context c, String listJson) {
        // Cancelling first means ids missing from the new list do not stay registered.
        cancelAll(c);
        // The whole list is saved before filtering, past entries included, so restore filters it
        // again against its own current time.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY, listJson).apply();
        try { register(c, listJson); } catch (Exception ignored) {}
    }

    static void register(Context c, String listJson) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        long now = System.currentTimeMillis();
        // shown intent = open the app
        PendingIntent show = PendingIntent.getActivity(c, 0,
                new Intent(c, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        try {
            JSONArray a = new JSONArray(listJson);
            for (int i = 0; i < a.length(); i++) {
                JSONObject o = a.getJSONObject(i);
                long trigger = o.getLong("t");
                // Past or current times are skipped, so a list made earlier only registers its
                // remaining entries.
                if (trigger <= now) continue;
                Intent extra = new Intent();
                extra.putExtra("id", o.getInt("id"));
                extra.putExtra("title", o.optString("title"));
                extra.putExtra("body", o.optString("body"));
                extra.putExtra("sound", o.optString("sound", "adhan"));
                extra.putExtra("prayer", o.optString("prayer"));
                extra.putExtra("t", trigger);
                extra.putExtra("iqama", o.optInt("iqama", 0));
                // The show intent opens MainActivity when the user taps the alarm-clock info.
                AlarmManager.AlarmClockInfo info = new AlarmManager.AlarmClockInfo(trigger, show);
                am.setAlarmClock(info, pi(c, o.getInt("id"), extra));
            }
        } catch (Exception ignored) {}
    }

    /** re-registers stored alarms */
    public static void restore(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String list = p.getString(KEY, null);
        if (list != null) register(c, list);
    }
}
