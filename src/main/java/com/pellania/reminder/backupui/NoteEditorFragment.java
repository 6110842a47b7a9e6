/*
 * Edits one reminder in a form: its text, typed or dictated through speech recognition, its text
 * and background style, its date, time and repetition, and whether it fires as a notification or
 * an alarm with which tone. The reminder being edited sits in a static field that the nested
 * static date and time picker fragments also use; they write date and time into it directly and
 * ask the fragment's static Handler to refresh labels. Popup menus opened from the date, time and
 * repetition labels all report to one MenuItemListener, which routes by menu group id. On save the
 * reminder gets a title, the last style, tones and mode go into SharedPreferences, and it is
 * inserted or updated through NoteRepository before the host is told through NoteEditorListener.
 */
package com.pellania.reminder.backupui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.pellania.reminder.ReminderConfig;
import com.pellania.reminder.Asr;
import com.pellania.reminder.EditTextTinter;
import com.pellania.reminder.d0.InterstitialAdHelper;
import com.pellania.reminder.MainActivity;
import com.pellania.reminder.NoteRepository;
import com.pellania.reminder.R;
import com.pellania.reminder.Reminder;
import com.pellania.reminder.dialogs.AsrDownloadFragment;
import com.pellania.reminder.dialogs.ChangeToneWarningDialog;
import com.pellania.reminder.dialogs.LanguageDialog;
import com.pellania.reminder.dialogs.NoTimeWarningDialog;
import com.pellania.reminder.dialogs.RingtoneDialog;
import com.pellania.reminder.notification.NotificationBroadcastReceiver;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Handles every label, colour swatch and play-button click itself through onClick. Editing state
 * is split between instance fields and static fields (note, repeatLocked, handler), so that the
 * static picker fragments below can reach it without a reference to this fragment.
 */
public class NoteEditorFragment extends ThemedFragment implements View.OnClickListener {
    /**
     * Created once during view setup if still null, and used only by saveNote to insert or update
     * the reminder.
     */
    private NoteRepository scheduler;
    private InterstitialAdHelper adLoader;
    private RingtoneDialog ringtonePicker;
    /**
     * Taken from the attached context by casting. The host must implement NoteEditorListener, or
     * attaching fails at once.
     */
    private NoteEditorListener editorListener;
    private ImageView asrP, playButton;
    /**
     * Assigned only when the custom repetition dialog opens. Group 3 menu items write the chosen
     * unit into it, so they depend on that dialog having been opened first.
     */
    private Button periodButton;
    private EditText noteEdit;
    private View rootView;
    private Asr asr;
    /**
     * asrReady is true from startListening until onReady, onError or a manual stop, and blocks
     * repeated starts. downloadReady defers the recognizer download dialog until the fragment can
     * show it. playReady and readReady remember a preview or a picker request to run once storage
     * permission is granted.
     */
    private boolean asrReady = false, downloadReady = false, playReady = false, readReady = false;
    private final Asr.AsrListener asrListener = new AsrListener();
    private MenuItemListener menuItemListener;
    private SharedPreferences prefs;
    private LinearLayout styleLayout;
    /**
     * Stays null until AsrListener.onLanguageDetected fills it; showLanguageDialog does nothing
     * while it is null.
     */
    private List<String> languages;
    /**
     * Holds a time handed in through setDate, only if that time was in the future. View setup
     * applies it only to a freshly created note.
     */
    private Calendar calendar = null;
    /**
     * savedRepeat and savedSoundUri are snapshots of the note's repeat and sound uri, which
     * hasUnsavedChanges compares against. pendingNotificationTone and pendingAlarmTone are tones
     * waiting to be applied once the storage permission request with code 123 is granted.
     */
    private String selectedLanguage, savedRepeat = "", savedSoundUri = "", pendingNotificationTone, pendingAlarmTone;
    private TextView dateTxt, timeTxt, repetitionTxt, noteTypeTxt, changeTonePropsTxt, toneObjTxt;
    /**
     * A value of -1 means no snapshot yet. View setup copies the note's scheduled millis here the
     * first time, and saved state restores it after recreation.
     */
    private long date = -1;
    /**
     * Static, so it outlives any single fragment instance and is shared with TimePickerFragment
     * and DatePickerFragment. setNote writes it, restored state replaces it, and view setup
     * creates a fresh one only when it is null.
     */
    private static Reminder note;
    /**
     * Set to true once week days are chosen, which disables every repetition menu item; choosing a
     * concrete date clears it again.
     */
    private static boolean repeatLocked;
    private int noteType;
    /**
     * Rebuilt during each view setup. Message 0 refreshes the date label, 1 the time label and 3
     * resets the tone to the platform default. The picker fragments post to it, so they rely on
     * view setup having run.
     */
    private static Handler handler;
    /**
     * Kept so that toggling the mode again cancels the previous toast before showing the next one.
     */
    private Toast toast = null;
    // Background style indexes, picked through STYLES
    private final int[] BACKGROUND_STYLES = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
    /**
     * Indexed by the values in COLORS (0 to 7). COLORED_TXT_COLORS at the same index gives the
     * alternative colour the style list uses when the plain one has too little contrast.
     */
    private final int[] TXT_COLORS = {R.color.bluish, R.color.blue, R.color.pink, R.color.green, R.color.white, R.color.yellow, R.color.red, R.color.black};
    private final int[] COLORED_TXT_COLORS = {R.color.dark_bluish, R.color.dark_blue, R.color.fuchsia, R.color.dark_green, R.color.white_day, R.color.dark_yellow, R.color.dark_red, R.color.gray_day};
    /**
     * STYLES and COLORS are parallel, 66 entries each, one per row of the style list. Row 0 gives
     * STYLES[0] = 7, so BACKGROUND_STYLES[7] = 8, and COLORS[0] = 1, so TXT_COLORS[1] =
     * R.color.blue. STYLES values stay within 0..9 and COLORS values within 0..7, matching the
     * lengths of the arrays they index.
     */
    private final int[] STYLES = {7, 7, 7, 7, 9, 9, 9, 9, 9, 9, 8, 8, 8, 8, 8, 8, 8, 2, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 6, 6, 6, 6, 6, 6, 6, 3, 3, 3, 3, 3, 3, 3, 5, 5, 5, 5, 5, 5, 5, 4, 4, 4, 4, 4, 4, 4};
    private final int[] COLORS = {1, 2, 6, 7, 0, 2, 3, 4, 5, 6, 0, 2, 3, 4, 5, 6, 7, 0, 2, 3, 4, 5, 6, 7, 0, 2, 3, 4, 5, 6, 7, 0, 2, 3, 4, 5, 6, 7, 0, 2, 3, 4, 5, 6, 7, 0, 2, 3, 4, 5, 6, 7, 0, 2, 3, 4, 5, 6, 7, 0, 2, 3, 4, 5, 6, 7};
    /**
     * edited becomes true after the text watcher has counted more than two changes, or after a
     * dictation inserts text; hasUnsavedChanges treats it as a change on its own.
     */
    private boolean edited = false;
    private int count = 0;

    /**
     * Action 1 is the only action sent here. It carries the saved note after an insert, and null
     * after an update or a notifyListener call.
     */
    public interface NoteEditorListener {
        void onNoteNotify(int action, Reminder note);
    }

