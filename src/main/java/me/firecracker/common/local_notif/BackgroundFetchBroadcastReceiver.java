/*
 * Drives the repeating background fetch. SetAlarm schedules a wake-up broadcast to this receiver
 * every BackgroundFetchManager.intervalMillis. Each broadcast is then handed to
 * BackgroundFetchService, which does the actual work.
 */
package me.firecracker.common.local_notif;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import me.firecracker.common.TheApp;
import me.firecracker.common.utils.FileUtils;

public class BackgroundFetchBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, BackgroundFetchService.class);
        // The work is queued to a JobIntentService rather than done here, because onReceive runs
        // briefly on the main thread.
        BackgroundFetchService.enqueueWork(context, i);
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent each time, so a second
     * call replaces the existing alarm instead of adding another. With the default of 7,200,000
     * ms, the first trigger is two hours from now and later ones follow every two hours, waking
     * the device if it is asleep.
     */
    public static void SetAlarm() {
        if (TheApp.isTesting()) FileUtils.saveStringToDebugAppendFile("notif", "BackgroundFetchBroadcastReceiver.SetAlarm " + BackgroundFetchManager.intervalMillis);

        Context context = TheApp.getStaticApplicationContext();

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, BackgroundFetchBroadcastReceiver.class);

        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent
                .FLAG_UPDATE_CURRENT);
        am.setRepeating(AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis() + BackgroundFetchManager.intervalMillis,
                BackgroundFetchManager.intervalMillis, pi);
    }
}
