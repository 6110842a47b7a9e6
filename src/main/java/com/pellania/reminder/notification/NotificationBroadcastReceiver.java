/*
 * Handles reminder alarm broadcasts. On START_ALARM it loads the reminder from NoteRepository and
 * drops duplicate deliveries. It then shows a standard notification, or for custom-sound reminders
 * opens MainActivity and, two seconds later, rings and posts a full-screen notification. After
 * that it moves the reminder on by its repeat rule. ON_NOTIFICATION_DISMISS marks the reminder as
 * awaiting and stops the ringing. State is shared through the static flags here,
 * MainActivity.lastWasAlarm and lastAlarmTime, and the last request code and timestamp kept in the
 * "user_preferences" SharedPreferences.
 */
package com.pellania.reminder.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.pellania.reminder.MainActivity;
import com.pellania.reminder.NoteRepository;
import com.pellania.reminder.R;
import com.pellania.reminder.Reminder;
import com.pellania.reminder.backupui.NoteViewerFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class NotificationBroadcastReceiver extends BroadcastReceiver {

    /**
     * Used as the wake lock tag in the delayed full-screen block.
     */
    private final String tag = NotificationBroadcastReceiver.class.getSimpleName();
    /**
     * Assigned in the START_ALARM path and read there for the duplicate check.
     */
    SharedPreferences prefs;
    /**
     * Reset to false when a custom-sound alarm starts and read by the delayed block: if it is true
     * when the 2000 ms delay ends, neither the ringtone nor the full-screen notification is
     * produced.
     */
    public static boolean alarmSuppressed = false;
    /**
     * Reset to false when a custom-sound alarm starts and set to true once the full-screen
     * notification has been posted.
     */
    public static boolean fullScreenShown = false;
    /**
     * Set only in the START_ALARM path; showReminderNotification and the delayed block read it and
     * rely on that assignment having run first.
     */
    private Context appContext;
    /**
     * Created lazily by the first delayed block that needs it and then reused by this receiver
     * instance.
     */
    private PowerManager.WakeLock wakeLock;

    /**
     * Replaced with a new repository at the start of every onReceive; applyRepeatRule relies on it
     * already being set.
     */
    private NoteRepository reminderStore = null;

    /**
     * Returns the reminder {@link NotificationChannel}, creating it if needed, on API 26 or above devices
     */
    public static NotificationChannel ensureNotificationChannel(Context context) {
        // Below API 26 there are no channels, so callers get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mNotificationManager == null)
                return null;
            // The fixed id "my_channel_01" is the same one showReminderNotification posts to, so
            // an existing channel is returned as is and its settings are not reapplied.
            NotificationChannel mChannel = mNotificationManager.getNotificationChannel("my_channel_01");
            if (mChannel == null) {

                CharSequence name = context.getString(R.string.app_name);
                String description = context.getString(R.string.noti_channel_info);

                // Lights, vibration pattern and lock-screen visibility are applied only here, when
                // the channel is first created.
                mChannel = new NotificationChannel("my_channel_01", name, NotificationManager.IMPORTANCE_HIGH);
                mChannel.setDescription(description);
                mChannel.enableLights(true);
                mChannel.setLightColor(Color.GREEN);
                mChannel.enableVibration(true);
                mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300,
                        200, 400});
                mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                mNotificationManager.createNotificationChannel(mChannel);
                return mChannel;
            }
            return mChannel;
        }
        return null;
    }

    // Moves the reminder to its next occurrence according to its repeat rule
    private void applyRepeatRule(Reminder reminder) {
        // The first character picks the unit and the rest is parsed as a count, so "d3" calls
        // advanceDays(3) and "w2" calls advanceWeeks(2). 'e' calls scheduleNextWeekday and ignores
        // the rest. The rule must be non-empty, and for h, d, w, m and y it must be followed by a
        // decimal integer.
        String repeatRule = reminder.getRepeat();
        if (repeatRule.charAt(0) == 'h') {
            reminder.advanceHours(Integer.parseInt(repeatRule.substring(1)));
        } else if (repeatRule.charAt(0) == 'd') {
            reminder.advanceDays(Integer.parseInt(repeatRule.substring(1)));
        } else if (repeatRule.charAt(0) == 'w') {
            reminder.advanceWeeks(Integer.parseInt(repeatRule.substring(1)));
        } else if (repeatRule.charAt(0) == 'm') {
            reminder.advanceMonths(Integer.parseInt(repeatRule.substring(1)));
        } else if (repeatRule.charAt(0) == 'y') {
            reminder.advanceYears(Integer.parseInt(repeatRule.substring(1)));
        } else if (repeatRule.charAt(0) == 'e') {
            reminder.scheduleNextWeekday();
        }
        // 'x' marks a non-repeating reminder, which is not saved here. Any other first letter,
        // including one matched by none of the branches above, stores the reminder.
        if (repeatRule.charAt(0) != 'x')
            reminderStore.updateNote(reminder, false);
    }

    /**
     * Posts a standard notification on "my_channel_01" whose id is the reminder id, so a later
     * alarm for the same reminder replaces it.
     */
    private void showReminderNotification(Reminder reminder) {
        // Notify
        Uri soundUri = Uri.parse(reminder.getRingtoneUri());
        // Falls back to the default notification sound when ringtoneExists finds no matching
        // MediaStore audio file for the stored URI.
        if (!ringtoneExists(appContext, soundUri))
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.BigTextStyle bigText = new NotificationCompat.BigTextStyle();
        bigText.bigText(reminder.getTitle());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ensureNotificationChannel(appContext);
        }
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext, "my_channel_01");
        mBuilder.setSmallIcon(R.drawable.ic_reminder_png);
        mBuilder.setContentTitle(appContext.getString(R.string.remember_that));
        mBuilder.setContentText(reminder.getTitle());
        mBuilder.setStyle(bigText);
        mBuilder.setAutoCancel(true);
        // Sound and visibility are set per notification only on API 21 to 25; from API 26 the
        // channel settings govern them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mBuilder.setSound(soundUri);
            mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        }
        // Priority and the vibrate pattern apply only below API 26, where channel importance does
        // not exist.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
            mBuilder.setVibrate(new long[]{1000, 1000});
        }
        // Tapping opens MainActivity with the reminder id as "requestCode". The parent stack is
        // added so Back leads through the app's declared parents.
        Intent resultIntent = new Intent(appContext, MainActivity.class);
        resultIntent.putExtra("requestCode", reminder.getId());
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(appContext);
        stackBuilder.addParentStack(MainActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        // The PendingIntent request code is the reminder id, so each reminder gets its own
        // PendingIntent, and FLAG_UPDATE_CURRENT refreshes its extras on repeat.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(reminder.getId(), PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotifyMgr = (NotificationManager)
                appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr != null) {
            try {
                mNotifyMgr.notify(reminder.getId(), mBuilder.build());
            } catch (Exception e) {
                NotificationCompat.BigTextStyle bigText2 = new NotificationCompat.BigTextStyle();
                bigText2.bigText(reminder.getTitle());
                // Stays true below API 26 or when no manager is returned; only then is the
                // explicit vibrate pattern added.
                boolean old = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Get instance of Notification Manager
                    NotificationManager mNotifyManager =
                            (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Create notification channel if device supports Android O or above version
                    if (mNotifyManager != null) {
                        NotificationChannel channel1;
                        channel1 = new NotificationChannel("my_channel_01", "reminders", NotificationManager.IMPORTANCE_HIGH);
                        channel1.setDescription("Displays reminder notifications");
                        channel1.enableLights(true);
                        channel1.setLightColor(Color.GREEN);
                        channel1.enableVibration(true);
                        channel1.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300,
                                200, 400});
                        mNotifyManager.createNotificationChannel(channel1);
                        old = false;
                    }
                }
                mBuilder = new NotificationCompat.Builder(appContext, "my_channel_01");
                mBuilder.setSmallIcon(R.drawable.ic_reminder_png);
                mBuilder.setContentTitle(appContext.getString(R.string.remember_that));
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                mBuilder.setContentText(reminder.getTitle());
                mBuilder.setStyle(bigText2);
                mBuilder.setAutoCancel(true);
                if (old)
                    mBuilder.setVibrate(new long[]{1000, 1000});
                Intent resultIntent2 = new Intent(appContext, MainActivity.class);
                resultIntent2.putExtra("requestCode", reminder.getId());
                TaskStackBuilder stackBuilder2 = TaskStackBuilder.create(appContext);
                stackBuilder2.addParentStack(MainActivity.class);
                stackBuilder2.addNextIntent(resultIntent2);
                PendingIntent resultPendingIntent2 = stackBuilder2.getPendingIntent(reminder.getId(), PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setDefaults(NotificationCompat.DEFAULT_VIBRATE);
                mBuilder.setContentIntent(resultPendingIntent2);
                NotificationManager mNotifyMgr2 = (NotificationManager)
                        appContext.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotifyMgr2 != null)
                    mNotifyMgr2.notify(reminder.getId(), mBuilder.build());
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new repository is created for each broadcast, since a receiver instance keeps no
        // lasting state.
        reminderStore = new NoteRepository(context);
        long currentTimeMillis = System.currentTimeMillis();

        // If the previous alarm was custom-sound and came less than 3000 ms ago, another
        // START_ALARM for a custom-sound reminder is dropped. For example, a last alarm at 10000
        // and a new one at 12500 differ by 2500 < 3000, so it returns. lastAlarmTime is still
        // advanced, so broadcasts arriving every 2 s keep being dropped.
        if (MainActivity.lastWasAlarm && currentTimeMillis - MainActivity.lastAlarmTime < 3000) {
            String action = intent.getAction();
            if (action != null && action.equals("com.pellania.reminder.START_ALARM")) {
                int requestCode = intent.getIntExtra("requestCode", -1);
                Reminder reminder = reminderStore.getNote(requestCode);
                if (reminder != null && reminder.isCustomSound())
                {
                    MainActivity.lastAlarmTime = currentTimeMillis;
                    return;
                }
            }
        }

        // Every broadcast that passes the check above, including dismissals, restarts the 3000 ms
        // window.
        MainActivity.lastAlarmTime = currentTimeMillis;
        String action = intent.getAction();

        // Sent as the delete intent of the full-screen notification built below.
        if (action != null && action.equals("com.pellania.reminder.ON_NOTIFICATION_DISMISS")) {
            int noteId = intent.getIntExtra("noteId", -1);
            Reminder reminder = reminderStore.getNote(noteId);
            if (reminder != null)
                reminder.markAwaiting();
            NoteViewerFragment.stopAlarm();
        } else if (action != null && action.equals("com.pellania.reminder.START_ALARM")) {
            int requestCode = intent.getIntExtra("requestCode", -1);

            // Assigned before the request code is checked, so it is set even when the method
            // returns early.
            appContext = context;

            // A missing extra yields -1 and ends handling.
            if (requestCode < 0) return;
            Reminder reminder = reminderStore.getNote(requestCode);
            if (reminder == null) return;

            // lastWasAlarm records whether this alarm was custom-sound, for the next broadcast's
            // 3000 ms check.
            if (reminder.isCustomSound()) {
                fullScreenShown = false;
                alarmSuppressed = false;
                MainActivity.lastWasAlarm = true;
            } else MainActivity.lastWasAlarm = false;

            try {
                // A repeat-mode delivery for a non-repeating ('x') reminder shows nothing. Any
                // exception here, such as an empty repeat rule, also ends handling silently.
                if (intent.getBooleanExtra("repetitionMode", false) && reminder.getRepeat().charAt(0) == 'x') {
                    return;
                }
            } catch (Exception e) {
                return;
            }

            try {
                // Failures are ignored so the alarm still goes ahead.
                reminder.updateLastNoti();
            } catch (Exception e) {
            }

            prefs = context.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);

            // Retrieve data
            int lastRequestCode = prefs.getInt("lastRequestCode", -1);
            long lastTimestamp = prefs.getLong("lastTimestamp", -1);

            // Check if it's a concatenated execution
            if (lastRequestCode == requestCode && System.currentTimeMillis() - lastTimestamp < 5000) {
                reminderStore.dismissNote(reminder);
                applyRepeatRule(reminder);
                return;
            }

            // Save new data
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("lastRequestCode", requestCode);
            editor.putLong("lastTimestamp", System.currentTimeMillis());
            editor.apply();

            // Begin filter
            if (!MainActivity.isDoNotDisturbActive(context)) {
                if (reminder.isCustomSound()) {
                    Intent fullScreenIntent = new Intent(appContext, MainActivity.class);
                    fullScreenIntent.putExtra("requestCode", reminder.getId());
                    // NEW_TASK is required to start an activity from a receiver context; CLEAR_TOP
                    // reuses an existing MainActivity in that task.
                    fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    appContext.startActivity(fullScreenIntent);

                    // The broadcast is held until the delayed block has run, so the process is
                    // kept alive for it.
                    final PendingResult pendingResult = goAsync();
                    // The Handler is bound to the calling thread's looper, the main thread for a
                    // receiver. The 2000 ms delay runs after onReceive has returned and after
                    // applyRepeatRule, so this block sees the already advanced Reminder object.
                    new Handler().postDelayed(() -> {
                        if (alarmSuppressed) {
                            pendingResult.finish();
                            return;
                        }
                        // Only on API 29 and above does the ringtone play with a full-screen
                        // notification; older versions get the standard notification instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            PowerManager powerManager = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
                            if (powerManager != null) {
                                // ACQUIRE_CAUSES_WAKEUP with FULL_WAKE_LOCK turns the screen on.
                                // The 60 s timeout releases it on its own, and it is not
                                // re-acquired while still held.
                                if (wakeLock == null)
                                    wakeLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK, tag);
                            }
                            if (wakeLock != null && !wakeLock.isHeld())
                                wakeLock.acquire(60 * 1000L /*60 seconds*/);

                            NoteViewerFragment.playAlarmRingtone(reminder, appContext);

                            Intent resultIntent = new Intent(appContext, MainActivity.class);
                            resultIntent.putExtra("requestCode", reminder.getId());
                            // Request code 0 is shared by every reminder, so with
                            // FLAG_UPDATE_CURRENT the extras of the latest alarm replace those of
                            // earlier ones. The same holds for the dismiss intent.
                            PendingIntent resultPendingIntent = PendingIntent.getActivity(appContext, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            Intent dismissIntent = new Intent(appContext, NotificationBroadcastReceiver.class);
                            dismissIntent.setAction("com.pellania.reminder.ON_NOTIFICATION_DISMISS");
                            dismissIntent.putExtra("noteId", reminder.getId());
                            // Swiping the notification away sends ON_NOTIFICATION_DISMISS back to
                            // this receiver, which stops the alarm.
                            PendingIntent dismissPendingIntent = PendingIntent.getBroadcast(appContext, 0, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                            // Uses a second channel, "my_channel_02", created just before posting
                            // if absent, with high importance as needed for the full-screen
                            // intent.
                            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appContext, "my_channel_02");
                            mBuilder.setSmallIcon(R.drawable.ic_reminder_png);
                            mBuilder.setContentTitle(appContext.getString(R.string.alarm_see));
                            mBuilder.setAutoCancel(true);
                            mBuilder.setPriority(NotificationCompat.PRIORITY_HIGH);
                            mBuilder.setFullScreenIntent(resultPendingIntent, true);
                            mBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
                            mBuilder.setDeleteIntent(dismissPendingIntent);

                            Notification incomingCallNotification = mBuilder.build();

                            NotificationManager notificationManager = appContext.getSystemService(NotificationManager.class);
                            if (notificationManager != null) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    if (notificationManager.getNotificationChannel("my_channel_02") == null) {
                                        notificationManager.createNotificationChannel(new NotificationChannel("my_channel_02", "All Reminder", NotificationManager.IMPORTANCE_HIGH));
                                    }
                                }
                                // Uses the reminder id as the notification id, the same one the
                                // standard notification uses.
                                notificationManager.notify(reminder.getId(), incomingCallNotification);
                            }

                            fullScreenShown = true;
                        } else showReminderNotification(reminder);
                        // Releases the broadcast held by goAsync on both the full-screen and the
                        // fallback path.
                        pendingResult.finish();
                    }, 2000);
                } else showReminderNotification(reminder);
            }
            // Runs at once for every START_ALARM that got this far, including under Do Not
            // Disturb, without waiting for the delayed block.
            applyRepeatRule(reminder);
        }

        Log.i("Darwincio", "2. MainActivity.lastWasAlarm = " + MainActivity.lastWasAlarm);
    }

    /**
     * Matches the URI's path against the _DATA column of MediaStore audio, trying external and
     * then internal storage. Returns true only if the first matching row's stored path exists as a
     * file. The path is bound to a LIKE pattern, so any % or _ in it act as wildcards. Any
     * exception leaves the result false.
     */
    public static boolean ringtoneExists(Context context, Uri soundUri) {
        List<String> uriPaths = new ArrayList<>();
        StringBuilder where = new StringBuilder();
        where.append("(").append("_DATA").append(" LIKE ?").append(')');
        uriPaths.add(soundUri.getPath());

        String[] uriPathsArray = new String[uriPaths.size()];
        uriPathsArray = uriPaths.toArray(uriPathsArray);

        boolean result = false;

        try {
            final ContentResolver cr = context.getContentResolver();
            final String[] cursor_cols = new String[]{MediaStore.Audio.Media.DATA};

            Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    cursor_cols, where.toString(), uriPathsArray, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    final String path = cursor.getString(0);
                    result = (new File(path).exists() ? true : false);
                } else {
                    result = false;
                }
                cursor.close();
            }
            // Internal storage is queried only when the external query found no existing file.
            if (!result) {
                cursor = cr.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                        cursor_cols, where.toString(), uriPathsArray, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        final String path = cursor.getString(0);
                        result = (new File(path).exists() ? true : false);
                    }
                    cursor.close();
                }
            }
        } catch (final Exception x) {
        }

        return result;
    }
}
