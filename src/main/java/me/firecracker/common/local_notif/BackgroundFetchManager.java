/*
 * Decides at most once per day of year whether to prefetch today's assignments and then post a
 * reminder notification. performFetch passes a chain of guards: a logged-in user, no app run in
 * the last hour, a local hour from 12 through 21, and no fetch yet recorded for this day of year.
 * After that it requests today's assignments and, on a background thread, loads questions for
 * every assignment that has none. On completion it shows a notification and stores the fetch date
 * in Prefs. The notification text comes from the first unanswered CV assignment, or else from the
 * total of unanswered questions. Every guard and step writes a debug trace when
 * TheApp.isTesting().
 */
package me.firecracker.common.local_notif;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.refresh.AssignmentProgressValue;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.utils.AsyncParralelTask;
import me.firecracker.common.utils.FileUtils;

public class BackgroundFetchManager {
    /**
     * A fixed id, so each new notification replaces the previous one from this class instead of
     * stacking.
     */
    private static final int NOTIFICATION_ID = 2039;
    /**
     * Lazy singleton without synchronization; it holds no fetch state itself, since the last fetch
     * date lives in Prefs.
     */
    private static BackgroundFetchManager mInstance = null;

    public static BackgroundFetchManager getInstance() {
        if (mInstance == null) {
            mInstance = new BackgroundFetchManager();
        }
        return mInstance;
    }

    /**
     * Called from BackgroundFetchService on its worker thread; the guards below return early, most
     * of them checked in the order of how cheap they are.
     */
    public void performFetch() {
        if (ServerAPI.getInstance().getCurrentUser() == null) {
            if (TheApp.isTesting()) {
                Log.d("BackgroundFetchManager", "performFetch getCurrentUser() return");
                FileUtils.saveStringToDebugAppendFile("notif", "BackgroundFetchManager.performFetch getCurrentUser() return");
            }
            return;
        }

        // если апка уже запущена не надо фетчить
        if(isAppRunning()) {
            if (TheApp.isTesting()) {
                Log.d("BackgroundFetchManager", "performFetch isAppRunning() return");
                FileUtils.saveStringToDebugAppendFile("notif", "BackgroundFetchManager.performFetch isAppRunning() return System.currentTimeMillis()=" + System.currentTimeMillis() + " TheApp.getLastRunTime()=" + TheApp.getLastRunTime());
            }
            return;
        }

        final int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // Accepts 12:00 through 21:59 local time; for example, hour 11 or hour 22 returns without
        // fetching.
        if (!(hour >= 12 && hour <= 21)) {
            if (TheApp.isTesting()) {
                Log.d("BackgroundFetchManager", "performFetch hour=" + hour + " return");
                FileUtils.saveStringToDebugAppendFile("notif", "BackgroundFetchManager.performFetch hour=" + hour + " return");
            }
            return;
        }

        // если уже сегодня обновлялись не надо
        final int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
        Calendar previous = Calendar.getInstance();
        previous.setTime(lastBackgroundFetchDate());
        // For example, if the stored date falls on day 100 and today is day 100, the method
        // returns; on day 101 the fetch proceeds.
        final int previousDay = previous.get(Calendar.DAY_OF_YEAR);
        if(currentDay == previousDay)
        {
            if (TheApp.isTesting())
            {
                Log.d("BackgroundFetchManager", "performFetch currentDay=" + currentDay + " previousDay=" + previousDay + " previous=" + previous.getTime().toString() + " return");
                FileUtils.saveStringToDebugAppendFile("notif", "BackgroundFetchManager.performFetch currentDay=" + currentDay + " previousDay=" + previousDay + " previous=" + previous.getTime().toString() + " return");
            }
            return;
        }

        // уже можно начинать процесс фона
        if (TheApp.isTesting()) {
            FileUtils.saveStringToDebugAppendFile("notif", "BackgroundFetchManager updating begin");
        }
        // When isOk is false nothing further happens and no date is saved, so a later alarm on the
        // same day can try again.
        ServerAPI.getInstance().getTodayAssignments(new ServerAPI.OnResponseListener() {
            @Override
            public void OnResponse(boolean isOk, Object response) {
                if (isOk) {
                    // после загрузки сессий запускаем процесс загрузки вопросов
                    new AsyncParralelTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            if (TheApp.isTesting()) {
                                FileUtils.saveStringToDebugAppendFile("notif", "BackgroundFetchManager updating end count=" + ServerAPI.getInstance().getCurrentUser().getAssignmentCount());
                            }
                            // в обратном порядке
                            for (int i = ServerAPI.getInstance().getCurrentUser().getAssignmentCount() - 1; i >= 0; i--) {
                                if (TheApp.isTesting()) {
                                    FileUtils.saveStringToDebugAppendFile("notif", "BackgroundFetchManager updating i=" + i);
                                }
                                // The user is re-read on each pass, so a user that becomes null
                                // mid-loop makes the remaining passes do nothing instead of
                                // throwing.
                                if (ServerAPI.getInstance().getCurrentUser() != null) {
                                    Assignment assignment = (ServerAPI.getInstance().getCurrentUser()).getAssignmentByIndex(i);
                                    if (TheApp.isTesting()) {
                                        if(assignment!=null)
                                            FileUtils.saveStringToDebugAppendFile("notif", "BackgroundFetchManager updating assignment.id=" + assignment.getId() + " kind=" + assignment.getKind());
                                        else
                                            FileUtils.saveStringToDebugAppendFile("notif", "BackgroundFetchManager updating assignment=null");
                                    }
                                    // Only assignments with zero questions are loaded.
                                    // updateQuestionsInThisThread blocks this worker thread, so
                                    // all loads finish before onPostExecute runs.
                                    if (assignment != null && (assignment).getQuestionsCount() == 0) {
                                        if(TheApp.isTesting()) {
                                            FileUtils.saveStringToDebugAppendFile("notif", "BackgroundFetchManager updateQuestionsInThisThread assignment.id=" + assignment.getId());
                                        }
                                        (ServerAPI.getInstance().getCurrentUser().getAssignmentByIndex(i)).updateQuestionsInThisThread();
                                    }
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                            if (TheApp.isTesting()) {
                                Log.d("BackgroundFetchManager", "performFetch showNewContentFetchedNotification");
                                FileUtils.saveStringToDebugAppendFile("notif", "BackgroundFetchManager updating onPostExecute");
                            }
                            showNewContentFetchedNotification();
                            // когда всё выполнено запоминаем время
                            saveLastBackgroundFetchDate();
                        }
                    }.NetworkDownloadExecute();
                }
            }
        }, false);
    }

