/*
 * Runs the app's scheduled jobs, choosing the work by job tag. "hourly-checker" reschedules
 * reminder alarms, and "daily-checker" posts a notification when tomorrow has reminders. Each of
 * these then re-arms its own check two seconds later through a Handler. "backup-checker" schedules
 * the backup job again. All work happens inside onStartJob, which returns false to report the job
 * finished; an unknown tag does nothing.
 */
package com.pellania.reminder;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.firebase.jobdispatcher.JobService;
import com.firebase.jobdispatcher.JobParameters;
import com.pellania.reminder.backupui.BackupFragment;

import java.util.ArrayList;
import java.util.Calendar;

public class MyJobService extends JobService {

    private NoteRepository eventStore;
    private Calendar tomorrow;
    private Context context;

    @Override
    public boolean onStartJob(JobParameters params) {
        eventStore = new NoteRepository(this);
        context = this;
        switch (params.getTag()) {
            case "hourly-checker": {
                Log.i("Darwincio", "hourly-checker arriving here...");
                try {
                    // Any exception while rescheduling is swallowed, so the hourly check is still
                    // re-armed below.
                    eventStore.rescheduleAlarms();
                } catch (Exception e) {
                }
                // Handler() binds to the current thread's Looper; restartHourlyCheck runs 2000 ms
                // later, after this method has returned.
                new Handler().postDelayed(eventStore::restartHourlyCheck, 2000);
                break;
            }
            case "daily-checker": {
                // Same time of day one day ahead; getNotesForDay receives this Calendar, and the
                // same millis go into the notification intent.
                tomorrow = Calendar.getInstance();
                tomorrow.add(Calendar.DAY_OF_MONTH, 1);
                ArrayList<Reminder> reminders = eventStore.getNotesForDay(tomorrow);

                String title = "";
                String rememberText = context.getString(R.string.remember_that);
                // The count picks the title: 0 reminders leave it empty so no notification is
                // posted, 1 uses the singular text, and 2 or more use the plural.
                if (reminders.size() == 1)
                    title = context.getString(R.string.event_for_tomorrow);
                else if (reminders.size() > 1)
                    title = context.getString(R.string.events_for_tomorrow);

                if (title.length() > 0) {
                    NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                    bigTextStyle.bigText(title);
                    NotificationManager notificationManager = null;

                    // Channels exist only from Android O; this channel id matches the one given to
                    // the builder below.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            String NOTIFICATION_CHANNEL_ID = "my_channel_01";
                            @SuppressLint("WrongConstant") NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "reminders", android.app.NotificationManager.IMPORTANCE_HIGH);
                            notificationChannel.setDescription("Displays reminder notifications");
                            notificationChannel.enableLights(true);
                            notificationChannel.setLightColor(Color.GREEN);
                            notificationChannel.enableVibration(true);
                            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                            notificationManager.createNotificationChannel(notificationChannel);
                        }
                    }

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "my_channel_01");
                    builder.setSmallIcon(R.drawable.ic_reminder_png);
                    builder.setContentTitle(rememberText);
                    builder.setContentText(title);
                    builder.setStyle(bigTextStyle);
                    builder.setAutoCancel(true);
                    Intent notificationIntent = new Intent(context, MainActivity.class);
                    // -2 is reused as the extra, the PendingIntent request code and the
                    // notification id, so each daily notification replaces the previous one.
                    notificationIntent.putExtra("requestCode", -2);
                    notificationIntent.putExtra("tomorrow", tomorrow.getTimeInMillis());
                    TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
                    // Builds the back stack from MainActivity's declared parent, so back
                    // navigation from the opened screen follows it.
                    stackBuilder.addParentStack(MainActivity.class);
                    stackBuilder.addNextIntent(notificationIntent);

                    // FLAG_UPDATE_CURRENT keeps one PendingIntent for request code -2 and
                    // refreshes its extras, so the tomorrow value is always the latest.
                    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(-2, PendingIntent.FLAG_UPDATE_CURRENT);
                    builder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                    builder.setContentIntent(resultPendingIntent);

                    // Fetched again because below Android O the variable is still null at this
                    // point.
                    notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    if (notificationManager != null) notificationManager.notify(-2, builder.build());

                }
                // Re-armed whether or not a notification was posted.
                new Handler().postDelayed(eventStore::restartDailyCheck, 2000);
                break;
            }
            case "backup-checker": {
                BackupFragment.scheduleBackupJob(this);
                break;
            }
        }
        return false;
    }
}
