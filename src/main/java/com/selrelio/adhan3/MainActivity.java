/*
 * Builds the settings screen in code and turns the five entered prayer times into stored alarm
 * data. onCreate fills every field from the preferences file named by Scheduler.PREFS. save()
 * reads the fields back and validates them, then builds a ten-entry alarm list for today and
 * tomorrow and a time-sorted "next" schedule. It hands the list to Scheduler.scheduleAll and then
 * starts NextService through kick. The Save button runs save(), and onCreate runs it again once an
 * isha time is stored. KEYS and SOUNDS give the index order shared by the time fields, the alarm
 * ids and the radio button ids.
 */
package com.selrelio.adhan3;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONObject;

/** الشاشة الرئيسية: مواقيت اليوم والإعدادات؛ الحفظ يُجدول المنبّهات ويحدّث الإشعار الدائم والويدجت. */
public class MainActivity extends Activity {

    /**
     * Prayer keys in day order; index k is the field times[k], the preference key for that time
     * and the k part of each alarm id.
     */
    static final String[] KEYS = {"fajr", "dhuhr", "asr", "maghrib", "isha"};
    /**
     * Stored sound values; position i belongs to radio button id i + 1, so this order must match
     * soundNames in onCreate.
     */
    static final String[] SOUNDS = {"adhan", "short", "notify"};
    final EditText[] times = new EditText[5];
    EditText iqama, city;
    RadioGroup sound;
    CheckBox ongoing;
    SeekBar volume;
    /**
     * Assigned in onCreate; save() and volume reads depend on it being set first.
     */
    SharedPreferences p;

    /** مستوى صوت الأذان من 0 إلى 1، كما حُفظ في هذه الشاشة (0 إلى 100). */
    static float volume(SharedPreferences p) {
        // The default of 100 gives full volume when nothing was saved; a stored 40 yields 0.4f.
        return p.getInt("volume", 100) / 100f;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        p = getSharedPreferences(Scheduler.PREFS, MODE_PRIVATE);

        ScrollView scroll = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels, e.g. 32 px at density 2.0.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);  // اتجاه من اليمين لليسار للعربية
        scroll.addView(box);

