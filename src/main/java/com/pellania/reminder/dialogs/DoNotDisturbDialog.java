/*
 * Lets the user pause reminders until re-enabled, for 1 to 12 hours, or during a start–end time
 * window, and saves the choice in the "user_preferences" SharedPreferences file. onCreateDialog
 * reads the last saved option, hour count and window times, builds the themed view, and wires
 * three option buttons that exclude each other, a minus/plus hour stepper and two time labels.
 * Tapping a time label opens the nested TimePickerFragment, which writes the picked time into
 * static fields and posts a message to a static Handler that refreshes the matching label. Accept
 * writes the selected option to preferences, notifies the listener and closes. The picker relies
 * on the Handler that onCreateDialog creates, so onCreateDialog must run first.
 */
package com.pellania.reminder.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.DialogFragment;

import com.pellania.reminder.R;
import com.pellania.reminder.ReminderConfig;

import java.util.Calendar;

/**
 * Dialog to disable reminders.
 *
 * The user can disable reminders for several times and time intervals.
 */

public class DoNotDisturbDialog extends DialogFragment
{
    /**
     * Duration stored for the "until re-enabled" option.
     */
    public static int FOREVER_DURATION = 876000;

    /**
     * Last interval hour. Goes from 1 to 12.
     */
    private int lastHours = 1;

    /**
     * Inflated layout; the Handler callback looks up the interval labels through it, so it must be
     * set before a picked time arrives.
     */
    private View contentView;
    /**
     * Kept as a field because the label click listeners and pickEndTime select it before opening
     * the picker.
     */
    private RadioButton intervalRadio;

    /**
     * Receives onDisabled or onIntervalSaved from accept; may stay null.
     */
    private DoNotDisturbListener listener;
    /**
     * Loaded in onCreateDialog and reused by accept to write the choice.
     */
    private SharedPreferences prefs;

    /**
     * Initial or current interval times using timestamps to represent them.
     * Only their Hour:Minutes part is shown; -1 means not set.
     */
    private static long startInterval = -1, endInterval = -1;

    /**
     * Boolean to know which time we are picking at the moment in TimePicker.
     * true: start time, false: end time.
     */
    private static boolean pickingStart = false;

    /**
     * Handler to update UI after an interval has been changed on TimePickerFragment
     */
    private static Handler timeHandler;

    /**
     * Controls if the "disable until you re-enable" has been selected
     */
    private boolean untilDisabled = false;

