/*
 * Re-establishes the fetch alarm when this receiver gets a broadcast. It queues one work item to
 * the nested BackgroundFetchServiceStart, and that service's onHandleWork just calls
 * BackgroundFetchBroadcastReceiver.SetAlarm().
 */
package me.firecracker.common.local_notif;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;

public class BackgroundFetchBroadcastReceiverStart extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent names BackgroundFetchService, but the work is routed by the class given to
        // enqueueWork, and onHandleWork ignores the intent's contents.
        Intent i = new Intent(context, BackgroundFetchService.class);
        BackgroundFetchServiceStart.enqueueWork(context, i);
    }

    public static class BackgroundFetchServiceStart extends JobIntentService {

        @Override
        public void onCreate() {
            super.onCreate();
        }

        @Override
        protected void onHandleWork(@NonNull Intent intent) {
            // Runs on the JobIntentService worker thread; calling it repeatedly is harmless,
            // because SetAlarm replaces the earlier alarm.
            BackgroundFetchBroadcastReceiver.SetAlarm();
        }

        public static void enqueueWork(Context context, Intent work) {
            enqueueWork(context, BackgroundFetchServiceStart.class, 1000, work);
        }
    }
}
