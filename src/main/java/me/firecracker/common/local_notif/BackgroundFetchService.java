/*
 * A JobIntentService that runs one background fetch per queued work item. onHandleWork runs on the
 * service's worker thread and calls BackgroundFetchManager.performFetch(), ignoring the intent.
 */
package me.firecracker.common.local_notif;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

public class BackgroundFetchService extends JobIntentService {
    final Handler mHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        Log.e("BackgroundFetchService", "Service trigger");
        Alarming();
    }

    public static void enqueueWork(Context context, Intent work) {
        // Job id 1000 identifies this class's work to JobIntentService; the same id must be used
        // for every enqueue to this class.
        enqueueWork(context, BackgroundFetchService.class, 1000, work);
    }

    private void Alarming() {
        BackgroundFetchManager.getInstance().performFetch();
    }
}
