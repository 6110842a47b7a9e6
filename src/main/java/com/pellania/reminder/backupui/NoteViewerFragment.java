/*
 * Shows one reminder's body and date, and in alarm mode turns that screen into a ringing alarm for
 * a note with a custom sound. The host calls setNote and setAlarmMode before the view is built;
 * onViewCreated then either lays out the plain note or hides the toolbar, ad and buttons, wakes
 * the screen and calls playAlarmRingtone. That method mutes the alarm stream, raises it again
 * through repeated fadeInVolume calls and replays the ringtone each second while playAlarm holds.
 * stopAlarm only silences the sound, while dismissAlarm also restores volume, views and window
 * flags. Static fields carry the alarm state between instances and static calls.
 */
package com.pellania.reminder.backupui;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pellania.reminder.MainActivity;
import com.pellania.reminder.NoteRepository;
import com.pellania.reminder.R;
import com.pellania.reminder.Reminder;
import com.pellania.reminder.ReminderConfig;
import com.pellania.reminder.customviews.AlarmView;
import com.pellania.reminder.dialogs.ConfirmationDialog;
import com.pellania.reminder.notification.NotificationBroadcastReceiver;

/**
 * Shows one note and, when opened in alarm mode for a note with a custom sound, rings its alarm
 * with a fade-in volume and screen wake-up.
 */
public class NoteViewerFragment extends ThemedFragment {

    /**
     * Used as the wake lock tag.
     */
    private final String logTag = NoteViewerFragment.class.getSimpleName();
    /**
     * Static and saved with the instance state, so a view rebuilt after the alarm started does not
     * ring a second time.
     */
    public static boolean alarmRingtonePlayed;
    /**
     * Keeps the once-per-second replay loop alive; stopAlarm clears it, and the loop stops
     * rescheduling at its next tick.
     */
    public static boolean playAlarm;
    private View rootView;
    private static boolean alarmMode;
    /**
     * True while the edit button shows the silence icon; taps on that button or on the note then
     * stop the alarm instead of opening the editor.
     */
    private static boolean silenceShown;
    /**
     * Created once and reused by later alarms, since onViewCreated only builds it while it is
     * null.
     */
    private static android.os.PowerManager.WakeLock wakeLock;
    /**
     * Static so that the static stopAlarm can put the edit icon back.
     */
    private static FloatingActionButton editFab;
    private LinearLayout container;
    private Reminder note;
    private NoteActionListener listener;
    /**
     * True from alarm setup until dismissAlarm, so onPause knows whether teardown is still owed.
     */
    private boolean alarmPending = false;
    private TextView noteText;
    private long openedAt;
    /**
     * Alarm stream volume taken just before muting; -1 means none was taken, and dismissAlarm then
     * leaves the volume alone.
     */
    private static float originalVolume = -1;
    /**
     * Starting at 60 of 300 steps, the first fade step already sets about 20% of the maximum
     * volume.
     */
    private static int fadeStep = 60;
    private static float fadeSteps = 300;
    private static boolean fadingIn = true;

    public interface NoteActionListener {
        void onEdit(Reminder note);

        void onDelete(Reminder note);
    }

    /**
     * Silences the alarm without touching volume, window flags or views. Clearing playAlarm ends
     * the replay loop, and releasing the wake lock lets the screen time out again.
     */
    public static void stopAlarm() {
        NoteViewerFragment.playAlarm = false;
        if (NoteViewerFragment.wakeLock != null && NoteViewerFragment.wakeLock.isHeld()) {
            NoteViewerFragment.wakeLock.release();
        }
        if (MainActivity.alarmRingtone != null && MainActivity.alarmRingtone.isPlaying()) {
            MainActivity.alarmRingtone.stop();
        }
        if (alarmMode && editFab != null) {
            editFab.setImageResource(R.drawable.ic_edit_24dp);
        }
        silenceShown = false;
    }

