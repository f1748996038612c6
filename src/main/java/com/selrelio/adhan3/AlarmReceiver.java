/*
 * Dispatches a fired alarm by its "sound" extra. "notify" posts a dismissible reminder on a
 * default-importance channel and returns. Any other value, or none, forwards every extra to
 * AdhanService as a foreground service start.
 */
package com.selrelio.adhan3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** يُطلق المنبّه في وقته: إما يبدأ خدمة الأذان، أو يعرض إشعار تذكير. */
public class AlarmReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent intent) {
        String sound = intent.getStringExtra("sound");
        if (sound == null) sound = "adhan";

        if ("notify".equals(sound)) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("info", "تذكيرات", NotificationManager.IMPORTANCE_DEFAULT));
            Notification.Builder nb = new Notification.Builder(ctx, "info")
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentTitle(intent.getStringExtra("title"))
                    .setContentText(intent.getStringExtra("body"))
                    .setContentIntent(PendingIntent.getActivity(ctx, 0,
                        new Intent(ctx, MainActivity.class), PendingIntent.FLAG_IMMUTABLE))
                    .setAutoCancel(true);
            // The "id" extra, default 1, picks the notification slot: reminders with distinct ids
            // stack, and one with the same id replaces the last.
            nm.notify(intent.getIntExtra("id", 1), nb.build());
            return;
        }

        // غير التذكير: تشغيل خدمة الأذان في المقدمة
        Intent svc = new Intent(ctx, AdhanService.class);
        // Copies all extras, including "t", "iqama", "prayer" and "sound", which the service and
        // the activity read.
        svc.putExtras(intent);
        ctx.startForegroundService(svc);
    }
}