    /**
     * Order matters: the Handler and stored values are set up first so labels, stepper and preview
     * can be drawn from them, and the initial checks are applied before the option listeners are
     * attached.
     */
    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the thread that creates the dialog; code 100 refreshes the start label and 200 the
        // end label, matching what onTimeSet sends. The static handler is replaced on each call,
        // so it points at the newest dialog's view.
        timeHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        TextView tvStart = contentView.findViewById(R.id.interval_start);
                        tvStart.setText(formatTime(startInterval));
                        break;
                    case 200:
                        TextView tvEnd = contentView.findViewById(R.id.interval_end);
                        tvEnd.setText(formatTime(endInterval));
                        break;
                }
                return false;
            }
        });

        prefs = requireContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        // Defaults are 1 hour, option 0 (until re-enabled) and -1 for both times, which formatTime
        // shows as "--:--".
        lastHours = prefs.getInt("do_not_disturb_last_hour", 1);
        int lastSelected = prefs.getInt("do_not_disturb_last_selected", 0);
        startInterval = prefs.getLong("do_not_disturb_start_interval", -1);
        endInterval = prefs.getLong("do_not_disturb_end_interval", -1);
        // untilDisabled mirrors the first option button; accept saves it and it is restored here.
        untilDisabled = prefs.getBoolean("do_not_disturb_last_option", false);

        // Picks the day or night dialog style from the global theme flag.
        AlertDialog.Builder builder = ReminderConfig.dayTheme ? new AlertDialog.Builder(requireActivity(), R.style.alert_dialog_day) : new AlertDialog.Builder(requireActivity(), R.style.alert_dialog_night);
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        // The parent is null because the view is handed to the builder with setView further down.
        contentView = inflater.inflate(R.layout.do_not_disturb_dialog, null);

        TextView title = contentView.findViewById(R.id.title);
        TextView message = contentView.findViewById(R.id.message);
        TextView cancel = contentView.findViewById(R.id.cancel);
        TextView accept = contentView.findViewById(R.id.accept);

        // The three options: until re-enabled (saved as 0), for lastHours hours (1) and the
        // interval (2).
        RadioButton untilDisabledButton = contentView.findViewById(R.id.rb_until_disabled);
        RadioButton forHoursButton = contentView.findViewById(R.id.rb_for_x_hours);
        intervalRadio = contentView.findViewById(R.id.rb_interval_time);

        // final because the click listeners below change the backgrounds of both buttons.
        final Button minus = contentView.findViewById(R.id.minus);
        final Button plus = contentView.findViewById(R.id.plus);

        final TextView tvRemainingTime = contentView.findViewById(R.id.remaining_time);

        TextView tvStart = contentView.findViewById(R.id.tv_start);
        TextView tvEnd = contentView.findViewById(R.id.tv_end);
        final TextView intervalStart = contentView.findViewById(R.id.interval_start);
        final TextView intervalEnd = contentView.findViewById(R.id.interval_end);
        // Labels show the saved window times, or "--:--" when none is stored.
        intervalStart.setText(formatTime(startInterval));
        intervalEnd.setText(formatTime(endInterval));

        // Both the caption and the value view open the picker for the start; checking
        // intervalRadio fires its listener, which unchecks the other two options.
        View.OnClickListener startListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!intervalRadio.isChecked()) {
                    intervalRadio.setChecked(true);
                }
                // Must be set before the picker is created, since TimePickerFragment reads it to
                // preload a time and to decide which field onTimeSet writes.
                pickingStart = true;
                showTimePicker();
            }
        };

        View.OnClickListener endListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickEndTime();
            }
        };

        tvStart.setOnClickListener(startListener);
        intervalStart.setOnClickListener(startListener);
        tvEnd.setOnClickListener(endListener);
        intervalEnd.setOnClickListener(endListener);

        // Preview of when reminders resume for the current lastHours, recomputed from the clock.
        tvRemainingTime.setText(remainingTimeText());

        // set colors depending on current theme
        if (ReminderConfig.dayTheme) {
            // In day theme this message color is overwritten by the later theme block near the end
            // of the method.
            message.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_text_disabled));

            untilDisabledButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_text_primary));
            forHoursButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_text_primary));
            minus.setBackgroundResource(R.drawable.bg_circle_day);
            plus.setBackgroundResource(R.drawable.bg_circle_day);
            minus.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
            plus.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
            tvRemainingTime.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));

            CompoundButtonCompat.setButtonTintList(untilDisabledButton, ContextCompat.getColorStateList(requireContext(), R.color.colorPrimaryDay));
            CompoundButtonCompat.setButtonTintList(forHoursButton, ContextCompat.getColorStateList(requireContext(), R.color.colorPrimaryDay));
            CompoundButtonCompat.setButtonTintList(intervalRadio, ContextCompat.getColorStateList(requireContext(), R.color.colorPrimaryDay));
        } else {
            message.setTextColor(ContextCompat.getColor(requireContext(), R.color.yellow_dark_trans2));

            untilDisabledButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.yellow_dark));
            forHoursButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.yellow_dark));
            minus.setBackgroundResource(R.drawable.bg_circle_night);
            plus.setBackgroundResource(R.drawable.bg_circle_night);
            minus.setTextColor(ContextCompat.getColor(requireContext(), R.color.yellow_dark));
            plus.setTextColor(ContextCompat.getColor(requireContext(), R.color.yellow_dark));

            // Only the night theme recolors the interval captions and values; in day theme they
            // keep the layout's colors.
            tvStart.setTextColor(ContextCompat.getColor(requireContext(), R.color.yellow_dark));
            tvEnd.setTextColor(ContextCompat.getColor(requireContext(), R.color.yellow_dark));
            intervalStart.setTextColor(ContextCompat.getColor(requireContext(), R.color.yellow_dark_trans2));
            intervalEnd.setTextColor(ContextCompat.getColor(requireContext(), R.color.yellow_dark_trans2));
            tvRemainingTime.setTextColor(ContextCompat.getColor(requireContext(), R.color.yellow_dark_trans2));

            CompoundButtonCompat.setButtonTintList(untilDisabledButton, ContextCompat.getColorStateList(requireContext(), R.color.yellow_dark));
            CompoundButtonCompat.setButtonTintList(forHoursButton, ContextCompat.getColorStateList(requireContext(), R.color.yellow_dark));
            CompoundButtonCompat.setButtonTintList(intervalRadio, ContextCompat.getColorStateList(requireContext(), R.color.yellow_dark));
        }

        // The singular string is used only for exactly one hour; the count is passed as text, so 5
        // gives the plural string with "5".
        if (lastHours > 1) {
            forHoursButton.setText(getString(R.string.do_not_disturb_opt2_more, String.valueOf(lastHours)));
        } else {
            forHoursButton.setText(getString(R.string.do_not_disturb_opt2_one, String.valueOf(lastHours)));
        }

        // if "last hour" is "one hour", disable the minus button, for example
        if (lastHours == 1) {
            if (ReminderConfig.dayTheme) {
                minus.setBackgroundResource(R.drawable.bg_circle_day_disabled);
                plus.setBackgroundResource(R.drawable.bg_circle_day);
            } else {
                minus.setBackgroundResource(R.drawable.bg_circle_night_disabled);
                plus.setBackgroundResource(R.drawable.bg_circle_night);
            }
        } else if (lastHours == 12) {
            // At 12 the plus button looks disabled; values 2 to 11 keep the normal backgrounds set
            // by the theme block.
            if (ReminderConfig.dayTheme) {
                plus.setBackgroundResource(R.drawable.bg_circle_day_disabled);
                minus.setBackgroundResource(R.drawable.bg_circle_day);
            } else {
                plus.setBackgroundResource(R.drawable.bg_circle_night_disabled);
                minus.setBackgroundResource(R.drawable.bg_circle_night);
            }
        }

        // These run before the listeners below are attached, so untilDisabled keeps its stored
        // value. Any saved value other than 0 or 1 selects the interval option.
        if (lastSelected == 0) {
            untilDisabledButton.setChecked(true);
            forHoursButton.setChecked(false);
            intervalRadio.setChecked(false);
        } else if (lastSelected == 1) {
            forHoursButton.setChecked(true);
            untilDisabledButton.setChecked(false);
            intervalRadio.setChecked(false);
        } else {
            untilDisabledButton.setChecked(false);
            forHoursButton.setChecked(false);
            intervalRadio.setChecked(true);
        }

        // The radio buttons are not in a shared group, so each listener unchecks the other two to
        // keep exactly one selected.
        untilDisabledButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Also runs with false when another option unchecks this one, so untilDisabled
                // follows the button's state.
                untilDisabled = isChecked;
                if (isChecked) {
                    // Unchecking the others fires their listeners with false, which do nothing, so
                    // the chain stops there.
                    forHoursButton.setChecked(false);
                    intervalRadio.setChecked(false);
                }
            }
        });

        forHoursButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    untilDisabledButton.setChecked(false);
                    intervalRadio.setChecked(false);
                }
            }
        });

        intervalRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    untilDisabledButton.setChecked(false);
                    forHoursButton.setChecked(false);
                }
            }
        });

        // minus and plus keep lastHours in 1..12, refresh the label and the preview, and restyle
        // both buttons so the one at its limit looks disabled.
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // avoid going to zero
                if (lastHours > 1) {
                    // Example: 3 goes to 2, giving the plural label and a preview 2 hours ahead.
                    lastHours--;
                    if (lastHours > 1) {
                        forHoursButton.setText(getString(R.string.do_not_disturb_opt2_more, String.valueOf(lastHours)));
                    } else {
                        forHoursButton.setText(getString(R.string.do_not_disturb_opt2_one, String.valueOf(lastHours)));
                    }

                    tvRemainingTime.setText(remainingTimeText());
                }

                // disable button if it can't go to zero anymore
                if (lastHours == 1) {
                    // The disabled look is only a background; the button stays clickable and the
                    // guard above turns extra taps into no-ops.
                    if (ReminderConfig.dayTheme) {
                        minus.setBackgroundResource(R.drawable.bg_circle_day_disabled);
                        plus.setBackgroundResource(R.drawable.bg_circle_day);
                    } else {
                        minus.setBackgroundResource(R.drawable.bg_circle_night_disabled);
                        plus.setBackgroundResource(R.drawable.bg_circle_night);
                    }
                } else {
                    if (ReminderConfig.dayTheme) {
                        minus.setBackgroundResource(R.drawable.bg_circle_day);
                        plus.setBackgroundResource(R.drawable.bg_circle_day);
                    } else {
                        minus.setBackgroundResource(R.drawable.bg_circle_night);
                        plus.setBackgroundResource(R.drawable.bg_circle_night);
                    }
                }
            }
        });

        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cap of 12 keeps the preview at most one day ahead; for example 11 goes to
                // 12, and then plus looks disabled.
                if (lastHours < 12) {
                    lastHours++;
                    if (lastHours == 1) {
                        forHoursButton.setText(getString(R.string.do_not_disturb_opt2_one, String.valueOf(lastHours)));
                    } else {
                        forHoursButton.setText(getString(R.string.do_not_disturb_opt2_more, String.valueOf(lastHours)));
                    }

                    tvRemainingTime.setText(remainingTimeText());
                }

                // disable button if it can't go to +12 (12 hours)
                if (lastHours == 12) {
                    if (ReminderConfig.dayTheme) {
                        plus.setBackgroundResource(R.drawable.bg_circle_day_disabled);
                        minus.setBackgroundResource(R.drawable.bg_circle_day);
                    } else {
                        plus.setBackgroundResource(R.drawable.bg_circle_night_disabled);
                        minus.setBackgroundResource(R.drawable.bg_circle_night);
                    }
                } else {
                    if (ReminderConfig.dayTheme) {
                        plus.setBackgroundResource(R.drawable.bg_circle_day);
                        minus.setBackgroundResource(R.drawable.bg_circle_day);
                    } else {
                        plus.setBackgroundResource(R.drawable.bg_circle_night);
                        minus.setBackgroundResource(R.drawable.bg_circle_night);
                    }
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without saving anything or notifying the listener.
                dismiss();
            }
        });

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changes are collected in one editor and written with apply, which stores them
                // asynchronously.
                SharedPreferences.Editor editor = prefs.edit();

                if (intervalRadio.isChecked()) {
                    // Both times must have been picked; if either is still -1, nothing is written,
                    // no listener fires, and the dialog still closes below.
                    if (startInterval >= 0 && endInterval >= 0) {
                        editor.putInt("do_not_disturb_last_selected", 2);
                        editor.putLong("do_not_disturb_start_interval", startInterval);
                        editor.putLong("do_not_disturb_end_interval", endInterval);

                        // The interval path writes true to this key, while the duration path below
                        // writes false to it.
                        editor.putBoolean("do_not_disturb_enabled", true);
                        editor.apply();

                        if (listener != null) {
                            listener.onIntervalSaved();
                        }
                    }
                } else {
                    // Duration is counted in hours from the stored timestamp.
                    int duration = 0;
                    editor.putBoolean("do_not_disturb_enabled", false);

                    // Option 0 stores FOREVER_DURATION as the hour count; option 1 stores
                    // lastHours, for example 4.
                    if (untilDisabledButton.isChecked()) {
                        duration = FOREVER_DURATION;
                        editor.putInt("do_not_disturb_last_selected", 0);
                    } else {
                        // The stepper keeps lastHours between 1 and 12, so this passes for its
                        // values; a stored 0 or less would leave duration at 0 and skip
                        // last_selected.
                        if (lastHours > 0) {
                            duration = lastHours;
                            editor.putInt("do_not_disturb_last_selected", 1);
                        }
                    }

                    editor.putInt("do_not_disturb_duration", duration);
                    editor.putLong("do_not_disturb_timestamp", System.currentTimeMillis());

                    // to have it as last values we'll need for the next time we call this dialog
                    editor.putInt("do_not_disturb_last_hour", lastHours);
                    editor.putBoolean("do_not_disturb_last_option", untilDisabled);

                    editor.apply();

                    if (listener != null) {
                        listener.onDisabled();
                    }
                }
                // Reached on every accept path, including an interval with a time not yet picked.
                DoNotDisturbDialog.this.dismiss();
            }
        });

        // Runs after the earlier theme block, so in day theme the message ends up
        // black_text_primary; in night theme the background, title and action colors come from the
        // layout.
        if (ReminderConfig.dayTheme) {
            contentView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white));
            title.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
            message.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_text_primary));

            accept.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
            cancel.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
        }

        // The whole dialog content, including cancel and accept, comes from this view.
        builder.setView(contentView);

        return builder.create();
    }

    /**
     * Formats a timestamp into Hour:Minutes, or "--:--" when it is not set.
     */
    private static String formatTime(long timestamp) {
        String formattedTimestamp;
        // Example: 9 hours 5 minutes gives "9:05" (the hour is not padded), 14:30 gives "14:30",
        // and -1 gives "--:--".
        if (timestamp>=0) {
            // Hour and minute are read in the device's default time zone, the same one onTimeSet
            // uses to build the timestamp.
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(timestamp);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            formattedTimestamp = hour+":"+minute;
            if (minute<10) {
                formattedTimestamp = hour+":0"+minute;
            }
        } else {
            formattedTimestamp = "--:--";
        }
        return formattedTimestamp;
    }

    /**
     * Selects the interval option and opens the time picker for the end of the interval.
     */
    private void pickEndTime() {
        // Checking the interval option fires its listener, which clears the other two.
        if (!intervalRadio.isChecked()) {
            intervalRadio.setChecked(true);
        }

        // false tells TimePickerFragment to preload and store the end time.
        pickingStart = false;

        showTimePicker();
    }

    /**
     * Shows a new TimePickerFragment on the activity's fragment manager; if the dialog has no
     * activity, nothing opens, and pickingStart keeps its new value.
     */
    private void showTimePicker() {
        DialogFragment timePickerFragment = new TimePickerFragment();
        if (getActivity() != null) {
            timePickerFragment.show(requireActivity().getSupportFragmentManager(), "timePicker");
        }
    }

    /**
     * Dialog to pick time.
     * We'll know what time are we picking with the static boolean from the outer class
     */
    public static class TimePickerFragment extends DialogFragment implements TimePickerDialog.OnTimeSetListener {
        @SuppressLint("RestrictedApi")
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Uses the current time when the chosen bound is not set; the check is > 0, so a
            // stored 0 also starts from now.
            final Calendar c = Calendar.getInstance();

            if (pickingStart) {
                if (startInterval > 0) {
                    c.setTimeInMillis(startInterval);
                }
            } else {
                if (endInterval > 0) {
                    c.setTimeInMillis(endInterval);
                }
            }

            // The Holo wrapping changes only this context, which is also the one asked whether to
            // use 12 or 24 hour format.
            Context context = getActivity();

            boolean useHoloTheme;

            // samsung devices on API 21 and 22 get the Holo light dialog theme
            if (Build.MANUFACTURER.equalsIgnoreCase("samsung") && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1)) {
                useHoloTheme = true;
            } else {
                useHoloTheme = false;
            }

            if (useHoloTheme) {
                context = new androidx.appcompat.view.ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Light_Dialog);
            }

            // this is passed as the OnTimeSetListener, so the chosen time comes back through
            // onTimeSet.
            return new TimePickerDialog(context, this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
                    DateFormat.is24HourFormat(context));
        }

        /**
         * Builds a timestamp on a fixed date so stored start and end differ only in hour and
         * minute; seconds and milliseconds keep the current clock values. The result goes into the
         * static field chosen by pickingStart, and message 100 or 200 makes the outer dialog's
         * Handler refresh that label, so timeHandler must already exist.
         */
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, 2000);
            calendar.set(Calendar.MONTH, 1);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            if (pickingStart) {
                startInterval = calendar.getTimeInMillis();
                DoNotDisturbDialog.timeHandler.sendEmptyMessage(100);
            } else {
                endInterval = calendar.getTimeInMillis();
                DoNotDisturbDialog.timeHandler.sendEmptyMessage(200);
            }
        }
    }

    /**
     * Returns a String showing when will be reenabled
     *
     * @return remaining time.
     */
    private String remainingTimeText() {
        // Example: at 22:30 with lastHours 3, enableTime is 01:30 the next day, the day numbers
        // differ and the tomorrow string gets "01:30"; at 10:00 with 2 hours the day stays the
        // same and the text uses "12:00".
        Calendar currentTime = Calendar.getInstance();
        Calendar enableTime = Calendar.getInstance();
        enableTime.add(Calendar.HOUR_OF_DAY, lastHours);

        int currentDay = currentTime.get(Calendar.DAY_OF_MONTH);
        int enableDay = enableTime.get(Calendar.DAY_OF_MONTH);

        int hour = enableTime.get(Calendar.HOUR_OF_DAY);
        // The HH:mm pattern gives two-digit 24-hour text, unlike formatTime.
        String time = (String) DateFormat.format("HH:mm", enableTime.getTime());

        String result;
        // at most 12 hours are added, so a different day is always the next one
        if (enableDay != currentDay) {
            if (hour == 1) {
                result = getString(R.string.do_not_disturb_until_tomorrow_one, time);
            } else {
                result = getString(R.string.do_not_disturb_until_tomorrow_more, time);
            }
        } else {
            if (hour == 1) {
                result = getString(R.string.do_not_disturb_until_one, time);
            } else {
                result = getString(R.string.do_not_disturb_until_more, time);
            }
        }

        return result;
    }

    /**
     * Listener so as we can refresh current enable/disable state.
     */
    public interface DoNotDisturbListener {
        /**
         * Notifies application when disabled has been toggled
         */
        void onDisabled();
        /**
         * Notifies the application when the interval times are saved
         */
        void onIntervalSaved();
    }

    /**
     * Call before showing; with a null listener accept still saves but notifies no one.
     */
    public void setListener(DoNotDisturbListener listener) {
        this.listener = listener;
    }

    /**
     * Adds nothing to the superclass; all setup happens in onCreateDialog.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