    @Override
    public void onPause() {
        // Leaving the screen while the alarm is still up counts as dismissing it, so volume and
        // window flags are restored.
        if (alarmPending) {
            dismissAlarm();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Stop a ringing alarm unless the viewer was opened within the last two seconds
        boolean userInteracted = (System.currentTimeMillis() - openedAt) > 2000;
        // Example: opened at t and resumed at t + 1500 ms gives 1500, not above 2000, so the
        // resume that follows the first display does not silence the alarm that was just started.
        if (userInteracted && MainActivity.alarmRingtone != null &&
                MainActivity.alarmRingtone.isPlaying()) {
            stopAlarm();
        }
        super.onResume();
    }

    /**
     * Full teardown of alarm mode: short vibration, stopAlarm, volume restore, then the normal
     * screen comes back. It uses requireContext, so the fragment must be attached.
     */
    public void dismissAlarm() {
        // Vibrate for feedback before dismissing
        android.os.Vibrator vibrator = (android.os.Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            vibrator.vibrate(android.os.VibrationEffect.createOneShot(50, android.os.VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(50);
        }

        stopAlarm();
        // Ends the fadeInVolume chain at its next call, so it cannot raise the volume again after
        // the restore below.
        fadingIn = false;
        AudioManager am = (AudioManager) requireContext().getSystemService(Context.AUDIO_SERVICE);
        if (am != null && originalVolume >= 0) {
            am.setStreamVolume(AudioManager.STREAM_ALARM, (int) originalVolume, 0);
        }
        alarmView.setVisibility(View.GONE);
        // The note container was faded to 0 for the alarm; this makes it fully opaque again.
        setFadeAlpha(1);
        try {
            requireActivity().getWindow().getDecorView()
                    .setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } catch (Exception e) {
            // Ignore
        }
        if (rootView != null) {
            rootView.findViewById(R.id.toolbar).setVisibility(View.VISIBLE);
        }
        // The ad banner returns only when ReminderConfig.enabled is false, though alarm setup hid
        // it in every case.
        if (getActivity() != null && !ReminderConfig.enabled) {
            requireActivity().findViewById(R.id.adView).setVisibility(View.VISIBLE);
        }
        alarmPending = false;
        if (getActivity() != null) {
            // Volume keys go back to the media stream; alarm setup had pointed them at the alarm
            // stream.
            getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // The flags that woke the screen for the alarm go with it.
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
    }

    public boolean isAlarmVisible() {
        return alarmView != null && alarmView.getVisibility() == View.VISIBLE;
    }

    /**
     * Freezes the alarm volume at whatever level the fade has reached.
     */
    public void stopFadingIn() {
        fadingIn = false;
    }

    public boolean isAlarmMode() {
        return alarmMode;
    }

    private AlarmView alarmView;

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        outState.putBoolean("alarmRingTonePlayed", alarmRingtonePlayed);
        outState.putBoolean("playAlarm", playAlarm);
        // The note is stored as its toString text and rebuilt in onCreateView through the Reminder
        // constructor, so note must be set by now.
        outState.putString("mNote", note.toString());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement NoteActionListener; any other host makes attaching
            // fail with a ClassCastException.
            listener = (NoteActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement ListOfListsListener");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // A rebuilt fragment takes its note and alarm flags from the saved bundle instead of from
        // setNote.
        if (savedInstanceState != null) {
            alarmRingtonePlayed = savedInstanceState.getBoolean("alarmRingTonePlayed");
            playAlarm = savedInstanceState.getBoolean("playAlarm");
            note = new Reminder(getContext(), savedInstanceState.getString("mNote"));
        }
        return inflater.inflate(R.layout.fragment_note_viewer, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View v, Bundle savedInstanceState) {
        if (MainActivity.reminders != null) {
            MainActivity.reminders = null;
        }
        // Start time for the two-second grace check in onResume.
        openedAt = System.currentTimeMillis();
        alarmView = v.findViewById(R.id.alarm_view);
        rootView = v;
        final NoteRepository noteRepository = new NoteRepository(requireActivity());
        toolbar = v.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).
                getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.app_name));
        }
        MainActivity.restrictedMenu = true;
        // Rebuilding the options menu lets the restrictedMenu flag take effect.
        requireActivity().invalidateOptionsMenu();
        styleToolbar();
        editFab = v.findViewById(R.id.fab_edit);
        styleFab(editFab, R.drawable.ic_edit_24dp);
        // In alarm mode a tap either silences the alarm (silence icon showing) or opens the editor
        // and leaves alarm mode; outside alarm mode it always opens the editor.
        editFab.setOnClickListener(view -> {
            if (listener != null) {
                if (alarmMode) {
                    if (silenceShown) {
                        stopAlarm();
                    } else {
                        listener.onEdit(note);
                        alarmMode = false;
                    }
                } else {
                    listener.onEdit(note);
                }
            }
        });
        if (alarmMode) {
            editFab.setImageResource(R.drawable.ic_edit_24dp);
        }
        //delete fab
        final FloatingActionButton deleteFab = v.findViewById(R.id.fab_delete);
        styleFab(deleteFab, R.drawable.ic_delete_24dp);
        deleteFab.setOnClickListener(view -> {
            ConfirmationDialog deleteDialog = new ConfirmationDialog();
            deleteDialog.setBody(getString(R.string.confirm_delete));
            deleteDialog.setCancelText(getString(R.string.cancel));
            deleteDialog.setAcceptText(getString(R.string.accept));
            // Runs only after the user accepts: the note is removed from the repository first,
            // then the listener is told.
            deleteDialog.setListener(() -> {
                noteRepository.deleteNote(note);
                if (listener != null) {
                    listener.onDelete(note);
                }
            });
            FragmentManager fm = requireActivity().getSupportFragmentManager();
            deleteDialog.show(fm, "confirmationDialogFragment");
        });
        container = v.findViewById(R.id.lay_container);
        if (alarmMode) {
            deleteFab.setVisibility(View.GONE);
            editFab.setVisibility(View.GONE);
        }
        // note is used here before any null check, so setNote must have been called, or the state
        // restored, before the view is created.
        if (note.isCustomSound()) {
            NotificationBroadcastReceiver.alarmSuppressed = true;
        }
        // All three must hold: alarm mode, a custom sound, and no ringing yet for this alarm.
        if (alarmMode && note.isCustomSound() && !alarmRingtonePlayed) {
            requireActivity().setVolumeControlStream(AudioManager.STREAM_ALARM);
            alarmPending = true;
            // The note starts invisible; swiping the AlarmView raises its alpha through
            // onSwipeProgress, and a completed swipe dismisses the alarm.
            setFadeAlpha(0);
            if (rootView != null) {
                rootView.findViewById(R.id.toolbar).setVisibility(View.GONE);
            }
            if (getActivity() != null) {
                getActivity().findViewById(R.id.adView).setVisibility(View.GONE);
            }
            alarmView.setListener(new AlarmView.SwipeListener() {
                @Override
                public void onSwipeProgress(float alpha) {
                    setFadeAlpha(alpha);
                }

                @Override
                public void onSwipeComplete() {
                    dismissAlarm();
                }
            });
        } else {
            // Plain viewing: media stream on the volume keys, no alarm overlay, note fully
            // visible.
            requireActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
            alarmView.setVisibility(View.GONE);
            setFadeAlpha(1);
        }
        if (alarmMode && note.isCustomSound() && !alarmRingtonePlayed) {
            if (editFab != null) {
                if (ReminderConfig.dayTheme) {
                    editFab.setImageResource(R.drawable.ic_silence_day_24dp);
                } else {
                    editFab.setImageResource(R.drawable.ic_silence_24dp);
                }
            }
            silenceShown = true;
            // When NotificationBroadcastReceiver.fullScreenShown is set, the screen flags, wake
            // lock and ringtone start are all skipped here and only playAlarm is raised.
            if (!NotificationBroadcastReceiver.fullScreenShown) {
                requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
                requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                PowerManager pm = (PowerManager) requireContext().getSystemService(Context.POWER_SERVICE);
                if (pm != null && wakeLock == null) {
                    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, logTag);
                }
                if (wakeLock != null && !wakeLock.isHeld()) {
                    wakeLock.acquire(60000); //held for at most 60 seconds
                }
                playAlarmRingtone(note, getContext());
            } else {
                playAlarm = true;
            }
            // Set in both branches, so later view builds for this alarm skip the whole setup.
            alarmRingtonePlayed = true;
        }
        noteText = v.findViewById(R.id.txt_note);
        if (note != null) {
            if (note != null) {
                noteText = v.findViewById(R.id.txt_note);
                TextView txtDate = v.findViewById(R.id.txt_date_note);
                if (alarmMode && note.isCustomSound()) {
                    noteText.setShadowLayer(4, 2, 2, Color.TRANSPARENT);
                }
                // Inactive notes get gray text and the note's alternate background; active ones
                // use their colour, with text colours chosen by whether the current colour is
                // compatible.
                if (!note.isActive()) {
                    //in day mode, draw a white shadow around the text
                    if (ReminderConfig.dayTheme) {
                        noteText.setShadowLayer(4, 2, 2, Color.WHITE);
                    }
                    noteText.setTextColor(note.getGrayColor());
                    container.setBackgroundResource(note.getBackgroundDrawable());
                    txtDate.setTextColor(note.getGrayColor());
                } else {
                    container.setBackgroundResource(note.getBackgroundResId());
                    if (note.isCurrentColorCompatible()) {
                        txtDate.setTextColor(note.getHintColor());
                        noteText.setTextColor(note.getThemedColor());
                        txtDate.setTextColor(note.getHintColor());
                    } else {
                        noteText.setTextColor(note.getTextColor());
                        txtDate.setTextColor(note.getTransHintColor());
                    }
                }
                // Tapping the note body follows the same rule as the edit button: silence while
                // the silence icon shows, otherwise open the editor.
                container.setOnClickListener(view -> {
                    if (silenceShown) {
                        stopAlarm();
                    } else if (listener != null) {
                        listener.onEdit(note);
                    }
                });
            }
            TextView txtDate = v.findViewById(R.id.txt_date_note);
            String body = note.loadBody();
            String lastNotiText = note.getLastNotiText();
            String dateText;
            // Today's or upcoming notes show their scheduled text; past ones show the text of
            // their last notification.
            if (note.isToday() || note.isUpcoming()) {
                dateText = note.getDisplayText();
            } else {
                dateText = lastNotiText;
            }
            noteText.setText(body);
            txtDate.setText(dateText);
            // Opening a note that awaits its notification removes that notification; a note with
            // no repeat and no future time is then deactivated.
            if (note.isPendingNotification()) {
                noteRepository.dismissNotification(note.getId());
                note.clearAwaiting();
                if (!note.isUpcoming() && !note.hasRepeat()) {
                    note.deactivate();
                }
            }
        }
        InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && getView() != null) {
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
        try {
            final ScrollView scrollView = v.findViewById(R.id.id_scroll);
            // Posting defers the scroll until after layout, when the heights that scrollToBottom
            // reads have been measured.
            scrollView.post(() -> {
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> scrollToBottom(scrollView));
                }
            });
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Static, so the mode applies to every instance; set it before the view is created, since
     * onViewCreated reads it.
     */
    public void setAlarmMode(boolean alarmMode) {
        NoteViewerFragment.alarmMode = alarmMode;
    }

