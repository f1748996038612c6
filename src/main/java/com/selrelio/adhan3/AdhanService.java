/*
 * Runs alarm playback as a foreground service. Each normal start posts a high-importance alarm
 * notification carrying a stop action and a full-screen intent to AdhanActivity. It opens that
 * activity directly for the null, "adhan" and "short" sounds, then plays a bundled recording.
 * stopPlayback is the single exit: it broadcasts DONE, cancels pending timers, releases the
 * player, removes the notification and stops the service. It is reached from a STOP intent, audio
 * completion, the short timer or any playback error.
 */
package com.selrelio.adhan3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** يشغّل صوت الأذان ويُظهر إشعار المقدمة ثم يفتح شاشة الأذان الكاملة. */
public class AdhanService extends Service {
    static final String STOP = "com.example.adhan.STOP";
    static final String DONE = "com.example.adhan.DONE";
    MediaPlayer mediaPlayer;
    /**
     * Bound to the main looper, so the delayed short-adhan stop runs on the same thread as the
     * player callbacks.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A STOP start returns before any notification is posted and ends the service through
        // stopPlayback.
        if (intent != null && STOP.equals(intent.getAction())) { stopPlayback(); return START_NOT_STICKY; }

        String title = intent != null ? intent.getStringExtra("title") : null;
        String body = intent != null ? intent.getStringExtra("body") : null;
        String sound = intent != null ? intent.getStringExtra("sound") : null;
        String prayer = intent != null ? intent.getStringExtra("prayer") : null;   // اسم الصلاة للصوت

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Recreating an existing channel ID changes nothing but its name and description, so
        // creating it on every start is harmless.
        nm.createNotificationChannel(new NotificationChannel("adhan3", "الأذان", NotificationManager.IMPORTANCE_HIGH));
        // Distinct request codes (99, 0, 1) keep the three PendingIntents from replacing each
        // other; the full-screen one takes each new alert's extras.
        PendingIntent stop = PendingIntent.getService(this, 99,
                new Intent(this, AdhanService.class).setAction(STOP), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        // Forwards "t" and "iqama" so the activity computes the same iqama deadline. A null intent
        // gives now and 0, which means no countdown.
        Intent fullIntent = new Intent(this, AdhanActivity.class)
                .putExtra("title", title).putExtra("body", body).putExtra("prayer", prayer)
                .putExtra("t", intent != null ? intent.getLongExtra("t", System.currentTimeMillis()) : System.currentTimeMillis())
                .putExtra("iqama", intent != null ? intent.getIntExtra("iqama", 0) : 0)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT makes this PendingIntent carry the newest alert's extras instead of
        // the first one's.
        PendingIntent full = PendingIntent.getActivity(this, 1, fullIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = new Notification.Builder(this, "adhan3")
                .setSmallIcon(R.drawable.ic_stat).setContentTitle(title != null ? title : "الأذان")
                .setContentText(body != null ? body : "").setContentIntent(open)
                .setCategory(Notification.CATEGORY_ALARM).setFullScreenIntent(full, true)
                .addAction(new Notification.Action.Builder(null, "إيقاف", stop).build());
        // Called before playback starts, so the service meets the startForeground obligation that
        // comes with startForegroundService.
        startForeground(7, b.build());

        // For any other sound value, only the notification's full-screen intent can show the
        // screen; playback below still runs.
        if (sound == null || "adhan".equals(sound) || "short".equals(sound)) {
            try { startActivity(fullIntent); } catch (Exception ignored) {}
        }
        // Only "short" truncates playback; every other value plays the whole recording.
        play("short".equals(sound), prayer);
        return START_NOT_STICKY;
    }

    void play(boolean shortAdhan, String prayer) {
        try {
            // Releases any previous player, so a new alarm arriving during playback replaces the
            // current audio.
            if (mediaPlayer != null) mediaPlayer.release();
            mediaPlayer = new MediaPlayer();
            // أذان الفجر الخاص إن وُجد، وإلا أذان المدينة
            AssetFileDescriptor fd;
            if ("fajr".equals(prayer)) {
                // The fajr recording is optional: a failed open leaves fd null and falls through
                // to the default recording.
                try { fd = getAssets().openFd("www/audio/fajr.ogg"); } catch (Exception e) { fd = null; }
            } else {
                fd = null;
            }
            // If the default asset also fails to open, the exception reaches the outer catch and
            // ends the service through stopPlayback.
            if (fd == null) fd = getAssets().openFd("www/audio/madinah.ogg");
            mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            float vol = MainActivity.volume(getSharedPreferences("sched", MODE_PRIVATE));
            mediaPlayer.setVolume(vol, vol);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() { @Override public void onCompletion(MediaPlayer mp) { stopPlayback(); } });
            mediaPlayer.prepare();
            mediaPlayer.start();
            // If the audio finishes first, stopPlayback clears this pending stop, so it never runs
            // twice.
            if (shortAdhan) handler.postDelayed(new Runnable() { @Override public void run() { stopPlayback(); } }, 12000);
        } catch (Exception e) { stopPlayback(); }
    }

    void stopPlayback() {
        // Sent on every call, including the STOP and error paths, so the activity always hides its
        // stop button.
        sendBroadcast(new Intent(DONE).setPackage(getPackageName()));
        handler.removeCallbacksAndMessages(null);
        // stop() can throw in states such as the error state; the catch keeps release() running
        // regardless.
        if (mediaPlayer != null) { try { mediaPlayer.stop(); } catch (Exception ignored) {} mediaPlayer.release(); mediaPlayer = null; }
        stopForeground(true); stopSelf();
    }

    /**
     * Covers the case where the system destroys the service without stopPlayback running.
     */
    @Override public void onDestroy() { if (mediaPlayer != null) { mediaPlayer.release(); mediaPlayer = null; } super.onDestroy(); }
}