    /**
     * Requires the context to implement NoteEditorListener. Any other context fails here with a
     * ClassCastException instead of failing later at the first notification.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            editorListener = (NoteEditorListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ListOfListsListener");
        }
    }

    /**
     * When saved state exists, restores the hasUnsavedChanges snapshot and rebuilds the static
     * note from the string written under "mNote". It then inflates the day or the night layout
     * depending on ReminderConfig.dayTheme.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            date = savedInstanceState.getLong("i_date", -1);
            savedRepeat = savedInstanceState.getString("i_repetition");
            savedSoundUri = savedInstanceState.getString("i_tone");
            noteType = savedInstanceState.getInt("i_type");
            // Replaces whatever note the static field held, so a recreated fragment keeps editing
            // the same content it saved.
            note = new Reminder(getContext(), (savedInstanceState.getString("mNote")));
        }

        View view;
        if (ReminderConfig.dayTheme)
            view = inflater.inflate(R.layout.fragment_note_editor_day, container, false);
        else
            view = inflater.inflate(R.layout.fragment_note_editor, container, false);
        return view;
    }


    /**
     * Wires the whole form. It builds the toolbar, icons and click handlers, creates a note from
     * stored defaults when none was set, fills the labels from the note, takes the unsaved-changes
     * snapshot, installs the label-refresh Handler, and checks on a background thread that the
     * note's tone still exists.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (MainActivity.pendingItem != null) {
            MainActivity.pendingItem = null;
        }

        rootView = view;
        // Lets vector drawables referenced from other drawable resources load through AppCompat.
        // It is set before any of the icons below are inflated.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true); //style vectors

        adLoader = ((MainActivity) requireActivity()).adHelper;

        // Keeps an existing repository if the view is rebuilt on the same instance.
        if (scheduler == null) {
            scheduler = new NoteRepository(requireContext());
        }

        toolbar = view.findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(Color.WHITE);

        ((AppCompatActivity) requireActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getString(R.string.app_name));
        }

        // The shared flag is set before the options menu is invalidated, so the rebuilt menu
        // already sees the editor as shown.
        MainActivity.editorShown = true;
        requireActivity().invalidateOptionsMenu();

        styleToolbar();


        prefs = requireActivity().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);


        TextView letterColor = view.findViewById(R.id.txt_letter_color);
        ImageView bluish = view.findViewById(R.id.img_bluish);
        ImageView blue = view.findViewById(R.id.img_blue);
        ImageView pink = view.findViewById(R.id.img_pink);
        ImageView green = view.findViewById(R.id.img_green);
        ImageView white = view.findViewById(R.id.img_white);
        ImageView yellow = view.findViewById(R.id.img_yellow);
        ImageView red = view.findViewById(R.id.img_red);
        ImageView blackAndWhite = view.findViewById(R.id.img_black_and_white);

        playButton = view.findViewById(R.id.img_play_tone);

        dateTxt = view.findViewById(R.id.txt_date2);
        timeTxt = view.findViewById(R.id.txt_time);

        repetitionTxt = view.findViewById(R.id.txt_repetition);
        noteTypeTxt = view.findViewById(R.id.txt_noteType);
        changeTonePropsTxt = view.findViewById(R.id.txt_change_tone);

        if (ReminderConfig.dayTheme) {
            dateTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_note_editor));
            timeTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_note_editor));
            repetitionTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_note_editor));
            noteTypeTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_note_editor));
            changeTonePropsTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
        } else {
            dateTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.white_note_editor));
            timeTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.white_note_editor));
            repetitionTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.white_note_editor));
            noteTypeTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.white_note_editor));
            changeTonePropsTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.yellow_light));
        }

        // Each label gets only a top drawable. scaledIcon supplies bounds because
        // setCompoundDrawables does not measure the drawable itself, and updateIconTints later
        // tints array index 1, which is this top slot.
        dateTxt.setCompoundDrawables(null, scaledIcon(R.drawable.ic_calendar_24dp), null, null);
        timeTxt.setCompoundDrawables(null, scaledIcon(R.drawable.ic_time_24dp), null, null);
        repetitionTxt.setCompoundDrawables(null, scaledIcon(R.drawable.ic_repetition_24dp), null, null);
        noteTypeTxt.setCompoundDrawables(null, scaledIcon(R.drawable.ic_notification_24dp), null, null);

        // Must follow the four setCompoundDrawables calls, because it reads index 1 of each
        // label's compound drawables.
        updateIconTints();

        FloatingActionButton fab = (FloatingActionButton) view.findViewById(R.id.fab_save);
        styleFab(fab, R.drawable.ic_save_24dp);
        // When the warning preference is still on and the note is not upcoming, saving is handed
        // to NoTimeWarningDialog, which receives saveNote as its confirm callback. Otherwise the
        // note is saved at once.
        fab.setOnClickListener(v -> {
            if ((prefs.getBoolean("show_no_time_warning", true)) && !note.isUpcoming()) {

                NoTimeWarningDialog ntwd = new NoTimeWarningDialog();
                ntwd.setListener(NoteEditorFragment.this::saveNote);

                if (getFragmentManager() != null) {
                    ntwd.show(getFragmentManager(), "noTimeWarningFragment");
                }
            } else {
                saveNote();
            }
        });


        asrP = rootView.findViewById(R.id.asr);
        asrP.setOnClickListener(v -> {
            // Any result other than PERMISSION_DENIED counts as granted. Otherwise the request
            // goes out with code 100, and the permission result handler then runs
            // toggleAsrRecording itself.
            int permission = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO);
            boolean permissionGranted = permission != PackageManager.PERMISSION_DENIED;

            if (permissionGranted) {
                toggleAsrRecording();
            } else {
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 100);
            }

        });


        noteEdit = view.findViewById(R.id.edit_note);
        noteEdit.requestFocus();
        // Mirrors every text change into the note body. The setText of the stored body further
        // down is itself counted as one change, so edited flips only once count passes 2, and
        // never from that initial fill alone.
        noteEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (NoteEditorFragment.note != null) {
                    note.setBody(s.toString());

                    ++NoteEditorFragment.this.count;
                    if (NoteEditorFragment.this.count > 2) {
                        edited = true;
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        letterColor.setOnClickListener(this);
        bluish.setOnClickListener(this);
        blue.setOnClickListener(this);
        pink.setOnClickListener(this);
        green.setOnClickListener(this);
        white.setOnClickListener(this);
        yellow.setOnClickListener(this);
        red.setOnClickListener(this);
        blackAndWhite.setOnClickListener(this);
        dateTxt.setOnClickListener(this);
        timeTxt.setOnClickListener(this);
        repetitionTxt.setOnClickListener(this);
        noteTypeTxt.setOnClickListener(this);
        playButton.setOnClickListener(this);
        changeTonePropsTxt.setOnClickListener(this);

        menuItemListener = new MenuItemListener();


        // A new note takes the last used tones, colours and mode from preferences. Text colour
        // defaults to black and the background index to 8 when nothing was stored; saveNote writes
        // the same keys back.
        if (note == null) {
            note = new Reminder(getActivity());

            if (calendar != null)
                note.setDate(calendar.getTimeInMillis());

            note.setAlarmTone(prefs.getString("alarm_tone", ""));
            note.setNotificationTone(prefs.getString("notification_tone", ""));

            note.setTextColor(prefs.getInt("curTextColor", ContextCompat.getColor(requireActivity(), R.color.black)));
            note.setBackgroundIndex(prefs.getInt("curBgColor", 8));

            note.setSoundFlagCustom(prefs.getBoolean("alarm_mode", false));

            // The label set here is set again just below for every note, including existing notes
            // that skip this block.
            toneObjTxt = rootView.findViewById(R.id.txt_tone_title);
            toneObjTxt.setText(note.getRingtoneTitle());
            tintToneTitle();
        }


        // A new recognizer is made on every view setup; the teardown method further down destroys
        // it.
        asr = new Asr(getContext());
        asr.setListener(asrListener);


        toneObjTxt = rootView.findViewById(R.id.txt_tone_title);
        toneObjTxt.setText(note.getRingtoneTitle());
        tintToneTitle();


        String body = note.getBody();
        noteEdit.setText(body);
        // The cursor is placed at the end. onResult adds end-of-sentence punctuation only when the
        // selection ends at the end of the text.
        noteEdit.setSelection(body.length());


        // A language saved earlier wins. Otherwise selectedLanguage stays null until
        // AsrListener.onLanguageDetected proposes one.
        selectedLanguage = prefs.getString("selected_language", null);
        if (selectedLanguage != null) {
            asr.setLanguage(selectedLanguage);
        }

        // Notes that use a contrast colour tint the cursor and the field with
        // getThemedColor, the others with getTextColor. applyEditorStyle makes the same choice,
        // so both places must change together.
        if (note.isCurrentColorCompatible()) {
            tintCursor(noteEdit, note.getThemedColor());

            try {
                EditTextTinter.tint(noteEdit, note.getThemedColor());
            } catch (EditTextTinter.TintException e) {
                e.printStackTrace();
            }
        } else {
            tintCursor(noteEdit, note.getTextColor());

            try {
                EditTextTinter.tint(noteEdit, note.getTextColor());
            } catch (EditTextTinter.TintException e) {
                e.printStackTrace();
            }
        }


        // The mode label shows alarm when isCustomSound is true; the mode toggle in onClick flips
        // the same pair of icon and text.
        if (!note.isCustomSound()) {
            noteTypeTxt.setCompoundDrawables(null, scaledIcon(R.drawable.ic_notification_24dp), null, null);
            noteTypeTxt.setText(R.string.notification);
        } else {
            noteTypeTxt.setCompoundDrawables(null, scaledIcon(R.drawable.ic_alarm_24dp), null, null);
            noteTypeTxt.setText(R.string.alarm);
        }


        // For week-day notes the repetition text takes the date slot and the repetition label is
        // hidden, matching what accepting the week-day dialog does.
        if (note.isCustomDays()) {
            rootView.findViewById(R.id.txt_repetition).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.txt_date2)).setText(note.getRepeatDescription());
        } else {
            ((TextView) rootView.findViewById(R.id.txt_repetition)).setText(note.getRepeatDescription());
            ((TextView) rootView.findViewById(R.id.txt_date2)).setText(note.getDateText());
        }


        ((TextView) rootView.findViewById(R.id.txt_time)).setText(note.getTimeText());


        applyEditorStyle();


        // Only the first setup takes the snapshot. After a restore, date is no longer -1 and the
        // restored values stay, so edits made before recreation still count as unsaved.
        if (date == -1) {
            date = note.getScheduledMillis();
            savedRepeat = note.getRepeat();
            savedSoundUri = note.getSoundUri();
            noteType = note.getSoundFlag();
        }


        // Created on the main thread, so posts from the background tone check and from the pickers
        // are handled on the UI thread. Returning false is fine because nothing else handles these
        // messages.
        handler = new Handler(message -> {
            switch (message.what) {
                case 0: //date text
                    ((TextView) rootView.findViewById(R.id.txt_date2)).setText(note.getDateText());
                    break;
                case 1: //time text
                    ((TextView) rootView.findViewById(R.id.txt_time)).setText(note.getTimeText());
                    break;
                // Falls back to the mode's platform default tone. savedSoundUri is
                // refreshed afterwards so this forced reset does not show up as an unsaved change
                // in hasUnsavedChanges.
                case 3: //reset tone
                    if (note != null) {
                        if (note.isCustomSound()) {
                            setAlarmTone(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM).toString());
                        } else {
                            setNotificationTone(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString());
                        }
                        savedSoundUri = note.getSoundUri();
                    }
                    break;
            }
            return false;
        });


        // The tone lookup runs off the UI thread; when the tone is not available it sends message
        // 3, and the reset happens back on the UI thread.
        new Thread(() -> {
            if (!NotificationBroadcastReceiver.ringtoneExists(getContext(), Uri.parse(note.getSoundUri()))) {
                handler.sendEmptyMessage(3);
            }
        }).start();


        // The volume keys adjust the stream that matches the note's mode, which is also the stream
        // playTone previews on.
        if (note.isCustomSound()) {
            requireActivity().setVolumeControlStream(AudioManager.STREAM_ALARM);
        } else {
            requireActivity().setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
        }
    }


    /**
     * Finishes the note and stores it. It stamps creation time, builds the title, keeps the
     * current tones, colours and mode as defaults for the next new note, then inserts enabled
     * notes or updates the rest before telling the host and hiding the keyboard.
     */
    private void saveNote() {
        note.markCreatedNow();
        String body = note.getBody().replace('\n', ' ');
        // Line breaks become spaces, and bodies longer than 51 characters are cut. A 60-character
        // body gives its first 51 characters plus "...", 54 characters in all.
        note.setTitle(body.length() > 51 ? body.substring(0, 51) + "..." : body);

        // Each preference goes through its own editor and apply; all five keys are read again when
        // view setup creates the next new note.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("alarm_tone", note.getCustomRingtone());
        editor.apply();

        SharedPreferences.Editor editor2 = prefs.edit();
        editor2.putString("notification_tone", note.getRingtoneUri());
        editor2.apply();

        SharedPreferences.Editor editor3 = prefs.edit();
        editor3.putInt("curTextColor", note.getTextColor());
        editor3.apply();

        SharedPreferences.Editor editor4 = prefs.edit();
        editor4.putInt("curBgColor", note.getBackgroundIndexValue());
        editor4.apply();

        SharedPreferences.Editor editor5 = prefs.edit();
        editor5.putBoolean("alarm_mode", note.isCustomSound());
        editor5.apply();


        // Notes given through setNote with an id of zero or more were disabled there, so unless
        // something re-enables them they take the update branch; only enabled notes are inserted.
        if (note.isEnabled()) {
            scheduler.insertNote(note);

            // The host is told 200 ms after the insert rather than at once; it receives the
            // inserted note itself.
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                if (editorListener != null) {
                    editorListener.onNoteNotify(1, note);
                }
            }, 200);
        } else {
            // A note without a date is simply made active. A dated note whose time has already
            // passed loses its date and last-notification mark before being made active. Upcoming
            // dates are left as they are.
            if (!note.hasDate()) {
                note.markActive();
            } else if (!note.isUpcoming()) {
                note.clearDate();
                note.resetLastNoti();
                note.markActive();
            }

            ReminderConfig.title = null;

            scheduler.updateNote(note, true);

            if (editorListener != null) {
                editorListener.onNoteNotify(1, null);
            }
        }


        // Hiding the keyboard is best effort: it needs the input method service and getView() to be
        // non-null, and any exception is ignored.
        try {
            InputMethodManager imm = (InputMethodManager) requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

            if (imm != null && getView() != null) {
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes the note as its toString form plus the snapshot fields, under the same keys the
     * layout-inflating method reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("mNote", note.toString());
        outState.putLong("i_date", date);
        outState.putString("i_repetition", savedRepeat);
        outState.putString("i_tone", savedSoundUri);
        outState.putInt("i_type", noteType);
    }

    /**
     * Stops a playing preview before passing the call on, so the tone does not keep sounding after
     * this point.
     */
    @Override
    public void onPause() {
        if (MainActivity.previewRingtone != null && MainActivity.previewRingtone.isPlaying()) {
            stopTonePreview();
        }

        super.onPause();
    }

    /**
     * Shows the download dialog if an earlier attempt had to be deferred, then clears the flag. It
     * also reconnects the ringtone dialog and refreshes icon tints and the tone title.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (downloadReady) {
            DialogFragment downloadAsrFragment = new AsrDownloadFragment();
            if (getFragmentManager() != null) {
                downloadAsrFragment.show(getFragmentManager(), "downloadAsrFragment");
            }

            downloadReady = false;
        }

        if (getActivity() != null) {
            // The ringtone dialog may outlive the listener it was given. Looking it up by the tag
            // used in showRingtonePicker and attaching a new RingtoneListener routes its callbacks
            // to this fragment again.
            ringtonePicker = (RingtoneDialog) getActivity().getSupportFragmentManager().findFragmentByTag("mSelectRingtoneFragment");

            if (ringtonePicker != null) {
                ringtonePicker.setListener(new RingtoneListener());
            }
        }

        updateIconTints();

        toneObjTxt.setText(note.getRingtoneTitle());
    }

    /**
     * Releases the recognizer; any exception from destroy is ignored so the call chain continues.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        try {
            if (asr != null) {
                asr.destroy();
            }
        } catch (Exception ignored) {}
    }









    /**
     * Applies the day-theme primary tint to the top icons and the play button, or removes the tint
     * at night. It relies on every label already having a top drawable, which view setup and the
     * mode toggle install.
     */
    private void updateIconTints() {
        if (ReminderConfig.dayTheme) {
            dateTxt.getCompoundDrawables()[1].setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay), PorterDuff.Mode.SRC_IN));
            timeTxt.getCompoundDrawables()[1].setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay), PorterDuff.Mode.SRC_IN));
            repetitionTxt.getCompoundDrawables()[1].setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay), PorterDuff.Mode.SRC_IN));
            noteTypeTxt.getCompoundDrawables()[1].setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay), PorterDuff.Mode.SRC_IN));

            playButton.setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
        } else {
            dateTxt.getCompoundDrawables()[1].clearColorFilter();
            timeTxt.getCompoundDrawables()[1].clearColorFilter();
            repetitionTxt.getCompoundDrawables()[1].clearColorFilter();
            noteTypeTxt.getCompoundDrawables()[1].clearColorFilter();

            playButton.clearColorFilter();
        }
    }

    /**
     * Code 100 belongs to the microphone request and code 123 to storage. On a storage grant every
     * pending action runs once and its marker is cleared; on a denial all markers are dropped so
     * nothing runs on a later grant.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 100) { //asr
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //granted
                toggleAsrRecording();
            }
        } else if (requestCode == 123) { //ringtone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { //granted
                if (pendingNotificationTone != null) {
                    setNotificationTone(pendingNotificationTone);

                    pendingNotificationTone = null;
                }

                if (pendingAlarmTone != null) {
                    setAlarmTone(pendingAlarmTone);

                    pendingAlarmTone = null;
                }

                if (playReady) {
                    playTone(note.getRingtone());

                    playReady = false;
                }

                if (readReady) {
                    checkStoragePermissionThenPickTone();

                    readReady = false;
                }
            } else { //not granted
                pendingNotificationTone = null;
                pendingAlarmTone = null;

                playReady = false;
                readReady = false;
            }
        }
    }









    /**
     * Returns the static note, which is shared by every instance of this fragment and by the
     * picker fragments.
     */
    public Reminder getNote() {
        return note;
    }

    /**
     * Formats the current language code through formatLanguageName, which gives "" while no
     * language is known.
     */
    public String getLanguageName() {
        return formatLanguageName(selectedLanguage);
    }

    public void notifyListener() {
        if (editorListener != null) {
            editorListener.onNoteNotify(1, null);
        }
    }

    /**
     * Compares the setup snapshot (date, savedRepeat, savedSoundUri, noteType) and the edited flag
     * against the note's current values. Any difference, or any text edit, counts as unsaved.
     */
    public boolean hasUnsavedChanges() {
        boolean sameCalendar = false;

        Calendar calNote = note.getScheduledCalendar();
        Calendar calPassed = Calendar.getInstance();

        // A note with no schedule matches only a snapshot that also had none (-1). A snapshot time
        // with a now unscheduled note leaves sameCalendar false.
        if ((calNote == null) && (date == -1)) {
            sameCalendar = true;
        }
        if (calNote != null) {
            calPassed.setTimeInMillis(date);

            // Seconds and milliseconds are zeroed on both sides, so only year through minute are
            // compared. 10:15:59 and 10:15:02 on the same day count as equal.
            calNote.set(Calendar.SECOND, 0);
            calNote.set(Calendar.MILLISECOND, 0);

            calPassed.set(Calendar.SECOND, 0);
            calPassed.set(Calendar.MILLISECOND, 0);

            sameCalendar = (calNote.getTimeInMillis() == calPassed.getTimeInMillis());
        }




        boolean unchanged = (!edited && sameCalendar
                && savedRepeat.equals(note.getRepeat())
                && savedSoundUri.equals(note.getSoundUri())
                && noteType == note.getSoundFlag());

        return !unchanged;
    }


    /**
     * Shows the detected language list and applies the choice: it stops any listening session,
     * switches the recognizer, stores the code under "selected_language" and announces the change
     * with a centred toast.
     */
    public void showLanguageDialog() {
        if (languages == null)
            return;

        LanguageDialog languageDialog = new LanguageDialog();
        languageDialog.setLanguages(languages);

        languageDialog.setListener(language1 -> {
            selectedLanguage = language1;

            // Listening is stopped before the language changes, so the next session starts with
            // the new language.
            if (asr.isListening()) {
                asr.stopListening();
            }

            asr.setLanguage(selectedLanguage);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("selected_language", selectedLanguage);
            editor.apply();

            String lang = getString(R.string.lang_has_changed, formatLanguageName(selectedLanguage));
            Toast toast1 = Toast.makeText(getContext(), lang, Toast.LENGTH_LONG);
            toast1.setGravity(Gravity.CENTER, 0, 0);
            toast1.show();
        });

        if (getFragmentManager() != null) {
            languageDialog.show(getFragmentManager(), "selectLanguageFragment");
        }

    }


    /**
     * Turns a language code into a readable name using java.util.Locale display names in the
     * default locale. null or empty input gives "". Codes with one part or more than three parts
     * are only capitalised, so "en" becomes "En".
     */
    public static String formatLanguageName(String codes) {
        if ((codes == null) || (codes.length() == 0))
            return "";

        String languageName = codes;
        String[] langSplit = codes.split("-");

        // Two parts are read as language and country. With an English default locale "es-ES" gives
        // "Spanish (Spain)".
        if (langSplit.length == 2) { //es-ES
            Locale mLocale = new Locale(langSplit[0], langSplit[1]);

            String language = mLocale.getDisplayLanguage();
            String country = mLocale.getDisplayCountry();

            languageName = language + " (" + country + ")";
        } else if (langSplit.length == 3) { //cmn-Hans-CN
            Locale mLocale = new Locale(langSplit[0], langSplit[2]);

            String country = mLocale.getDisplayCountry();
            String language = mLocale.getDisplayLanguage();

            if (language.equals(langSplit[0])) {
                Locale mLocale2 = new Locale(langSplit[1], langSplit[2]);
                language = mLocale2.getDisplayLanguage();

                if (language.equals(langSplit[1])) {
                    language = langSplit[0] + "-" + langSplit[1];
                }
            }

            languageName = language + " (" + country + ")";
        }

        // Capitalises only the first character and leaves the rest as is. Input reaching this line
        // is never empty, because empty input returned "" above.
        languageName = languageName.substring(0, 1).toUpperCase() + languageName.substring(1);

        return languageName;
    }















    /**
     * Replaces the static note shared by every editor instance. Notes with an id of zero or more
     * are disabled at once, which steers saveNote to the update branch for them.
     */
    public void setNote(Reminder note) {
        NoteEditorFragment.note = note;

        if ((note != null) && (note.getId() >= 0)) {
            NoteEditorFragment.note.disable();
        }
    }

    /**
     * Keeps only a strictly future time. null, the current moment or anything earlier clears the
     * field, so view setup then leaves a new note's date as the Reminder constructor set it.
     */
    public void setDate(Calendar calendar) {
        Calendar calendarNow = Calendar.getInstance();

        if ((calendar == null) || (calendar.getTimeInMillis() <= calendarNow.getTimeInMillis())) {
            this.calendar = null;
        } else {
            this.calendar = calendar;
        }
    }

    /**
     * Plays the given tone as a preview on the stream that matches the mode and swaps the play
     * icon to stop until playback ends. A null tone without storage permission records playReady
     * and asks for permission with code 123; a null tone with permission does nothing.
     */
    private void playTone(Ringtone ringtoneObj) {
        MainActivity.previewRingtone = ringtoneObj;

        if ((ringtoneObj == null) && !(hasStoragePermission())) { //if null but there is no permission
            playReady = true;

            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        } else if (MainActivity.previewRingtone != null) { //success
            // Alarm mode previews with alarm usage and notification mode with notification usage.
            // API 21 and later use AudioAttributes, older versions the stream type, so the preview
            // follows the same volume as the real reminder.
            if (note.isCustomSound()) { //set special audio stream
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ALARM)
                            .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                            .build();
                    MainActivity.previewRingtone.setAudioAttributes(audioAttributes);
                } else {
                    MainActivity.previewRingtone.setStreamType(AudioManager.STREAM_ALARM);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AudioAttributes audioAttributes = new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_UNKNOWN)
                            .build();
                    MainActivity.previewRingtone.setAudioAttributes(audioAttributes);
                } else {
                    MainActivity.previewRingtone.setStreamType(AudioManager.STREAM_NOTIFICATION);
                }
            }

            MainActivity.previewRingtone.play();
            playButton.setImageResource(R.drawable.ic_stop_24dp);

            // Checks first after 1000 ms, then every 200 ms while the tone plays. Once it stops,
            // the play icon comes back, but only while getActivity() is still non-null.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (MainActivity.previewRingtone.isPlaying()) {
                        handler.postDelayed(this, 200);
                    } else {
                        if (getActivity() != null) {
                            requireActivity().runOnUiThread(() -> playButton.setImageResource(R.drawable.ic_play_24dp));
                        }
                    }
                }
            }, 1000);
        }
    }

    /**
     * Sets the bounds to 40 dp square, because setCompoundDrawables uses the drawable's own
     * bounds. At a density of 2.0 this gives 80 by 80 pixels.
     */
    private Drawable scaledIcon(int resId) {
        Drawable icon = getResources().getDrawable(resId);
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        icon.setBounds(0, 0, px, px);
        return icon;
    }

    /**
     * Reads the TextView's private cursor drawable resource and editor fields by reflection, tints
     * a copy of that drawable with SRC_IN and stores it twice into the editor's cursor drawable
     * array. Any failure, such as a missing field, is swallowed and leaves the cursor as it was.
     */
    private void tintCursor(EditText editText, int color) {
        try {
            // Get the cursor resource id
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            int drawableResId = field.getInt(editText);

            // Get the editor
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(editText);

            // Get the drawable and set a color filter
            Drawable drawable = ContextCompat.getDrawable(editText.getContext(), drawableResId);

            if (drawable != null) {
                drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            Drawable[] drawables = {drawable, drawable};

            // Set the drawables
            field = editor.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            field.set(editor, drawables);
        } catch (Exception ignored) {
        }
    }

    /**
     * Counts any result other than PERMISSION_DENIED as granted, the same rule used for the
     * microphone.
     */
    private boolean hasStoragePermission() {
        int permission = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        return permission != PackageManager.PERMISSION_DENIED;
    }

    /**
     * With storage permission it stops any preview and opens the tone picker for the current mode.
     * Without it, it records readReady and asks with code 123, and the permission result handler
     * calls this method again.
     */
    private void checkStoragePermissionThenPickTone() {
        if (hasStoragePermission()) {
            stopTonePreview();

            if (note.isCustomSound()) {
                showRingtonePicker(note.isCustomSound());
            } else {
                showRingtonePicker(note.isCustomSound());
            }

        } else { //ask for the permission
            readReady = true;

            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 123);
        }
    }

    /**
     * One switch handles every clickable view that view setup registered with this listener.
     * Swatch clicks fall through to the nested switch under default.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // Opens the style list in a themed dialog. The rows come from StyleAdapter over
            // STYLES, so the row position indexes STYLES and COLORS together.
            case R.id.txt_letter_color:
                Dialog dialog;

                if (ReminderConfig.dayTheme) {
                    dialog = new Dialog(requireActivity(), R.style.custom_dialog_day);
                } else {
                    dialog = new Dialog(requireActivity(), R.style.custom_dialog_night);
                }

                dialog.setContentView(R.layout.lay_dialog_styles);
                dialog.setTitle(R.string.styles);

                styleLayout = dialog.findViewById(R.id.styles_layout);

                if (!ReminderConfig.dayTheme) {
                    styleLayout.setBackgroundResource(R.drawable.tile_bg);
                } else {
                    styleLayout.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white));
                }

                ListView listStyles = dialog.findViewById(R.id.list_styles);
                listStyles.setAdapter(new StyleAdapter(STYLES));

                final Dialog dialog2 = dialog;

                // Row 0, for example, stores background index BACKGROUND_STYLES[7] = 8 and text
                // colour TXT_COLORS[1] = blue. The background is set on the field directly for the
                // current theme, then applyEditorStyle redraws everything from the note.
                listStyles.setOnItemClickListener((parent, view1, position, id) -> {
                    note.setBackgroundIndex(BACKGROUND_STYLES[STYLES[position]]);

                    if (ReminderConfig.dayTheme) {
                        noteEdit.setBackgroundResource(note.getDayBackgroundRes(BACKGROUND_STYLES[STYLES[position]]));
                    } else {
                        noteEdit.setBackgroundResource(note.getBackgroundRes(BACKGROUND_STYLES[STYLES[position]]));
                    }

                    note.setTextColor(ContextCompat.getColor(note.getContext(), TXT_COLORS[COLORS[position]]));

                    applyEditorStyle();

                    dialog2.dismiss();

                    // Asks the interstitial helper for a chance to show an ad after the style is
                    // applied; any exception from it is only logged.
                    try {
                        adLoader.showAdIfDue(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });

                dialog.show();
                break;
            // Flips between notification and alarm mode. It stops any preview, swaps the icon,
            // label and volume stream, stores the mode under "alarm_mode" at once, and shows the
            // tone title for the new mode.
            case R.id.txt_noteType:
                stopTonePreview();

                if (toast != null) {
                    toast.cancel();
                }

                TextView textTxv = rootView.findViewById(R.id.txt_noteType);

                if (note.isCustomSound()) {
                    noteTypeTxt.setCompoundDrawables(null, scaledIcon(R.drawable.ic_notification_24dp), null, null);
                    toast = Toast.makeText(getActivity(), getString(R.string.notification_mode), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    note.setSoundFlagCustom(false);
                    textTxv.setText(R.string.notification);

                    //switch to notification volume stream
                    requireActivity().setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
                } else {
                    noteTypeTxt.setCompoundDrawables(null, scaledIcon(R.drawable.ic_alarm_24dp), null, null);
                    toast = Toast.makeText(getActivity(), getString(R.string.alarm_mode), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    note.setSoundFlagCustom(true);
                    textTxv.setText(R.string.alarm);

                    //switch to alarm volume stream
                    requireActivity().setVolumeControlStream(AudioManager.STREAM_ALARM);
                }

                // Runs after the new top icon is set, because that new drawable carries no tint
                // yet.
                updateIconTints();

                if (ReminderConfig.dayTheme) {
                    noteTypeTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_note_editor));
                } else {
                    noteTypeTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.white_note_editor));
                }

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("alarm_mode", note.isCustomSound());
                editor.apply();

                toneObjTxt = rootView.findViewById(R.id.txt_tone_title);
                toneObjTxt.setText(note.getRingtoneTitle());
                tintToneTitle();

                break;
            // Repetition items use group 2 with ids 1 to 6, the values MenuItemListener reads.
            case R.id.txt_repetition:
                PopupMenu repetitionMenu = new PopupMenu(requireActivity(), v);

                repetitionMenu.setOnMenuItemClickListener(menuItemListener);

                repetitionMenu.getMenu().add(2, 1, 1, getString(R.string.no_repetition));
                repetitionMenu.getMenu().add(2, 2, 2, getString(R.string.daily));
                repetitionMenu.getMenu().add(2, 3, 3, getString(R.string.weekly));
                repetitionMenu.getMenu().add(2, 4, 4, getString(R.string.monthly));
                repetitionMenu.getMenu().add(2, 5, 5, getString(R.string.yearly));
                repetitionMenu.getMenu().add(2, 6, 6, getString(R.string.custom));

                // While week days are set, every repetition item is disabled, because the week-day
                // list already defines the repetition.
                if (repeatLocked) {
                    repetitionMenu.getMenu().getItem(0).setEnabled(false);
                    repetitionMenu.getMenu().getItem(1).setEnabled(false);
                    repetitionMenu.getMenu().getItem(2).setEnabled(false);
                    repetitionMenu.getMenu().getItem(3).setEnabled(false);
                    repetitionMenu.getMenu().getItem(4).setEnabled(false);
                    repetitionMenu.getMenu().getItem(5).setEnabled(false);
                }

                repetitionMenu.show();
                break;
            // Time presets use group 1 with ids 1 to 5.
            case R.id.txt_time:
                PopupMenu menu = new PopupMenu(requireActivity(), v);

                menu.setOnMenuItemClickListener(menuItemListener);

                menu.getMenu().add(1, 1, 1, getString(R.string.morning));
                menu.getMenu().add(1, 2, 2, getString(R.string.afternoon));
                menu.getMenu().add(1, 3, 3, getString(R.string.evening));
                menu.getMenu().add(1, 4, 4, getString(R.string.night));
                menu.getMenu().add(1, 5, 5, getString(R.string.pick_a_time));

                // Only for a dated note set to today, presets whose hour has already been reached
                // are disabled. Because the test is >=, at 14:00 a preset hour of 14 is already
                // unavailable.
                if (!note.isCustomDays() && note.hasDate() && note.isToday()) {
                    final Calendar calendar = Calendar.getInstance();
                    int currentHour = calendar.get(Calendar.HOUR_OF_DAY);

                    if (currentHour >= getResources().getInteger(R.integer.morning_hour)) {
                        menu.getMenu().getItem(0).setEnabled(false);
                    }
                    if (currentHour >= getResources().getInteger(R.integer.afternoon_hour)) {
                        menu.getMenu().getItem(1).setEnabled(false);
                    }
                    if (currentHour >= getResources().getInteger(R.integer.evening_hour)) {
                        menu.getMenu().getItem(2).setEnabled(false);
                    }
                    if (currentHour >= getResources().getInteger(R.integer.night_hour)) {
                        menu.getMenu().getItem(3).setEnabled(false);
                    }
                }

                menu.show();
                break;
            // Date items use group 0 with ids 1 to 5.
            case R.id.txt_date2:
                PopupMenu menu2 = new PopupMenu(requireActivity(), v);

                menu2.setOnMenuItemClickListener(menuItemListener);

                Calendar calendar1 = Calendar.getInstance();
                String chosenDay = calendar1.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG, Locale.getDefault());

                menu2.getMenu().add(0, 1, 1, getString(R.string.today));
                menu2.getMenu().add(0, 2, 2, getString(R.string.tomorrow));

                // The "next" label uses today's weekday name in the default locale, with its first
                // letter raised to upper case.
                String nextString = getString(R.string.next, chosenDay);

                if (nextString.length() > 1)
                    nextString = nextString.substring(0, 1).toUpperCase() + nextString.substring(1);

                menu2.getMenu().add(0, 3, 3, nextString);
                menu2.getMenu().add(0, 4, 4, getString(R.string.choose_days));
                menu2.getMenu().add(0, 5, 5, getString(R.string.pick_a_date));

                menu2.show();
                break;
            // A muted stream only produces a toast. Otherwise the same button stops a playing
            // preview or starts one of the note's tone.
            case R.id.img_play_tone:
                if (warnIfVolumeMuted()) {
                    return;
                }

                if ((MainActivity.previewRingtone != null) && (MainActivity.previewRingtone.isPlaying())) {
                    stopTonePreview();
                } else {
                    playTone(note.getRingtone());
                }

                break;
            // On API 26 and later a notification-mode tone is changed in the system channel
            // settings, with ChangeToneWarningDialog shown first while its preference is on. Alarm
            // mode and older versions use the in-app picker behind the storage permission check.
            case R.id.txt_change_tone:
                if (!note.isCustomSound() && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                    if (prefs.getBoolean("show_change_time_warning", true)) {
                        ChangeToneWarningDialog ctwd = new ChangeToneWarningDialog();
                        ctwd.setListener(NoteEditorFragment.this::openChannelSettings);

                        if (getFragmentManager() != null) {
                            ctwd.show(getFragmentManager(), "changeToneWarningFragment");
                        }
                    } else {
                        openChannelSettings();
                    }
                } else {
                    checkStoragePermissionThenPickTone();
                }

                break;
            default:
                // Each swatch stores a background index from 1 to 7. At night the text takes the
                // swatch's colour; in the day theme the text is set to black after the switch.
                switch (v.getId()) {
                    case R.id.img_blue:
                        note.setBackgroundIndex(2);
                        if (!ReminderConfig.dayTheme)
                            note.setTextColor(ContextCompat.getColor(requireActivity(), R.color.blue));
                        break;
                    case R.id.img_bluish:
                        note.setBackgroundIndex(1);
                        if (!ReminderConfig.dayTheme)
                            note.setTextColor(ContextCompat.getColor(requireActivity(), R.color.bluish));
                        break;
                    case R.id.img_green:
                        note.setBackgroundIndex(4);
                        if (!ReminderConfig.dayTheme)
                            note.setTextColor(ContextCompat.getColor(requireActivity(), R.color.green));
                        break;
                    case R.id.img_pink:
                        note.setBackgroundIndex(3);
                        if (!ReminderConfig.dayTheme)
                            note.setTextColor(ContextCompat.getColor(requireActivity(), R.color.pink));
                        break;
                    case R.id.img_red:
                        note.setBackgroundIndex(7);
                        if (!ReminderConfig.dayTheme)
                            note.setTextColor(ContextCompat.getColor(requireActivity(), R.color.red));
                        break;
                    case R.id.img_white:
                        note.setBackgroundIndex(5);
                        if (!ReminderConfig.dayTheme)
                            note.setTextColor(ContextCompat.getColor(requireActivity(), R.color.white));
                        break;
                    case R.id.img_yellow:
                        note.setBackgroundIndex(6);
                        if (!ReminderConfig.dayTheme)
                            note.setTextColor(ContextCompat.getColor(requireActivity(), R.color.yellow));
                        break;
                    // Returns early so the forced black text after the switch does not override
                    // this pair: white text on index 9 by day, black text on index 8 at night.
                    case R.id.img_black_and_white: //black and white for all styles
                        if (ReminderConfig.dayTheme) {
                            note.setTextColor(ContextCompat.getColor(requireActivity(), R.color.white));
                            note.setBackgroundIndex(9);
                            applyEditorStyle();
                        } else {
                            note.setTextColor(ContextCompat.getColor(requireActivity(), R.color.black));
                            note.setBackgroundIndex(8);
                            applyEditorStyle();
                        }
                        return;
                    default:
                        break;
                }

                if (ReminderConfig.dayTheme) {
                    note.setTextColor(ContextCompat.getColor(requireActivity(), R.color.black));
                }

                applyEditorStyle();
        }
    }

    /**
     * Stores the alarm tone and refreshes the tone title. It does nothing while the static note is
     * null, which can happen when the background tone check outlives a cleared note.
     */
    private void setAlarmTone(String uriAlarm) {
        if (note != null) {
            note.setAlarmTone(uriAlarm);
            toneObjTxt = rootView.findViewById(R.id.txt_tone_title);
            toneObjTxt.setText(note.getRingtoneTitle());
            tintToneTitle();
        }
    }

    /**
     * Same as setAlarmTone for the notification tone, including the null guard.
     */
    private void setNotificationTone(String uriNotification) {
        if (note != null) {
            note.setNotificationTone(uriNotification);
            toneObjTxt = rootView.findViewById(R.id.txt_tone_title);
            toneObjTxt.setText(note.getRingtoneTitle());
            tintToneTitle();
        }
    }

    /**
     * Starts from the note's current sound uri. The dialog is shown under the tag the fragment
     * looks up again to reattach its listener.
     */
    private void showRingtonePicker(boolean alarmSound) {
        ringtonePicker = new RingtoneDialog();
        ringtonePicker.setAlarm(alarmSound);
        ringtonePicker.setSelectedPath(note.getSoundUri());
        ringtonePicker.setListener(new RingtoneListener());
        ringtonePicker.show(requireActivity().getSupportFragmentManager(), "mSelectRingtoneFragment");
    }

    /**
     * Changes the icon only when a preview was actually playing; MainActivity.previewRingtone is
     * shared, so this also stops a preview started elsewhere.
     */
    private void stopTonePreview() {
        if ((MainActivity.previewRingtone != null) && (MainActivity.previewRingtone.isPlaying())) {
            MainActivity.previewRingtone.stop();
            playButton.setImageResource(R.drawable.ic_play_24dp);
        }
    }

    /**
     * Redraws the text field and the "A" style button from the note. It uses either the contrast
     * colour set or the plain colour and hint set, which also tints the microphone icon, so the
     * microphone colour follows the current style.
     */
    private void applyEditorStyle() {
        noteEdit.setBackgroundResource(note.getBackgroundResId());

        if (note.isCurrentColorCompatible()) {
            noteEdit.setTextColor(note.getThemedColor());
            tintCursor(noteEdit, note.getThemedColor());
            noteEdit.setHintTextColor(note.getHintColor());
            noteEdit.setHighlightColor(note.getHintColor());
            asrP.setColorFilter(note.getHintColor(), PorterDuff.Mode.SRC_IN);
        } else {
            noteEdit.setTextColor(note.getTextColor());
            tintCursor(noteEdit, note.getTextColor());
            noteEdit.setHintTextColor(note.getTransHintColor());
            noteEdit.setHighlightColor(note.getTransHintColor());
            asrP.setColorFilter(note.getTransHintColor(), PorterDuff.Mode.SRC_IN);
        }

        // This is 40 dp converted to pixels, rounded by adding 0.5; at a density of 3.0 that is
        // 120 pixels. It is applied as bottom padding only.
        int fortyDp = (int) (40 * getResources().getDisplayMetrics().density + 0.5f);
        noteEdit.setPadding(noteEdit.getPaddingLeft(), noteEdit.getPaddingTop(), noteEdit.getPaddingRight(), fortyDp);

        TextView txtLetterColor = rootView.findViewById(R.id.txt_letter_color);
        txtLetterColor.setBackgroundResource(note.getBackgroundResId());

        try {
            if (note.isCurrentColorCompatible()) {
                EditTextTinter.tint(noteEdit, note.getThemedColor());
            } else {
                EditTextTinter.tint(noteEdit, note.getTextColor());
            }
        } catch (EditTextTinter.TintException e) {
            e.printStackTrace();
        }

        if (note.isCurrentColorCompatible()) {
            txtLetterColor.setTextColor(note.getThemedColor());
        } else {
            txtLetterColor.setTextColor(note.getTextColor());
        }

        txtLetterColor.setText("A");
    }

    /**
     * Uses the same dark or light text colour as the other labels for the current theme.
     */
    private void tintToneTitle() {
        if (ReminderConfig.dayTheme) {
            toneObjTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_note_editor));
        } else {
            toneObjTxt.setTextColor(ContextCompat.getColor(requireContext(), R.color.white_note_editor));
        }
    }

    /**
     * Opens the system settings for this app's notification channel "my_channel_01", which is
     * where notification tones are chosen on API 26 and later. It does nothing on older versions
     * or when getContext() is null.
     */
    private void openChannelSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && getContext() != null) {
            Intent intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, "my_channel_01");
            startActivity(intent);
        }
    }

    /**
     * Returns true and shows a toast when the stream for the current mode is at volume 0, letting
     * callers skip the preview. A missing AudioManager counts as not muted.
     */
    private boolean warnIfVolumeMuted() {
        AudioManager audio = (AudioManager) requireActivity().getSystemService(Context.AUDIO_SERVICE);

        if (note.isCustomSound()) {
            if ((audio != null) && audio.getStreamVolume(AudioManager.STREAM_ALARM) == 0) {
                Toast.makeText(getContext(), getString(R.string.turn_up_volume_alarm), Toast.LENGTH_SHORT).show();
                return true;
            }
        } else {
            if ((audio != null) && audio.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0) {
                Toast.makeText(getContext(), getString(R.string.silent_mode), Toast.LENGTH_SHORT).show();
                return true;
            }
        }

        return false;
    }































































    /**
     * Starts or stops dictation. While a start is pending (asrReady), clicks are ignored. Starting
     * greys the icon until onReady, and stopping restores the style's hint colour.
     */
    private void toggleAsrRecording() {
        if (asrReady) { //asr is starting
            return;
        }

        if (asr.isRecognitionAvailable()) {
            if (!asr.isListening()) {
                asrP.setColorFilter(ContextCompat.getColor(requireContext(), R.color.gray), PorterDuff.Mode.SRC_IN);

                asrReady = true;

                asr.startListening();
            } else {
                asr.stopListening();

                if (note.isCurrentColorCompatible()) {
                    asrP.setColorFilter(note.getHintColor(), PorterDuff.Mode.SRC_IN);
                } else {
                    asrP.setColorFilter(note.getTransHintColor(), PorterDuff.Mode.SRC_IN);
                }

                asrReady = false;
            }
        } else {
            // When no recognizer is available, the download dialog is offered. If showing it
            // throws, downloadReady is set so the fragment shows it the next time its resume-time
            // method runs.
            try {
                DialogFragment downloadAsrFragment = new AsrDownloadFragment();
                if (getFragmentManager() != null) {
                    downloadAsrFragment.show(getFragmentManager(), "downloadAsrFragment");
                }
            } catch (Exception e) {
                downloadReady = true;
            }
        }
    }

    /**
     * Time picker that writes its result straight into the static note and the activity's time
     * label, then makes sure the resulting moment is not in the past.
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        /**
         * Opens on the note's scheduled time, or on the current time when that schedule has
         * already passed.
         */
        @SuppressLint("RestrictedApi")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(NoteEditorFragment.note.getScheduledMillis());

            Calendar calendarNow = Calendar.getInstance();
            int onlyHour, onlyMinute;

            if (calendarNow.getTimeInMillis() > calendar.getTimeInMillis()) {
                onlyHour = calendarNow.get(Calendar.HOUR_OF_DAY); //getting it now
                onlyMinute = calendarNow.get(Calendar.MINUTE);
            } else {
                onlyHour = calendar.get(Calendar.HOUR_OF_DAY);
                onlyMinute = calendar.get(Calendar.MINUTE);
            }

            TimePickerDialog timePickerDialog;
            Context context = getActivity();

            // On API 21 and 22 devices whose manufacturer string matches the checked name,
            // ignoring case, the dialog is built on a Holo light dialog theme wrapper instead of
            // the plain context.
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
            }

            if (ReminderConfig.dayTheme) {
                timePickerDialog = new TimePickerDialog(context,
                        R.style.DatePickerDay, this, onlyHour, onlyMinute, DateFormat.is24HourFormat(context));
            } else {
                timePickerDialog = new TimePickerDialog(context,
                        this, onlyHour, onlyMinute, DateFormat.is24HourFormat(context));
            }

            return timePickerDialog;
        }

        /**
         * Minutes below 10 get a leading zero, so 9 and 5 show as "9:05"; hours are never padded.
         */
        public void onTimeSet(TimePicker view, int hour, int minute) {
            String format = hour + ":" + minute;

            if ((minute >= 0) && (minute < 10)) {
                format = hour + ":" + "0" + minute;
            }

            TextView text = requireActivity().findViewById(R.id.txt_time);

            // With a day date, the chosen time on that day is compared with the current minute. If
            // it is earlier, the date moves one day ahead and message 0 refreshes the date label.
            if (NoteEditorFragment.note.hasDay()) {

                Calendar today = Calendar.getInstance();
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);

                Calendar chosenDateAndTime = Calendar.getInstance();
                chosenDateAndTime.set(Calendar.YEAR, NoteEditorFragment.note.getYear());
                chosenDateAndTime.set(Calendar.MONTH, NoteEditorFragment.note.getMonth());
                chosenDateAndTime.set(Calendar.DAY_OF_MONTH, NoteEditorFragment.note.getDay());
                chosenDateAndTime.set(Calendar.HOUR_OF_DAY, hour);
                chosenDateAndTime.set(Calendar.MINUTE, minute);
                chosenDateAndTime.set(Calendar.SECOND, 0);
                chosenDateAndTime.set(Calendar.MILLISECOND, 0);

                // Uses >=, so choosing the current minute on today's date is accepted.
                boolean minuteOk = (chosenDateAndTime.getTimeInMillis() >= today.getTimeInMillis()); //today or the future


                if (!minuteOk) {
                    chosenDateAndTime.add(Calendar.DAY_OF_MONTH, 1);
                    NoteEditorFragment.note.setYear(chosenDateAndTime.get(Calendar.YEAR));
                    NoteEditorFragment.note.setMonth(chosenDateAndTime.get(Calendar.MONTH));
                    NoteEditorFragment.note.setDay(chosenDateAndTime.get(Calendar.DAY_OF_MONTH));

                    handler.sendEmptyMessage(0);
                }
            } else {
                // Compare only the time of day
                Calendar today = Calendar.getInstance();
                // Both calendars get the same year, month and day fields, so after lenient
                // normalisation they differ only in hour and minute.
                today.set(Calendar.YEAR, 0);
                today.set(Calendar.MONTH, 0);
                today.set(Calendar.DAY_OF_MONTH, 0);
                today.set(Calendar.SECOND, 0);
                today.set(Calendar.MILLISECOND, 0);

                Calendar chosenDateAndTime = Calendar.getInstance();
                chosenDateAndTime.set(Calendar.YEAR, 0);
                chosenDateAndTime.set(Calendar.MONTH, 0);
                chosenDateAndTime.set(Calendar.DAY_OF_MONTH, 0);
                chosenDateAndTime.set(Calendar.HOUR_OF_DAY, hour);
                chosenDateAndTime.set(Calendar.MINUTE, minute);
                chosenDateAndTime.set(Calendar.SECOND, 0);
                chosenDateAndTime.set(Calendar.MILLISECOND, 0);

                // Strictly later is required here. Choosing the current minute counts as passed
                // and schedules tomorrow, while a later time schedules today.
                boolean dayDateOk = (chosenDateAndTime.getTimeInMillis() > today.getTimeInMillis()); //still ahead today

                if (!dayDateOk) {
                    GregorianCalendar calendar = new GregorianCalendar();
                    calendar.add(Calendar.DAY_OF_MONTH, 1);

                    NoteEditorFragment.note.setYear(calendar.get(Calendar.YEAR));
                    NoteEditorFragment.note.setMonth(calendar.get(Calendar.MONTH)); //0 to 11
                    NoteEditorFragment.note.setDay(calendar.get(Calendar.DAY_OF_MONTH));
                } else {
                    Calendar calendar = Calendar.getInstance();

                    NoteEditorFragment.note.setYear(calendar.get(Calendar.YEAR));
                    NoteEditorFragment.note.setMonth(calendar.get(Calendar.MONTH)); //0 to 11
                    NoteEditorFragment.note.setDay(calendar.get(Calendar.DAY_OF_MONTH));
                }
            }

            // The label and the note's hour and minute are written last, after any date change
            // above.
            text.setText(format);
            NoteEditorFragment.note.setHour(hour);
            NoteEditorFragment.note.setMinute(minute);

            // Week-day notes are moved to the next matching weekday for the new time.
            if (NoteEditorFragment.note.isCustomDays()) {
                NoteEditorFragment.note.scheduleNextWeekday();
            }
        }
    }

    /**
     * Date picker that writes its result into the static note, keeps the stored time from pointing
     * into the past, and unlocks the repetition menu.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        /**
         * Opens on the note's scheduled date, or on today when that date has already passed.
         */
        @SuppressLint("RestrictedApi")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(NoteEditorFragment.note.getScheduledMillis());

            Calendar calendarNow = Calendar.getInstance();
            int year, month, day;

            if (calendarNow.getTimeInMillis() > calendar.getTimeInMillis()) {
                year = calendarNow.get(Calendar.YEAR); //getting it now
                month = calendarNow.get(Calendar.MONTH);
                day = calendarNow.get(Calendar.DAY_OF_MONTH);
            } else {
                year = calendar.get(Calendar.YEAR);
                month = calendar.get(Calendar.MONTH);
                day = calendar.get(Calendar.DAY_OF_MONTH);
            }

            DatePickerDialog datePickerDialog;
            Context context = requireActivity();

            if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) {
                context = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
            }

            if (ReminderConfig.dayTheme) {
                datePickerDialog = new DatePickerDialog(context, R.style.DatePickerDay, this, year, month, day);
            } else {
                datePickerDialog = new DatePickerDialog(context, R.style.DatePickerNight, this, year, month, day);
            }


            // Today at midnight is the earliest selectable day, so earlier days cannot be picked
            // in the dialog.
            DatePicker datePicker = datePickerDialog.getDatePicker();
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);
            datePicker.setMinDate(today.getTimeInMillis());

            return datePickerDialog;
        }

        /**
         * Months arrive 0-based, so day 5 with month 2 shows as "5/3/" followed by the year.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            String format = day + "/" + (month + 1) + "/" + year;

            TextView date = requireActivity().findViewById(R.id.txt_date2);
            TextView time = requireActivity().findViewById(R.id.txt_time);

            boolean dateOk = true;
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);
            today.set(Calendar.MILLISECOND, 0);

            Calendar chosenDate = Calendar.getInstance();
            chosenDate.set(Calendar.YEAR, year);
            chosenDate.set(Calendar.MONTH, month);
            chosenDate.set(Calendar.DAY_OF_MONTH, day);
            chosenDate.set(Calendar.HOUR_OF_DAY, 0);
            chosenDate.set(Calendar.MINUTE, 0);
            chosenDate.set(Calendar.SECOND, 0);
            chosenDate.set(Calendar.MILLISECOND, 0);

            // For today or later with a stored time, a time already behind the current minute is
            // pulled up to now; at 10:15 a stored 08:00 on today becomes 10:15. Without a stored
            // time, the current time is used and message 1 refreshes the time label.
            if (chosenDate.getTimeInMillis() >= today.getTimeInMillis()) { //today or later

                if (NoteEditorFragment.note.hasTime()) {
                    Calendar dayLimit = Calendar.getInstance();
                    dayLimit.set(Calendar.SECOND, 0);
                    dayLimit.set(Calendar.MILLISECOND, 0);

                    Calendar chosenDateAndTime = Calendar.getInstance();
                    chosenDateAndTime.set(Calendar.YEAR, year);
                    chosenDateAndTime.set(Calendar.MONTH, month);
                    chosenDateAndTime.set(Calendar.DAY_OF_MONTH, day);
                    chosenDateAndTime.set(Calendar.HOUR_OF_DAY, NoteEditorFragment.note.getHour());
                    chosenDateAndTime.set(Calendar.MINUTE, NoteEditorFragment.note.getMinute());
                    chosenDateAndTime.set(Calendar.SECOND, 0);
                    chosenDateAndTime.set(Calendar.MILLISECOND, 0);

                    boolean dayDateOk = !(chosenDateAndTime.getTimeInMillis() < dayLimit.getTimeInMillis());

                    if (!dayDateOk) {
                        NoteEditorFragment.note.setHour(dayLimit.get(Calendar.HOUR_OF_DAY));
                        NoteEditorFragment.note.setMinute(dayLimit.get(Calendar.MINUTE));

                        handler.sendEmptyMessage(1);
                    }
                } else {
                    Calendar calendar = Calendar.getInstance();

                    NoteEditorFragment.note.setHour(calendar.get(Calendar.HOUR_OF_DAY)); //now
                    NoteEditorFragment.note.setMinute(calendar.get(Calendar.MINUTE));

                    handler.sendEmptyMessage(1);
                }
            } else { //if in past
                // A day before today leaves the note's date unchanged, shows "--/--/--" when the
                // note has no day date, and ends with the warning toast below.
                dateOk = false;

                if (!NoteEditorFragment.note.hasDay()) {
                    date.setText("--/--/--");
                }
            }

            // The note takes the chosen date, then its stored time is checked again against it.
            if (dateOk) {
                date.setText(format);
                NoteEditorFragment.note.setYear(year);
                NoteEditorFragment.note.setMonth(month); //0 to 11
                NoteEditorFragment.note.setDay(day);

                if (NoteEditorFragment.note.hasTime()) {
                    dateOk = true;

                    int hour = NoteEditorFragment.note.getHour();
                    int minute = NoteEditorFragment.note.getMinute();

                    // Same rule as the time picker: a dated moment behind the current minute moves
                    // one day ahead and the date label is refreshed through message 0.
                    if (NoteEditorFragment.note.hasDay()) {
                        Calendar dayLimit = Calendar.getInstance();
                        dayLimit.set(Calendar.SECOND, 0);
                        dayLimit.set(Calendar.MILLISECOND, 0);

                        Calendar chosenDateAndTime = Calendar.getInstance();
                        chosenDateAndTime.set(Calendar.YEAR, NoteEditorFragment.note.getYear());
                        chosenDateAndTime.set(Calendar.MONTH, NoteEditorFragment.note.getMonth());
                        chosenDateAndTime.set(Calendar.DAY_OF_MONTH, NoteEditorFragment.note.getDay());
                        chosenDateAndTime.set(Calendar.HOUR_OF_DAY, hour);
                        chosenDateAndTime.set(Calendar.MINUTE, minute);
                        chosenDateAndTime.set(Calendar.SECOND, 0);
                        chosenDateAndTime.set(Calendar.MILLISECOND, 0);

                        dateOk = !(chosenDateAndTime.getTimeInMillis() < dayLimit.getTimeInMillis());

                        if (!dateOk) {
                            chosenDateAndTime.add(Calendar.DAY_OF_MONTH, 1);
                            NoteEditorFragment.note.setYear(chosenDateAndTime.get(Calendar.YEAR));
                            NoteEditorFragment.note.setMonth(chosenDateAndTime.get(Calendar.MONTH));
                            NoteEditorFragment.note.setDay(chosenDateAndTime.get(Calendar.DAY_OF_MONTH));

                            handler.sendEmptyMessage(0);
                        }
                    } else {
                        // Compare only the time of day
                        Calendar today2 = Calendar.getInstance();
                        // Time-of-day comparison as in the time picker: a time not strictly after
                        // now schedules tomorrow, otherwise today, in place of the date just
                        // chosen.
                        today2.set(Calendar.YEAR, 0);
                        today2.set(Calendar.MONTH, 0);
                        today2.set(Calendar.DAY_OF_MONTH, 0);
                        today2.set(Calendar.SECOND, 0);
                        today2.set(Calendar.MILLISECOND, 0);

                        Calendar chosenDateAndTime = Calendar.getInstance();
                        chosenDateAndTime.set(Calendar.YEAR, 0);
                        chosenDateAndTime.set(Calendar.MONTH, 0);
                        chosenDateAndTime.set(Calendar.DAY_OF_MONTH, 0);
                        chosenDateAndTime.set(Calendar.HOUR_OF_DAY, hour);
                        chosenDateAndTime.set(Calendar.MINUTE, minute);
                        chosenDateAndTime.set(Calendar.SECOND, 0);
                        chosenDateAndTime.set(Calendar.MILLISECOND, 0);

                        dateOk = chosenDateAndTime.getTimeInMillis() > today2.getTimeInMillis();

                        if (!dateOk) {
                            GregorianCalendar calendar = new GregorianCalendar();
                            calendar.add(Calendar.DAY_OF_MONTH, 1);

                            NoteEditorFragment.note.setYear(calendar.get(Calendar.YEAR));
                            NoteEditorFragment.note.setMonth(calendar.get(Calendar.MONTH));
                            NoteEditorFragment.note.setDay(calendar.get(Calendar.DAY_OF_MONTH));
                        } else {
                            Calendar calendar = Calendar.getInstance();

                            NoteEditorFragment.note.setYear(calendar.get(Calendar.YEAR));
                            NoteEditorFragment.note.setMonth(calendar.get(Calendar.MONTH)); //0 to 11
                            NoteEditorFragment.note.setDay(calendar.get(Calendar.DAY_OF_MONTH));
                        }
                    }
                }


                // A concrete date ends the week-day lock and shows the repetition label again.
                NoteEditorFragment.repeatLocked = false;
                requireActivity().findViewById(R.id.txt_repetition).setVisibility(View.VISIBLE);
            } else {
                Toast toast = Toast.makeText(getContext(), getContext().getString(R.string.date_warning), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        }
    }

    /**
     * Receives the tone picker's events. Every path stops the current preview first, so only one
     * tone plays at a time.
     */
    private class RingtoneListener implements RingtoneDialog.RingtoneListener {
        @Override
        public void onDismiss() {
            stopTonePreview();
        }

        /**
         * The chosen path becomes the alarm or the notification tone depending on the current
         * mode.
         */
        @Override
        public void onPathSelected(String ringtonePath) {
            stopTonePreview();

            if (note.isCustomSound()) {
                setAlarmTone(ringtonePath);
            } else {
                setNotificationTone(ringtonePath);
            }
        }

        /**
         * Previews a tone the user is browsing, unless the stream for the current mode is muted.
         */
        @Override
        public void onUriSelected(Uri ringtoneUri) {
            if (warnIfVolumeMuted()) {
                return;
            }

            stopTonePreview();

            Ringtone r = RingtoneManager.getRingtone(getContext(), ringtoneUri);
            playTone(r);
        }
    }

    /**
     * Recognizer callbacks. They keep asrReady and the microphone icon in step with the listening
     * state and insert recognised text at the cursor.
     */
    private class AsrListener implements Asr.AsrListener {

        /**
         * The start has completed, so asrReady is cleared. The microphone then pulses between full
         * and zero opacity every 600 ms until the end of speech or an error.
         */
        @Override
        public void onReady() {
            asrReady = false;

            AlphaAnimation animation1 = new AlphaAnimation(1.0f, 0.0f);
            animation1.setDuration(600);
            animation1.setRepeatCount(Animation.INFINITE);
            animation1.setRepeatMode(Animation.REVERSE);

            asrP.setColorFilter(note.getThemedColor(), PorterDuff.Mode.SRC_IN);
            asrP.startAnimation(animation1);
        }

        @Override
        public void onEndOfSpeech() {
            asrP.clearAnimation();

            if (note.isCurrentColorCompatible()) {
                asrP.setColorFilter(note.getHintColor(), PorterDuff.Mode.SRC_IN);
            } else {
                asrP.setColorFilter(note.getTransHintColor(), PorterDuff.Mode.SRC_IN);
            }
        }

        /**
         * The detected list enables showLanguageDialog. The detected language is taken only when
         * the user has not picked one, and the options menu is rebuilt so it can show it.
         */
        @Override
        public void onLanguageDetected(String language, List<String> supportedLanguages) {
            languages = supportedLanguages;

            if (selectedLanguage == null) {
                selectedLanguage = language;
            }

            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }

        /**
         * Maps SpeechRecognizer error codes to messages, with a generic one for any other code. It
         * then resets the same state as the end of speech, including asrReady, so the next click
         * can start again.
         */
        @Override
        public void onError(int errorCode) {
            String message;
            switch (errorCode) {
                case SpeechRecognizer.ERROR_AUDIO:
                    message = getString(R.string.asr_err_audio);
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                    message = getString(R.string.asr_err_client);
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    message = getString(R.string.asr_err_insufficient_permissions);
                    break;
                case SpeechRecognizer.ERROR_NETWORK:
                    message = getString(R.string.asr_err_network);
                    break;
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    message = getString(R.string.asr_err_network_timeout);
                    break;
                case SpeechRecognizer.ERROR_NO_MATCH:
                    message = getString(R.string.asr_err_no_match);
                    break;
                case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                    message = getString(R.string.asr_err_recognizer_busy);
                    break;
                case SpeechRecognizer.ERROR_SERVER:
                    message = getString(R.string.asr_err_server);
                    break;
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    message = getString(R.string.asr_err_speech_timeout);
                    break;
                default:
                    message = getString(R.string.asr_err_default);
                    break;
            }

            Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();

            asrReady = false;
            asrP.clearAnimation();

            if (note.isCurrentColorCompatible()) {
                asrP.setColorFilter(note.getHintColor(), PorterDuff.Mode.SRC_IN);
            } else {
                asrP.setColorFilter(note.getTransHintColor(), PorterDuff.Mode.SRC_IN);
            }
        }

        /**
         * Inserts the recognised text in place of the current selection, adding sentence
         * punctuation, capitals and spaces so it joins the surrounding text. Negative selection
         * offsets are clamped to 0 and the range is ordered before use.
         */
        @Override
        public void onResult(String result) {
            String requestedText = result;

            EditText editor = noteEdit;
            int start = Math.max(editor.getSelectionStart(), 0);
            int end = Math.max(editor.getSelectionEnd(), 0);
            int valueStart = Math.min(start, end);
            int valueEnd = Math.max(start, end);
            String mWholeText = editor.getText().toString();

            // Only at the end of the text: for a default UI language of en, es, fr, it or ro, "buy
            // milk" becomes "buy milk. ", while text ending in . , ; or : gets just a space. Other
            // languages get a trailing space.
            if (end == editor.getText().toString().length()) {
                boolean knownLanguage = false;

                String lang = Locale.getDefault().getLanguage();
                if (lang.equals("en") || lang.equals("es") || lang.equals("fr") || lang.equals("it") || lang.equals("ro"))
                    knownLanguage = true;

                if (knownLanguage) {
                    if (result.length() > 0) {
                        char last = result.trim().charAt(result.trim().length() - 1);

                        if ((last == '.') || (last == ',') || (last == ';') || (last == ':')) {
                            requestedText = result + " ";
                        } else {
                            requestedText = result + ". ";
                        }
                    }
                } else { //other languages
                    requestedText = result + " ";
                }
            }

            try {
                StringBuilder capitalised = new StringBuilder();

                // Splitting on "." drops a trailing empty piece, so a final period is remembered
                // and put back afterwards.
                boolean endsWithPeriod = (requestedText.charAt(requestedText.length() - 1) == '.');
                // Each piece after the first is trimmed and capitalised when longer than one
                // character, so "hello. world" becomes "hello. World". A trailing ". " survives
                // because its empty last piece is rejoined as ". ".
                String[] sentences = requestedText.split("\\.");

                if (sentences.length > 0) {
                    for (int i = 0; i < sentences.length; ++i) {
                        if (i == 0) {
                            capitalised = new StringBuilder(sentences[i]);
                        } else {
                            String sentence = sentences[i].trim();

                            if (sentence.length() > 1) {
                                sentence = sentence.substring(0, 1).toUpperCase() + sentence.substring(1);
                            }

                            capitalised.append(". ").append(sentence); //capitalize
                        }
                    }

                    if (endsWithPeriod) {
                        capitalised.append(".");
                    }

                    requestedText = capitalised.toString();
                }


                // Capitalised at the start of the text, after a period or a line break, or after a
                // period followed by a space.
                if ((valueStart == 0) && (requestedText.length() > 1)) {
                    requestedText = requestedText.substring(0, 1).toUpperCase() + requestedText.substring(1);
                }

                if ((valueStart - 1 >= 0) && ((mWholeText.charAt(valueStart - 1) == '.') || (mWholeText.charAt(valueStart - 1) == '\n'))) {

                    if (requestedText.length() > 1) {
                        requestedText = requestedText.substring(0, 1).toUpperCase() + requestedText.substring(1);
                    }

                } else if ((valueStart - 1 >= 0) && (mWholeText.charAt(valueStart - 1) == ' ')) {

                    if ((valueStart - 2 >= 0) && (mWholeText.charAt(valueStart - 2) == '.')) {

                        if (requestedText.length() > 1) {
                            requestedText = requestedText.substring(0, 1).toUpperCase() + requestedText.substring(1);
                        }

                    }
                }

                // A space is added before the text when the preceding character is neither a space
                // nor a line break, and after it when the following character is neither.
                if (((valueStart - 1 >= 0) && (mWholeText.charAt(valueStart - 1) != ' ')) && (mWholeText.charAt(valueStart - 1) != '\n')) {
                    requestedText = " " + requestedText; //space between sentences
                }


                if ((valueEnd < mWholeText.length()) && (mWholeText.charAt(valueEnd) != ' ') && (mWholeText.charAt(valueEnd) != '\n')) {
                    requestedText = requestedText + " "; //space between sentences
                }

            } catch (Exception ignored) {
            }


            // Replacing the selection also fires the text watcher, which updates the body too; the
            // explicit setBody keeps the note in step either way.
            editor.getText().replace(valueStart, valueEnd, requestedText, 0, requestedText.length());
            note.setBody(editor.getText().toString());

            if (requestedText.length() > 0) {
                edited = true;
            }
        }
    }

    /**
     * Adapter for the style list. Each row previews one STYLES and COLORS pair, with a sample text
     * drawn on the row's background in the row's colour.
     */
    private class StyleAdapter extends BaseAdapter {
        private final int[] adapterValues;

        StyleAdapter(int[] values) {
            adapterValues = values;
        }

        @Override
        public int getCount() {
            return adapterValues.length;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        /**
         * Returns the STYLES value, not the position, so rows that share a background have equal
         * ids.
         */
        @Override
        public long getItemId(int position) {
            return adapterValues[position];
        }

        /**
         * Reuses rows through a holder stored in the view tag, so each row is looked up only when
         * first inflated.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            StyleAdapter.Holder holder;

            if (view == null) {
                view = requireActivity().getLayoutInflater().inflate(R.layout.row_style, parent, false);
                holder = new StyleAdapter.Holder(view);
                view.setTag(holder);
            } else {
                holder = (StyleAdapter.Holder) view.getTag();
            }

            holder.textStyle.setText(getString(R.string.style_example));

            // By day, a colour with low contrast on its background is swapped: pink turns light
            // pink on the black background, fuchsia on the pink or blue background and pink2
            // elsewhere, while other colours take their COLORED_TXT_COLORS counterpart.
            if (ReminderConfig.dayTheme) {
                holder.textStyle.setBackgroundResource(note.getDayBackgroundRes(BACKGROUND_STYLES[STYLES[position]]));

                if (note.isColorCompatible(note.getDayBackgroundRes(BACKGROUND_STYLES[STYLES[position]]), ContextCompat.getColor(note.getContext(), TXT_COLORS[COLORS[position]]))) {
                    if (TXT_COLORS[COLORS[position]] == R.color.pink) {
                        if (note.getDayBackgroundRes(BACKGROUND_STYLES[STYLES[position]]) == R.drawable.bg_black_day) {
                            holder.textStyle.setTextColor(ContextCompat.getColor(note.getContext(), R.color.light_pink));
                        } else if ((note.getDayBackgroundRes(BACKGROUND_STYLES[STYLES[position]]) == R.drawable.bg_pink_day) || (note.getDayBackgroundRes(BACKGROUND_STYLES[STYLES[position]]) == R.drawable.bg_blue_day)) {
                            holder.textStyle.setTextColor(ContextCompat.getColor(note.getContext(), R.color.fuchsia));
                        } else {
                            holder.textStyle.setTextColor(ContextCompat.getColor(note.getContext(), R.color.pink2));
                        }
                    } else {
                        holder.textStyle.setTextColor(ContextCompat.getColor(note.getContext(), COLORED_TXT_COLORS[COLORS[position]]));
                    }
                } else {
                    holder.textStyle.setTextColor(ContextCompat.getColor(note.getContext(), TXT_COLORS[COLORS[position]]));
                }
            } else {
                // At night only the COLORED_TXT_COLORS swap applies, with no special case for
                // pink.
                holder.textStyle.setBackgroundResource(note.getBackgroundRes(BACKGROUND_STYLES[STYLES[position]]));

                if (note.isColorCompatible(note.getBackgroundRes(BACKGROUND_STYLES[STYLES[position]]), ContextCompat.getColor(note.getContext(), TXT_COLORS[COLORS[position]]))) {
                    holder.textStyle.setTextColor(ContextCompat.getColor(note.getContext(), COLORED_TXT_COLORS[COLORS[position]]));
                } else {
                    holder.textStyle.setTextColor(ContextCompat.getColor(requireActivity(), TXT_COLORS[COLORS[position]]));
                }
            }

            view.setPadding(0, 0, 0, 0);

            return view;
        }

        class Holder {
            final TextView textStyle;

            Holder(View item) {
                textStyle = item.findViewById(R.id.txt_style);
            }
        }
    }

    /**
     * Handles every popup menu in this fragment, routed by group: 0 date, 1 time of day, 2
     * repetition and 3 the unit of a custom period.
     */
    private class MenuItemListener implements PopupMenu.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getGroupId()) {
                case 0:
                    // Today, tomorrow and next week each clear the week-day lock, show the
                    // repetition label again and refresh both labels, because setting the date may
                    // also change the time text.
                    if (item.getItemId() == 1) { //today
                        repeatLocked = false;
                        note.setDateToToday();
                        rootView.findViewById(R.id.txt_repetition).setVisibility(View.VISIBLE);
                        ((TextView) rootView.findViewById(R.id.txt_date2)).setText(note.getDateText());
                        ((TextView) rootView.findViewById(R.id.txt_time)).setText(note.getTimeText());
                    } else if (item.getItemId() == 2) { //tomorrow
                        repeatLocked = false;
                        note.setDateTomorrow();
                        rootView.findViewById(R.id.txt_repetition).setVisibility(View.VISIBLE);
                        ((TextView) rootView.findViewById(R.id.txt_date2)).setText(note.getDateText());
                        ((TextView) rootView.findViewById(R.id.txt_time)).setText(note.getTimeText());
                    } else if (item.getItemId() == 3) { //next [day of week]
                        repeatLocked = false;
                        note.setDateInOneWeek();
                        rootView.findViewById(R.id.txt_repetition).setVisibility(View.VISIBLE);
                        ((TextView) rootView.findViewById(R.id.txt_date2)).setText(note.getDateText());
                        ((TextView) rootView.findViewById(R.id.txt_time)).setText(note.getTimeText());
                    } else if (item.getItemId() == 4) { //choose days
                        // Shows the week-day dialog; the day theme restyles its checkboxes, button
                        // and divider, while the night theme keeps the layout's own look.
                        Dialog dialog3;

                        if (ReminderConfig.dayTheme) {
                            dialog3 = new Dialog(requireActivity(), R.style.custom_dialog_day);
                            dialog3.setContentView(R.layout.lay_dialog_week_days);

                            Button button = dialog3.findViewById(R.id.btn_accept_days);

                            dialog3.findViewById(R.id.layout_days).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white));

                            button.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.transparent));
                            button.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));

                            int fourDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

                            button.setPadding(0, 0, 0, fourDp);
                            button.setAllCaps(true);
                            button.setTypeface(null, Typeface.BOLD);

                            CheckBox box1 = dialog3.findViewById(R.id.chk_monday);
                            CheckBox box2 = dialog3.findViewById(R.id.chk_tuesday);
                            CheckBox box3 = dialog3.findViewById(R.id.chk_wednesday);
                            CheckBox box4 = dialog3.findViewById(R.id.chk_thursday);
                            CheckBox box5 = dialog3.findViewById(R.id.chk_friday);
                            CheckBox box6 = dialog3.findViewById(R.id.chk_saturday);
                            CheckBox box7 = dialog3.findViewById(R.id.chk_sunday);

                            CompoundButtonCompat.setButtonTintList(box1, ContextCompat.getColorStateList(requireContext(), R.color.colorPrimaryDay));
                            CompoundButtonCompat.setButtonTintList(box2, ContextCompat.getColorStateList(requireContext(), R.color.colorPrimaryDay));
                            CompoundButtonCompat.setButtonTintList(box3, ContextCompat.getColorStateList(requireContext(), R.color.colorPrimaryDay));
                            CompoundButtonCompat.setButtonTintList(box4, ContextCompat.getColorStateList(requireContext(), R.color.colorPrimaryDay));
                            CompoundButtonCompat.setButtonTintList(box5, ContextCompat.getColorStateList(requireContext(), R.color.colorPrimaryDay));
                            CompoundButtonCompat.setButtonTintList(box6, ContextCompat.getColorStateList(requireContext(), R.color.colorPrimaryDay));
                            CompoundButtonCompat.setButtonTintList(box7, ContextCompat.getColorStateList(requireContext(), R.color.colorPrimaryDay));

                            box1.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDay));
                            box2.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDay));
                            box3.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDay));
                            box4.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDay));
                            box5.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDay));
                            box6.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDay));
                            box7.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDay));

                            dialog3.findViewById(R.id.divider).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDay));
                        } else {
                            dialog3 = new Dialog(requireActivity(), R.style.custom_dialog_night);
                            dialog3.setContentView(R.layout.lay_dialog_week_days);
                        }

                        final Button weekDaysAccept = dialog3.findViewById(R.id.btn_accept_days);

                        dialog3.setTitle(R.string.week_days);

                        if (NoteEditorFragment.note.isCustomDays()) { //has repetition: check previously stored
                            String[] notiArray2 = NoteEditorFragment.note.getRepeatDays();

                            for (String notiArr2 : notiArray2) {
                                int day = Integer.parseInt(notiArr2);

                                // Days are numbered as Calendar.DAY_OF_WEEK does, from 1 for
                                // Sunday to 7 for Saturday.
                                if (day == 1) {
                                    ((CheckBox) dialog3.findViewById(R.id.chk_sunday)).setChecked(true);
                                } else if (day == 2) {
                                    ((CheckBox) dialog3.findViewById(R.id.chk_monday)).setChecked(true);
                                } else if (day == 3) {
                                    ((CheckBox) dialog3.findViewById(R.id.chk_tuesday)).setChecked(true);
                                } else if (day == 4) {
                                    ((CheckBox) dialog3.findViewById(R.id.chk_wednesday)).setChecked(true);
                                } else if (day == 5) {
                                    ((CheckBox) dialog3.findViewById(R.id.chk_thursday)).setChecked(true);
                                } else if (day == 6) {
                                    ((CheckBox) dialog3.findViewById(R.id.chk_friday)).setChecked(true);
                                } else if (day == 7) {
                                    ((CheckBox) dialog3.findViewById(R.id.chk_saturday)).setChecked(true);
                                }
                            }
                        }


                        final Dialog dialog2 = dialog3;

                        // Builds a comma list in Sunday-first order and drops the last comma, so
                        // Monday and Friday give "2,6". With nothing checked, the note's week days
                        // and the lock stay as they were.
                        weekDaysAccept.setOnClickListener(v -> {
                            String result = "";

                            if (((CheckBox) dialog2.findViewById(R.id.chk_sunday)).isChecked()) {
                                result = "1,";
                            }
                            if (((CheckBox) dialog2.findViewById(R.id.chk_monday)).isChecked()) {
                                result += "2,";
                            }
                            if (((CheckBox) dialog2.findViewById(R.id.chk_tuesday)).isChecked()) {
                                result += "3,";
                            }
                            if (((CheckBox) dialog2.findViewById(R.id.chk_wednesday)).isChecked()) {
                                result += "4,";
                            }
                            if (((CheckBox) dialog2.findViewById(R.id.chk_thursday)).isChecked()) {
                                result += "5,";
                            }
                            if (((CheckBox) dialog2.findViewById(R.id.chk_friday)).isChecked()) {
                                result += "6,";
                            }
                            if (((CheckBox) dialog2.findViewById(R.id.chk_saturday)).isChecked()) {
                                result += "7,";
                            }


                            if (result.length() > 0) {
                                result = result.substring(0, result.length() - 1);

                                NoteEditorFragment.note.setRepeatDays(result);

                                repeatLocked = true;

                                rootView.findViewById(R.id.txt_repetition).setVisibility(View.GONE);
                                ((TextView) rootView.findViewById(R.id.txt_date2)).setText(note.getRepeatDescription());
                            }


                            // A week-day note needs a time before scheduleNextWeekday can place it,
                            // so a missing one is set first.
                            if (!NoteEditorFragment.note.hasTime()) {
                                note.setTimeToNow();
                            }

                            note.scheduleNextWeekday();

                            ((TextView) rootView.findViewById(R.id.txt_time)).setText(note.getTimeText());


                            dialog2.dismiss();

                            try {
                                adLoader.showAdIfDue(false);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        });

                        dialog2.show();
                    } else if (item.getItemId() == 5) { //pick a date
                        DialogFragment datePicker = new DatePickerFragment();

                        datePicker.show(requireActivity().getSupportFragmentManager(), "datePicker");
                    }

                    break;
                // Writes the unit letter h, d, w, m or y into the note's tag and onto
                // periodButton, which the custom period dialog must already have assigned.
                case 3:
                    if (item.getItemId() == 0) {
                        note.setTag("h");
                        periodButton.setText(getString(R.string.hours));

                    } else if (item.getItemId() == 1) {
                        note.setTag("d");
                        periodButton.setText(getString(R.string.days));
                    } else if (item.getItemId() == 2) {
                        note.setTag("w");
                        periodButton.setText(getString(R.string.weeks));
                    } else if (item.getItemId() == 3) {
                        note.setTag("m");
                        periodButton.setText(getString(R.string.months));
                    } else if (item.getItemId() == 4) {
                        note.setTag("y");
                        periodButton.setText(getString(R.string.years));
                    }

                    break;

                // Preset repetitions are stored as codes: "x" for none, otherwise a unit letter
                // followed by 1, such as "d1" for daily.
                case 2:
                    TextView repetitionView = rootView.findViewById(R.id.txt_repetition);

                    if (item.getItemId() == 1) { //no repetition
                        note.setRepetition("x");
                        repetitionView.setText(getString(R.string.no_repetition));
                    } else if (item.getItemId() == 2) { //daily
                        note.setRepetition("d1");
                        repetitionView.setText(getString(R.string.daily));
                    } else if (item.getItemId() == 3) { //weekly
                        note.setRepetition("w1");
                        repetitionView.setText(getString(R.string.weekly));
                    } else if (item.getItemId() == 4) { //monthly
                        note.setRepetition("m1");
                        repetitionView.setText(getString(R.string.monthly));
                    } else if (item.getItemId() == 5) { //yearly
                        note.setRepetition("y1");
                        repetitionView.setText(getString(R.string.yearly));
                    } else if (item.getItemId() == 6) { //custom period
                        // Custom period dialog: a number plus a unit chosen from either the unit
                        // button or the dropdown icon, both opening the same group 3 menu.
                        Dialog dialog;

                        if (ReminderConfig.dayTheme) {
                            dialog = new Dialog(requireActivity(), R.style.custom_dialog_day);
                            dialog.setContentView(R.layout.lay_dialog_custom_rep);
                            dialog.findViewById(R.id.layout_periodicity).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white));
                            ((Button) dialog.findViewById(R.id.btn_period)).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
                            ((Button) dialog.findViewById(R.id.btn_accept_period)).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
                            ((TextView) dialog.findViewById(R.id.txt_every)).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDay));

                            EditText periodEditor = dialog.findViewById(R.id.edit_period);

                            periodEditor.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_text_primary));

                            ViewCompat.setBackgroundTintList(periodEditor, ColorStateList.valueOf(ContextCompat.getColor(requireContext(), R.color.colorPrimaryLightDayTrans)));

                            dialog.findViewById(R.id.periodicity_divider).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDay));
                        } else {
                            dialog = new Dialog(requireActivity(), R.style.custom_dialog_night);
                            dialog.setContentView(R.layout.lay_dialog_custom_rep);
                            ((ImageView) dialog.findViewById(R.id.dropdown)).setColorFilter(ContextCompat.getColor(requireContext(), R.color.yellow_light));
                        }

                        dialog.setTitle(R.string.periodicity);

                        final Button periodAccept = (Button) dialog.findViewById(R.id.btn_accept_period);

                        periodButton = dialog.findViewById(R.id.btn_period);

                        periodButton.setOnClickListener(v -> {
                            PopupMenu menu = new PopupMenu(requireActivity(), v);

                            menu.setOnMenuItemClickListener(menuItemListener);

                            menu.getMenu().add(3, 0, 0, getString(R.string.hours));
                            menu.getMenu().add(3, 1, 1, getString(R.string.days));
                            menu.getMenu().add(3, 2, 2, getString(R.string.weeks));
                            menu.getMenu().add(3, 3, 3, getString(R.string.months));
                            menu.getMenu().add(3, 4, 4, getString(R.string.years));
                            menu.show();
                        });

                        (dialog.findViewById(R.id.dropdown)).setOnClickListener(v -> {
                            PopupMenu menu = new PopupMenu(requireActivity(), v);
                            menu.setOnMenuItemClickListener(menuItemListener);
                            menu.getMenu().add(3, 0, 0, getString(R.string.hours));
                            menu.getMenu().add(3, 1, 1, getString(R.string.days));
                            menu.getMenu().add(3, 2, 2, getString(R.string.weeks));
                            menu.getMenu().add(3, 3, 3, getString(R.string.months));
                            menu.getMenu().add(3, 4, 4, getString(R.string.years));
                            menu.show();
                        });


                        final Dialog dialog2 = dialog;

                        // Accepts only text that Integer.valueOf parses; anything else gives an
                        // invalid-number toast and keeps the dialog open.
                        periodAccept.setOnClickListener(v -> {
                            String periodText = ((EditText) dialog2.findViewById(R.id.edit_period)).getText().toString();

                            boolean numberOk;

                            try {
                                numberOk = Integer.valueOf(periodText) > 0;
                            } catch (Exception e) {
                                numberOk = false;
                            }


                            if (numberOk) {
                                if (periodText.matches("")) { //is empty
                                    dialog2.dismiss();

                                    adLoader.showAdIfDue(false);
                                } else {
                                    // The code is the unit letter followed by the typed number, so
                                    // unit w with 3 gives "w3" and the label "every 3 weeks".
                                    // Values of 1 or less use the single-period label, such as
                                    // weekly.
                                    String result = note.getTag() + periodText;

                                    int period;

                                    try {
                                        period = Integer.parseInt(periodText);
                                    } catch (Exception e) {
                                        Toast.makeText(getActivity(), getString(R.string.invalid_format), Toast.LENGTH_SHORT).show();
                                        period = 1;
                                    }

                                    TextView text = rootView.findViewById(R.id.txt_repetition);

                                    if (result.charAt(0) == 'h') {
                                        if (period > 1) {
                                            text.setText(getString(R.string.every_x_hours, periodText));
                                        } else {
                                            text.setText(getString(R.string.hourly));
                                        }
                                    } else if (result.charAt(0) == 'd') {
                                        if (period > 1) {
                                            text.setText(getString(R.string.every_x_days, periodText));
                                        } else {
                                            text.setText(getString(R.string.daily));
                                        }
                                    } else if (result.charAt(0) == 'w') {
                                        if (period > 1) {
                                            text.setText(getString(R.string.every_x_weeks, periodText));
                                        } else {
                                            text.setText(getString(R.string.weekly));
                                        }
                                    } else if (result.charAt(0) == 'm') {
                                        if (period > 1) {
                                            text.setText(getString(R.string.every_x_months, periodText));
                                        } else {
                                            text.setText(getString(R.string.monthly));
                                        }
                                    } else if (result.charAt(0) == 'y') {
                                        if (period > 1) {
                                            text.setText(getString(R.string.every_x_years, periodText));
                                        } else {
                                            text.setText(getString(R.string.yearly));
                                        }
                                    }

                                    note.setRepetition(result);
                                    dialog2.dismiss();

                                    adLoader.showAdIfDue(false);
                                }
                            } else {
                                Toast.makeText(getContext(), getString(R.string.invalid_number), Toast.LENGTH_SHORT).show();
                            }
                        });

                        // Every time the dialog opens the unit starts as days, and periodButton's
                        // own text is left as the layout defines it.
                        note.setTag("d");

                        dialog2.show();
                    }

                    break;
                // Presets set the hour from integer resources and the minute to 0. "Pick a time"
                // opens TimePickerFragment, which writes the time itself when the user confirms.
                case 1:
                    if (item.getItemId() == 1) { //morning
                        note.setHour(getResources().getInteger(R.integer.morning_hour));
                        note.setMinute(0);
                        ((TextView) rootView.findViewById(R.id.txt_time)).setText(note.getTimeText());

                    } else if (item.getItemId() == 2) { //afternoon
                        note.setHour(getResources().getInteger(R.integer.afternoon_hour));
                        note.setMinute(0);
                        ((TextView) rootView.findViewById(R.id.txt_time)).setText(note.getTimeText());
                    } else if (item.getItemId() == 3) { //evening
                        note.setHour(getResources().getInteger(R.integer.evening_hour));
                        note.setMinute(0);
                        ((TextView) rootView.findViewById(R.id.txt_time)).setText(note.getTimeText());
                    } else if (item.getItemId() == 4) { //night
                        note.setHour(getResources().getInteger(R.integer.night_hour));
                        note.setMinute(0);
                        ((TextView) rootView.findViewById(R.id.txt_time)).setText(note.getTimeText());
                    } else if (item.getItemId() == 5) { //pick a time
                        DialogFragment timePicker = new TimePickerFragment();

                        if (getActivity() != null) {
                            timePicker.show(requireActivity().getSupportFragmentManager(), "timePicker");
                        }
                    }

                    // Week-day notes are moved to the next matching weekday after any group 1
                    // choice. For "pick a time" this runs before the picker returns, and onTimeSet
                    // adjusts again.
                    if (note.isCustomDays()) {
                        note.scheduleNextWeekday();
                    }
            }

            return true;
        }

    }
}
