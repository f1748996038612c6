package com.selrelio.adhan3;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Attendance (prayer checklist) store: date(yyyyMMdd) → { key: 1 }.
 * Default is NOT prayed; a mark records that the key HAS been prayed.
 * Capped to 400 days.
 */
public class PrayerLog {

    public static String all(Context c) {
        return c.getSharedPreferences("plog", Context.MODE_PRIVATE).getString("log", "{}");
    }

    /** True when the key HAS been marked prayed for that day. Default false. */
    public static boolean has(Context c, String date, String key) {
        try {
            JSONObject data = new JSONObject(all(c));
            // A missing day, a missing key or a malformed store all read as not prayed.
            return data.getJSONObject(date).optInt(key, 0) == 1;
        } catch (Exception e) { return false; }
    }

    public static void set(Context c, String date, String key, boolean v) {
        try {
            JSONObject data = new JSONObject(all(c));
            JSONObject day = data.optJSONObject(date);
            if (day == null) day = new JSONObject();
            // Unmarking removes the key but keeps the day entry, even when it is empty. That entry
            // still counts toward the 400-date cap.
            if (v) day.put(key, 1); else day.remove(key);
            data.put(date, day);
            if (data.length() > 400) { // keep the last 400 dates
                ArrayList<String> ks = new ArrayList<>();
                for (Iterator<String> it = data.keys(); it.hasNext();) ks.add(it.next());
                // yyyyMMdd strings sort lexically in date order, so the oldest dates are dropped
                // first. With 402 dates, the two oldest go.
                Collections.sort(ks);
                for (int i = 0; i < ks.size() - 400; i++) data.remove(ks.get(i));
            }
            c.getSharedPreferences("plog", Context.MODE_PRIVATE).edit().putString("log", data.toString()).apply();
        } catch (Exception ignored) { }
    }

    /** Today's date as yyyyMMdd (local). */
    public static String today() {
        // Locale.US keeps ASCII digits so keys sort and match consistently.
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }
}