    /**
     * Raises the alarm stream one step per call and schedules the next call 100 ms later. Example
     * with a maximum of 7: the first call gives 61/300 ≈ 0.203 and volume (int)(1.42) = 1; full
     * volume comes at step 300, about 24 s after the start; at step 301 the fraction passes 1 and
     * the fade ends.
     */
    static void fadeInVolume(Context context) {
        if (fadingIn) {
            fadeStep++;
            double fraction = fadeStep / fadeSteps;
            if (fraction <= 1) {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    am.setStreamVolume(AudioManager.STREAM_ALARM,
                            (int) ((double) am.getStreamMaxVolume(AudioManager.STREAM_ALARM)
                                    * fraction),
                            0);
                }
                try {
                    // The Handler uses the calling thread's looper, so each step runs on the same
                    // thread as the first.
                    final Handler handler = new Handler();
                    handler.postDelayed(() -> fadeInVolume(context), 100); //increase the volume after a while
                } catch (Exception e) {
                    // Ignore
                }
            } else {
                fadingIn = false;
            }
        }
    }

    /**
     * A zero-length AlphaAnimation with fillAfter keeps the container at the given alpha until
     * another one is applied. container must already be set, which happens in onViewCreated.
     */
    private void setFadeAlpha(float alpha) {
        AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
        animation.setDuration(0);
        animation.setFillAfter(true);
        container.startAnimation(animation);
    }

    //Scrolls the note text to half of its scrollable height
    public void scrollToBottom(final ScrollView scrollView) {
        // Example: child 1500 px tall and view 600 px with 20 px top and bottom padding gives 1500
        // - 560 = 940, so it scrolls to y 470 at x 5; a child shorter than the view gives 0.
        int totalScroll = 0;
        if (scrollView.getChildCount() > 0) {
            totalScroll = Math.max(0, scrollView.getChildAt(0).getHeight()
                    - (scrollView.getHeight() - scrollView.getPaddingBottom()
                    - scrollView.getPaddingTop()));
        }
        scrollView.scrollTo(5, (int) (totalScroll * 1.0F / 2.0F));
    }

    public void setNote(Reminder note) {
        this.note = note;
    }

    /**
     * Plays the custom ringtone chosen for a note
     */
    public static void playAlarmRingtone(Reminder note, Context context) {
        Log.i("AlarmPlayer", "Calling play Alarm ringtone");
        playAlarm = true;
        // A missing ringtone file is swapped for the default notification sound on the note before
        // its ringtone is fetched.
        if (note != null && note.isCustomSound()) {
            if (!NotificationBroadcastReceiver.ringtoneExists(context,
                    Uri.parse(note.getCustomRingtone()))) {
                //if the ringtone doesn't exist use the default notification sound
                note.setAlarmTone(RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION).getPath());
            }
            MainActivity.alarmRingtone = note.getRingtone();
            if (MainActivity.alarmRingtone != null) {
                // From Lollipop the sound is tagged as alarm usage through AudioAttributes; older
                // versions set the stream type to the alarm stream instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    android.media.AudioAttributes.Builder attrBuilder =
                            new android.media.AudioAttributes.Builder();
                    attrBuilder.setUsage(android.media.AudioAttributes.USAGE_ALARM);
                    attrBuilder.setContentType(android.media.AudioAttributes.CONTENT_TYPE_UNKNOWN);
                    android.media.AudioAttributes audioAttributes = attrBuilder.build();
                    MainActivity.alarmRingtone.setAudioAttributes(audioAttributes);
                } else {
                    MainActivity.alarmRingtone.setStreamType(android.media.AudioManager.STREAM_ALARM);
                }
                // The current volume must be read before muting below, or dismissAlarm would
                // restore the muted level.
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    originalVolume = am.getStreamVolume(AudioManager.STREAM_ALARM);
                }
                am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) {
                    if (originalVolume >= 0) {
                    am.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
                    }
                }
                // Reset on each call, so every alarm restarts its fade from about 20%.
                fadeStep = 60;
                fadingIn = true;
                try {
                    final Handler handler = new Handler();
                    handler.postDelayed(() -> fadeInVolume(context), 100); //increase the volume after a while
                } catch (Exception e) {
                    // Ignore
                }
                MainActivity.alarmRingtone.play();
                //restart the ringtone every second while the alarm should still play
                final Handler handler = new Handler();
                // Replays the ringtone if it has ended, checking every second until stopAlarm
                // clears playAlarm, after which it stops rescheduling.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!MainActivity.alarmRingtone.isPlaying() && playAlarm) {
                            MainActivity.alarmRingtone.play();
                        }
                        if (playAlarm)
                            handler.postDelayed(this, 1000);
                    }
                }, 1000);
            }
        }
    }

}
