/*
 * Shows a warning with cancel and accept actions and a "don't show again" checkbox. Accept closes
 * the dialog and then calls onConfirmed on the listener if one is set; cancel only closes it. The
 * checkbox writes its inverted state to the "show_no_time_warning" key of the "user_preferences"
 * file as soon as it changes, whichever button is pressed later.
 */
package com.pellania.reminder.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.CompoundButtonCompat;
import androidx.fragment.app.DialogFragment;

import com.pellania.reminder.R;
import com.pellania.reminder.ReminderConfig;

/**
 * Warning dialog with a "don't show again" option.
 */

public class NoTimeWarningDialog extends DialogFragment
{
    private NoTimeWarningListener listener;
    private SharedPreferences prefs;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Opened here so the checkbox listener can write to it later.
        prefs = requireContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        // Uses the activity's default dialog theme; the day-theme colors are applied to the view
        // further down.
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View contentView = inflater.inflate(R.layout.dialog_no_time_warning, null);
        final TextView cancel = contentView.findViewById(R.id.cancel);
        final TextView accept = contentView.findViewById(R.id.accept);

        TextView title = contentView.findViewById(R.id.title);
        TextView message = contentView.findViewById(R.id.msg);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before notifying, so onConfirmed runs while this dialog is already
                // closing.
                dismiss();
                if (listener!=null) {
                    listener.onConfirmed();
                }
            }
        });

        final CheckBox dontShowAgain = contentView.findViewById(R.id.dont_show_again);
        dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checked means stop showing: checking stores false and unchecking stores true
                // again, and the write stays even if the user then cancels.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("show_no_time_warning", !isChecked);
                editor.apply();
            }
        });

        builder.setView(contentView);

        // In night theme only the checkbox tint changes; text and background keep the layout's
        // values.
        if (ReminderConfig.dayTheme) {
            contentView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white));
            title.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
            message.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_text_primary));
            dontShowAgain.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_text_primary));
            CompoundButtonCompat.setButtonTintList(dontShowAgain, ContextCompat.getColorStateList(requireContext(), R.color.colorPrimaryDay));
            accept.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
            cancel.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
        } else {
            CompoundButtonCompat.setButtonTintList(dontShowAgain, ContextCompat.getColorStateList(requireContext(), R.color.yellow_dark));
        }

        return builder.create();
    }

    public interface NoTimeWarningListener {
        void onConfirmed();
    }

    /**
     * Without a listener, accept just closes the dialog.
     */
    public void setListener(NoTimeWarningListener listener) {
        this.listener = listener;
    }
}
