/*
 * Base for single-choice list dialogs. A subclass fills items and listener, then calls
 * createDialog with a title resource to get a themed builder. Tapping a row reports its index and
 * closes the dialog, while cancel just closes it.
 */
package com.pellania.reminder.dialogs;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pellania.reminder.R;
import com.pellania.reminder.ReminderConfig;

/**
 * Base dialog that lets the user pick one of a list of items
 */
public class ListChoiceDialog extends DialogFragment {

    /**
     * Fields are package-private so that subclasses in this package can set them directly.
     */
    IndexListener listener;
    String[] items;
    /**
     * This is the preselected row index, 3 unless setChoice is called. By AlertDialog's contract,
     * -1 preselects no row.
     */
    int choice = 3;

    AlertDialog.Builder createDialog(int title) {
        AlertDialog.Builder builder;
        if (ReminderConfig.dayTheme) {
            builder = new AlertDialog.Builder(requireActivity(), R.style.alert_dialog_day);
        } else {
            builder = new AlertDialog.Builder(requireActivity(), R.style.alert_dialog_night);
        }
        builder.setTitle(title);
        builder.setSingleChoiceItems(items, choice, (dialog, which) -> {
            if (listener != null) {
                // which is the tapped row's index into items, for example 0 for the first option.
                listener.onSelected(which);
            }
            dismiss();
        });
        // Cancel reports nothing to the listener.
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> { /*Do nothing*/ });
        return builder;
    }

    public void setChoice(int choice) {
        this.choice = choice;
    }

    public void setItems(String[] items) {
        this.items = items;
    }
}
