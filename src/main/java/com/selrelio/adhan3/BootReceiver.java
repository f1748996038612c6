/*
 * On any broadcast it receives, runs Scheduler.restore, ignoring anything it throws so that
 * NextService.kick still runs afterwards.
 */
package com.selrelio.adhan3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** يُعيد تسجيل المنبّهات القادمة بعد إقلاع الجهاز. */
public class BootReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context ctx, Intent i) {
        try {
            Scheduler.restore(ctx);
        } catch (Exception e) {}
        NextService.kick(ctx);
    }
}