        // The empty default leaves a time blank on first launch, and save() refuses a blank time.
        for (int k = 0; k < 5; k++)
            times[k] = field(box, AdhanActivity.name(KEYS[k]) + " (HH:mm)", p.getString(KEYS[k], ""),
                    InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
        iqama = field(box, "الإقامة بعد (دقائق)", String.valueOf(p.getInt("iqama", 0)), InputType.TYPE_CLASS_NUMBER);
        city = field(box, "المدينة", p.getString("city", ""), InputType.TYPE_CLASS_TEXT);

        box.addView(label("التنبيه"));
        sound = new RadioGroup(this);
        String[] soundNames = {"أذان كامل", "أذان قصير", "إشعار فقط"};
        for (int i = 0; i < 3; i++) {
            RadioButton r = new RadioButton(this);
            r.setId(i + 1);
            r.setText(soundNames[i]);
            sound.addView(r);
        }
        // Maps the stored value back to its button by index plus one, e.g. "short" at index 1
        // checks button 2.
        sound.check(Arrays.asList(SOUNDS).indexOf(p.getString("sound", "adhan")) + 1);
        box.addView(sound);

        ongoing = new CheckBox(this);
        ongoing.setText("إشعار دائم بالصلاة القادمة");
        ongoing.setChecked(p.getBoolean("ongoing", true));
        box.addView(ongoing);

        box.addView(label("مستوى صوت الأذان"));
        volume = new SeekBar(this);
        volume.setMax(100);
        volume.setProgress(p.getInt("volume", 100));
        box.addView(volume);

        Button save = new Button(this);
        save.setText("حفظ");
        // The success toast shows only when save() returns true; a bad time already raised its own
        // toast inside save().
        save.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (save()) Toast.makeText(MainActivity.this, "تم حفظ المواقيت وجدولتها", Toast.LENGTH_SHORT).show();
        }});
        box.addView(save);

        Button test = new Button(this);
        test.setText("تجربة الإشعار");
        test.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            NextService.test(MainActivity.this);
        }});
        box.addView(test);

        setContentView(scroll);

        // المواقيت المحفوظة تُجدول من جديد عند كل فتح
        if (p.contains(KEYS[4])) save();
        // The permission is requested at runtime only from API 33. "asked" is written before the
        // request, so the prompt appears at most once even if it is refused.
        if (Build.VERSION.SDK_INT >= 33 && !p.getBoolean("asked", false)
                && checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            p.edit().putBoolean("asked", true).apply();
            requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 1);
        }
    }

    /**
     * Builds the alarm list for today and tomorrow ([{id,t,title,body,sound,prayer,iqama}]) and
     * the "next" schedule sorted by t, stores both with the settings, then schedules them. A time
     * that is not HH:mm refuses the whole save.
     */
    boolean save() {
        // All writes go through this one editor, which is applied only after every check has
        // passed. A refused save leaves every stored value unchanged, and the stored isha key only
        // ever comes from a complete save.
        SharedPreferences.Editor e = p.edit();
        String[] hhmm = new String[5];
        for (int k = 0; k < 5; k++) {
            String s = hhmm[k] = times[k].getText().toString().trim();
            // Accepts H:mm or HH:mm from 0:00 to 23:59; "7:05" passes, while "24:00" and an empty
            // string fail.
            if (!s.matches("([01]?\\d|2[0-3]):[0-5]\\d")) {
                Toast.makeText(this, "أدخل وقت " + AdhanActivity.name(KEYS[k]) + " بصيغة HH:mm", Toast.LENGTH_LONG).show();
                return false;
            }
            e.putString(KEYS[k], s);
        }
        int iq;
        // Blank or non-numeric input counts as 0 minutes.
        try { iq = Integer.parseInt(iqama.getText().toString().trim()); } catch (Exception ex) { iq = 0; }
        String cityName = city.getText().toString().trim();
        // The button id minus one indexes SOUNDS, e.g. button 3 gives "notify".
        String snd = SOUNDS[sound.getCheckedRadioButtonId() - 1];
        JSONArray list = new JSONArray();
        ArrayList<JSONObject> items = new ArrayList<>();
        try {
            // Two days of five prayers with id d * 5 + k + 1, so today's fajr is 1 and tomorrow's
            // isha is 10. Times already past today stay in the list.
            for (int d = 0; d < 2; d++)
                for (int k = 0; k < 5; k++) {
                    String[] hm = hhmm[k].split(":");
                    // A fresh Calendar for each entry starts at the current moment. Adding d days
                    // before setting hour and minute keeps tomorrow's date right across month and
                    // year ends.
                    Calendar c = Calendar.getInstance();
                    c.add(Calendar.DAY_OF_YEAR, d);
                    c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hm[0]));
                    c.set(Calendar.MINUTE, Integer.parseInt(hm[1]));
                    // Zeroing seconds and milliseconds puts t exactly on the entered minute.
                    c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
                    String name = AdhanActivity.name(KEYS[k]);
                    list.put(new JSONObject().put("id", d * 5 + k + 1).put("t", c.getTimeInMillis())
                            .put("title", "حان وقت صلاة " + name)
                            .put("body", cityName.isEmpty() ? "" : "حسب توقيت " + cityName)
                            .put("sound", snd).put("prayer", KEYS[k]).put("iqama", iq));
                    // A lighter copy for the next-prayer display, holding the name, time and iqama
                    // minutes.
                    items.add(new JSONObject().put("name", name).put("t", c.getTimeInMillis()).put("iq", iq));
                }
            // Times entered out of day order, such as isha before maghrib, still come out
            // chronological here. The alarm list keeps id order.
            items.sort(Comparator.comparingLong(o -> o.optLong("t")));
            e.putString("next", new JSONObject().put("city", cityName).put("items", new JSONArray(items)).toString());
        } catch (Exception ex) { return false; }
        // The settings are written in the same apply as the times, so the stored times and
        // settings change together.
        e.putInt("iqama", iq).putString("city", cityName).putString("sound", snd)
                .putBoolean("ongoing", ongoing.isChecked()).putInt("volume", volume.getProgress()).apply();
        Scheduler.scheduleAll(this, list.toString());
        // Runs after the apply, so the in-memory preferences already hold the new "next" value
        // when the service is started.
        NextService.kick(this);
        return true;
    }

    /**
     * Adds a caption and then an editable field to box, returning the field so the caller can keep
     * a reference.
     */
    EditText field(LinearLayout box, String title, String value, int type) {
        box.addView(label(title));
        EditText t = new EditText(this);
        t.setInputType(type);
        t.setText(value);
        box.addView(t);
        return t;
    }

    TextView label(String s) {
        TextView t = new TextView(this);
        t.setText(s);
        // 16 raw pixels of top padding, not scaled by density like the box padding.
        t.setPadding(0, 16, 0, 0);
        return t;
    }
}
