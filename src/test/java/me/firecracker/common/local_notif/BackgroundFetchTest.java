/*
 * Robolectric tests that drive the background reminder by hand, against a ReplacementServer
 * started per test and stopped in tearDown. fire sends the alarm's PendingIntent and delivers the
 * recorded broadcast to the manifest receivers. It then takes the single queued job and runs its
 * service on a worker thread. Between firings, the test ages the app's last-run time by
 * reflection, moves the device zone to a chosen hour and changes server state. This checks each
 * gate the job keeps: app in use, night hour, and once per day. The boot test follows the same
 * path from BOOT_COMPLETED to the start service and the alarm it sets.
 */
package me.firecracker.common.local_notif;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.lang.reflect.Field;
import java.time.ZonedDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;

import me.firecracker.common.Model.User;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.dailyreview.TaskRows;
import me.firecracker.dailyreview.TestHost;
import server.MainScreenState;
import server.ReplacementServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The alarm the main screen sets wakes the receiver, whose job fetches today's to-dos and their
 * questions and posts the reminder; after a reboot the boot receiver's job sets the alarm again.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundFetchTest {
    /**
     * Expected repeat interval: 2 × 60 × 60 × 1000 = 7,200,000 ms. The same value ages the
     * last-run time by exactly one interval.
     */
    private static final long TWO_HOURS = 2 * 60 * 60 * 1000;
    private ReplacementServer server;

    @After
    public void tearDown() {
        // Only the alarm test starts a server. The boot test leaves the field null, hence the
        // check.
        if (server != null) server.stop();
    }

    @Test
    public void alarmFetchesTodaysTasksAndPostsTheReminder() throws Exception {
        server = TestHost.startServer();
        MainActivity main = TestHost.signIn("student@mail.example", "secret123");
        // Waiting for the loaded dashboard ensures the main screen has set its alarm before
        // alarm() demands exactly one.
        TestHost.waitFor("dashboard", () -> TaskRows.texts(main).contains("2 more questions to refresh"));

        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        assertEquals(TWO_HOURS, alarm.interval);
        assertEquals(BackgroundFetchBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // While the app is in use the job fetches nothing.
        fire(alarm);
        // Just after sign-in the app still counts as in use, so this firing posts nothing.
        assertNull(notification());

        // Two hours later, with the app unused, but at night: nothing either.
        setLastRunTime(System.currentTimeMillis() - TWO_HOURS);
        // With the app idle, 23:00 local time is still a night hour, so this firing posts nothing
        // either.
        localHour(23);
        fire(alarm);
        assertNull(notification());

        // In the afternoon the job fetches the day's to-dos, with a task the server added since.
        MainScreenState.assign(server, 1, 320, "get_ahead", 113, 115);
        // At 15:00 local time, with the app idle and a task assigned on the server since sign-in,
        // the job should fetch and post.
        localHour(15);
        fire(alarm);
        TestHost.waitFor("notification", () -> notification() != null);
        // The stored assignment 320 now has its two questions, which shows the job fetched the
        // questions and not only the task list.
        assertEquals(2, User.getCurrentUser().getAssignmentById(320).getQuestionsCount());
        Notification n = notification();
        assertEquals("Your daily Pathology patient case is ready. Can you diagnose it?",
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The reminder opens MainActivity on question set 304. The default of -1 makes a missing
        // extra fail this check.
        assertEquals(304, open.getIntExtra("QUESTION_SET_ID", -1));

        // Once a day only.
        notificationManager().cancelAll();
        // Notifications were cleared, so a second post would show here. None comes, because the
        // job posts once a day.
        fire(alarm);
        assertNull(notification());
    }

    @Test
    public void bootSetsTheAlarmAgain() throws Exception {
        // No alarm exists at the start, so the alarm found later can only come from the boot path.
        assertTrue(shadowOf(alarmManager()).getScheduledAlarms().isEmpty());
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        TestHost.settle(100);
        deliverBroadcasts();
        JobInfo job = takeJob();
        // The boot receiver queues the start service, not the fetch service itself.
        assertEquals(BackgroundFetchBroadcastReceiverStart.BackgroundFetchServiceStart.class.getName(), job.getService().getClassName());
        BackgroundFetchBroadcastReceiverStart.BackgroundFetchServiceStart service =
                Robolectric.buildService(BackgroundFetchBroadcastReceiverStart.BackgroundFetchServiceStart.class).create().get();
        // Runs the start job on the test thread. Its work is to schedule the repeating alarm
        // checked next.
        service.onHandleWork(new Intent(context(), BackgroundFetchService.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarm();
        assertEquals(TWO_HOURS, alarm.interval);
        assertEquals(BackgroundFetchBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    /** The alarm goes off: its broadcast reaches the receiver, whose job runs on a worker thread. */
    private void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws Exception {
        // In Robolectric, send() only records the broadcast; deliverBroadcasts then hands it on.
        alarm.operation.send();
        deliverBroadcasts();
        JobInfo job = takeJob();
        assertEquals(BackgroundFetchService.class.getName(), job.getService().getClassName());
        final BackgroundFetchService service = Robolectric.buildService(BackgroundFetchService.class).create().get();
        // The job runs off the main thread, as it would on a device. join waits for it to finish
        // before the follow-up settle.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                service.onHandleWork(new Intent(context(), BackgroundFetchService.class));
            }
        });
        worker.start();
        worker.join();
        TestHost.settle(1500);
    }

    /**
     * Android hands a sent broadcast to the receivers the manifest declares for it; Robolectric
     * only records it, so the test delivers it.
     */
    private static void deliverBroadcasts() throws ReflectiveOperationException {
        TestHost.settle(100);
        // Each recorded broadcast goes to each receiver the package manager resolves for it,
        // created by reflection through its no-argument constructor. The list is then cleared, so
        // a later call doesn't deliver the same broadcast twice.
        for (Intent sent : shadowOf(context()).getBroadcastIntents()) {
            for (ResolveInfo r : context().getPackageManager().queryBroadcastReceivers(sent, 0)) {
                ((BroadcastReceiver) Class.forName(r.activityInfo.name).newInstance()).onReceive(context(), sent);
            }
        }
        shadowOf(context()).clearBroadcastIntents();
    }

    private static JobInfo takeJob() {
        JobScheduler scheduler = (JobScheduler) context().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        assertEquals(1, jobs.size());
        // Clearing after reading keeps the count at one for the next call. A job left pending
        // would make the next takeJob fail.
        scheduler.cancelAll();
        return jobs.get(0);
    }

    private static ShadowAlarmManager.ScheduledAlarm alarm() {
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(alarmManager()).getScheduledAlarms();
        // Exactly one scheduled alarm is required, so a second registration fails here.
        assertEquals(1, alarms.size());
        return alarms.get(0);
    }

    private static Notification notification() {
        List<Notification> all = shadowOf(notificationManager()).getAllNotifications();
        // Returns null when nothing is posted; otherwise only the first notification.
        return all.isEmpty() ? null : all.get(0);
    }

    /** The device's zone is set so that its clock shows the given hour now. */
    private static void localHour(int hour) {
        // Example: at UTC hour 10, asking for 15 gives +5, shown as GMT+05:00. Asking for 23 at
        // UTC hour 2 gives 21, which is above 14, so it becomes -3 (GMT-03:00), where it is 23:00
        // the previous day. The two corrections keep the offset within -12 to +14.
        int offset = hour - ZonedDateTime.now(ZoneOffset.UTC).getHour();
        if (offset < -12) offset += 24;
        if (offset > 14) offset -= 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    /** When the app's screens were last in front. */
    private static void setLastRunTime(long millis) throws ReflectiveOperationException {
        Field f = TheApp.class.getDeclaredField("mLastRunTime");
        f.setAccessible(true);
        // setLong(null, ...) works only on a static field. setAccessible lets the test write a
        // field it can't reach directly.
        f.setLong(null, millis);
    }

    private static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    private static AlarmManager alarmManager() {
        return (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
    }

    private static NotificationManager notificationManager() {
        return (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
    }
}