    /**
     * Builds the message from the current user's assignments in list order and skips answered
     * ones. A CV assignment ends the scan at once with its own message; otherwise the unanswered
     * counts are summed.
     */
    private void showNewContentFetchedNotification() {
        if (ServerAPI.getInstance().getCurrentUser() == null) {
            if (TheApp.isTesting()) {
                FileUtils.saveStringToDebugAppendFile("notif", "BackgroundFetchManager.showNewContentFetchedNotification getCurrentUser()==null return");
            }
            return;
        }
        // определить контент
        ArrayList<Assignment> assignments = ServerAPI.getInstance().getCurrentUser().getAssignments();
        if (assignments == null || assignments.size() == 0) {
            if (TheApp.isTesting()) {
                FileUtils.saveStringToDebugAppendFile("notif", "BackgroundFetchManager.showNewContentFetchedNotification (assignments==null || assignments.length==0) return assignments=" + assignments);
            }
            return;
        }
        int count = 0;
        int assignment_id = -1;
        for (Assignment a : assignments) {
            if(a.isAnswered()==Boolean.TRUE) {
                if (TheApp.isTesting()) {
                    FileUtils.saveStringToDebugAppendFile("notif", "BackgroundFetchManager.createNotification a.isAnswered() continue a.id="+a.getId());
                }
                continue;
            }

            // The first unanswered CV assignment wins and returns, even if earlier assignments
            // have already added to count. The message is start text, then the subject of its
            // first topic if there is one, then end text, joined by single spaces.
            if(a.isKind(IQuestionSet.Kind.daily_cv, IQuestionSet.Kind.get_ahead_cv)) {
                // по контенту начало + core topic subject + end
                Resources res = TheApp.getStaticApplicationContext().getResources();
                String msg = res.getString(R.string.notification_cv_start);
                Topic topic = a.getTopicByIndex(0);
                if(topic!=null)
                    msg += " "+topic.getSubjectFromPath();
                msg += " "+res.getString(R.string.notification_cv_end);

                if (TheApp.isTesting()) {
                    FileUtils.saveStringToDebugAppendFile("notif", "BackgroundFetchManager.createNotification CV msg=" + msg);
                }

                createNotification(msg, a.getId());
                return;
            }

            AssignmentProgressValue p = a.progress();
            // For example, total 10 and ready 4 gives 6 unanswered. assignment_id ends up as the
            // last assignment in list order with any unanswered questions.
            int unanswered = p.total - p.ready;
            if(unanswered>0) {
                assignment_id = a.getId();
            }
            count += unanswered;
        }

        // Zero means every question in the non-CV assignments is ready, so nothing is posted.
        if(count<=0) {
            if (TheApp.isTesting()) {
                FileUtils.saveStringToDebugAppendFile("notif", "BackgroundFetchManager.createNotification todo count=" + count + " return");
            }
            return;
        }


        if (TheApp.isTesting()) {
            FileUtils.saveStringToDebugAppendFile("notif", "BackgroundFetchManager.createNotification todo");
        }

        // The count is passed as the format argument of the notification_recall string.
        createNotification(TheApp.getStaticApplicationContext().getResources().getString(R.string.notification_recall, count), assignment_id);
    }

