/*
 * Warns before a tone change, using accept and cancel text views, a "don't show again" checkbox
 * and a custom layout themed by ReminderConfig.dayTheme. Accept dismisses the dialog and then
 * calls onAccept if a listener is set, while cancel only dismisses. Toggling the checkbox writes
 * the inverse of its state to "show_change_time_warning" straight away.
 */
package com.pellania.reminder.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.DialogFragment;

import com.pellania.reminder.R;
import com.pellania.reminder.ReminderConfig;

public class ChangeToneWarningDialog extends DialogFragment {

    private ToneWarningListener listener;
    private SharedPreferences prefs;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        prefs = requireContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        // No dialog style is passed here. The day-theme look comes from the colors set on the
        // views below.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_change_tone_warning, null);
        TextView cancel = dialogView.findViewById(R.id.cancel);
        TextView accept = dialogView.findViewById(R.id.accept);

        TextView title = dialogView.findViewById(R.id.title);
        TextView msg = dialogView.findViewById(R.id.msg);

        // cancel and accept are plain views in the layout, not AlertDialog buttons, so each must
        // dismiss the dialog itself.
        cancel.setOnClickListener(v -> dismiss());
        accept.setOnClickListener(v -> {
            // The dialog closes whether or not a listener is set. The listener is not restored
            // after recreation.
            dismiss();
            if (listener != null) {
                listener.onAccept();
            }
        });
        CheckBox dontShowAgain = dialogView.findViewById(R.id.dont_show_again);

        dontShowAgain.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = prefs.edit();
            // The value is stored inverted: checked writes false, meaning don't show the warning
            // again.
            editor.putBoolean("show_change_time_warning", !isChecked);
            editor.apply();
        });
        builder.setView(dialogView);
        // The day theme paints the background white and recolors all the text. The night theme
        // keeps the layout's colors and only tints the checkbox.
        if (ReminderConfig.dayTheme) {
            dialogView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white));
            title.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
            msg.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_text_primary));
            dontShowAgain.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_text_primary));
            CompoundButtonCompat.setButtonTintList(dontShowAgain, ContextCompat.getColorStateList(requireContext(), R.color.colorPrimaryDay));
            accept.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
            cancel.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
        } else {
            CompoundButtonCompat.setButtonTintList(dontShowAgain, ContextCompat.getColorStateList(requireContext(), R.color.yellow_dark));
        }
        return builder.create();
    }

    public void setListener(ToneWarningListener listener) {
        this.listener = listener;
    }

    public interface ToneWarningListener {
        void onAccept();
    }
}
