/*
 * Shows a themed warning with a sign-in button, a later button and a "don't show again" checkbox
 * in a custom layout. Toggling the checkbox writes the "backup_show_waring" preference at once,
 * and sign-in calls the listener's onConfirm if one is set. It extends ListChoiceDialog but uses
 * none of its list state.
 */
package com.pellania.reminder.dialogs;

import android.annotation.SuppressLint;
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

import com.pellania.reminder.R;
import com.pellania.reminder.ReminderConfig;

public class BackupWarningDialog extends ListChoiceDialog {
    /**
     * This is held apart from the inherited listener field, because it has a different callback
     * type.
     */
    private BackupWarningListener warningListener;
    private SharedPreferences prefs;

    @SuppressLint("InflateParams")
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The preferences are fetched here, not in a field initializer, because requireContext
        // works only once the fragment is attached.
        prefs = requireContext().getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
        AlertDialog.Builder builder;
        if (ReminderConfig.dayTheme) {
            builder = new AlertDialog.Builder(requireActivity(), R.style.alert_dialog_day);
        } else {
            builder = new AlertDialog.Builder(requireActivity(), R.style.alert_dialog_night);
        }
        // A null parent is passed because the AlertDialog supplies the container, and the
        // SuppressLint covers that.
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.dialog_backup_warning, null);
        CheckBox dontShowAgain = dialogView.findViewById(R.id.dont_show_again);

        // Only the day theme recolors the title, message and checkbox text. The night theme only
        // tints the checkbox and keeps the layout's colors.
        if (ReminderConfig.dayTheme) {
            ((TextView) dialogView.findViewById(R.id.title)).setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
            dontShowAgain.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_text_primary));
            CompoundButtonCompat.setButtonTintList(dontShowAgain, ContextCompat.getColorStateList(requireContext(), R.color.colorPrimaryDay));
            ((TextView) dialogView.findViewById(R.id.message)).setTextColor(ContextCompat.getColor(requireContext(), R.color.black_text_primary));
        } else {
            CompoundButtonCompat.setButtonTintList(dontShowAgain, ContextCompat.getColorStateList(requireContext(), R.color.yellow_light));
        }
        dontShowAgain.setOnCheckedChangeListener((buttonView, isChecked) -> {
            SharedPreferences.Editor editor = prefs.edit();
            // The value is stored inverted: ticking writes false, meaning don't show. Every tick
            // writes through apply, with no waiting for a dialog button.
            editor.putBoolean("backup_show_waring", !isChecked);
            editor.apply();
        });
        builder.setView(dialogView);
        builder.setPositiveButton(getString(R.string.sign_in), (dialog, which) -> {
            // The listener is not kept in saved state, so after recreation this is null and
            // sign-in only closes the dialog.
            if (warningListener != null) {
                warningListener.onConfirm();
            }
        });
        // An empty handler still makes the button appear, and AlertDialog closes the dialog on the
        // click.
        builder.setNegativeButton(getString(R.string.later), (dialog, which) -> { /*Do nothing*/ });
        return builder.create();
    }

    public void setListener(BackupWarningListener listener) {
        this.warningListener = listener;
    }

    public interface BackupWarningListener {
        void onConfirm();
    }
}