    /**
     * Posts the notification. A tap opens MainActivity carrying the assignment id when the current
     * user still has that assignment, and plain MainActivity otherwise.
     */
    private void createNotification(String msg, int assignment_id) {
        Context context = TheApp.getStaticApplicationContext();
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context).setSmallIcon(getNotificationIcon()).setContentTitle(TheApp.getStaticApplicationContext().getString(R.string.app_name)).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg).setCategory(NotificationCompat.CATEGORY_EVENT);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setLargeIcon(BitmapFactory.decodeResource(TheApp.getStaticApplicationContext().getResources(), R.mipmap.ic_launcher));
            }
        }
        // в зависимости от наличия авторизации — определить куда перенаправлять
        PendingIntent contentIntent;
        if (ServerAPI.getInstance().getCurrentUser() == null) {
            // With request code 0 and FLAG_UPDATE_CURRENT, these plain intents reuse a single
            // PendingIntent.
            contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Assignment assignment = ServerAPI.getInstance().getCurrentUser().getAssignmentById(assignment_id);
            if(assignment==null)
                contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
            else {
                Intent resultIntent = new Intent(context, MainActivity.class);
                resultIntent.putExtra("QUESTION_SET_ID", assignment_id);
                // A request code taken from the current time, truncated to int, makes this
                // PendingIntent distinct from earlier ones. FLAG_CANCEL_CURRENT drops any matching
                // one, so the new QUESTION_SET_ID extra is delivered.
                contentIntent = PendingIntent.getActivity(context, (int)System.currentTimeMillis(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            }
        }

        builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        builder.setContentIntent(contentIntent);
        builder.setAutoCancel(true);

        notificationManager.notify(NOTIFICATION_ID, builder.build());
        if (TheApp.isTesting()) {
            FileUtils.saveStringToDebugAppendFile("notif", "BackgroundFetchManager.createNotification END!!!");
        }
    }

    private static int getNotificationIcon() {
        // From Lollipop on, the small icon is the white drawable; earlier versions use the
        // launcher icon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.icon_notif_white : R.mipmap.ic_launcher;
    }

    // если апка уже запущена не надо фетчить
    private boolean isAppRunning() {
        // True when the app last ran less than 3,600,000 ms ago; for example, a run 30 minutes ago
        // skips the fetch, and one 61 minutes ago does not.
        return System.currentTimeMillis()-TheApp.getLastRunTime()<60*60*1000;
    }

    /**
     * 60 * 60 * 2 * 1000 = 7,200,000 ms, which is two hours. The field is public and non-final,
     * and SetAlarm reads it for both the first delay and the repeat interval.
     */
    public static long intervalMillis = 60 * 60 * 2 * 1000;

    private Date lastBackgroundFetchDate() {
        // A new Prefs is created on each call, so the date is read fresh every time.
        return new Prefs().getLastBackgroundFetchDate();
    }

    private void saveLastBackgroundFetchDate() {
        new Prefs().setLastBackgroundFetchDate(new Date());
    }
}
