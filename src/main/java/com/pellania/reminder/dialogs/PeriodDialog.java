/*
 * Shows a single-choice list of period options under the gd_msg1 title, using ListChoiceDialog's
 * createDialog. The tapped index goes to the PeriodListener.
 */
package com.pellania.reminder.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import com.pellania.reminder.R;

public class PeriodDialog extends ListChoiceDialog {

    public void setListener(PeriodListener listener) {
        this.listener = listener;
    }

    @Override
    public void setChoice(int choice) {
        this.choice = choice;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // items must be filled before createDialog uses them. This replaces any earlier setItems
        // value.
        items = getResources().getStringArray(R.array.period_options);
        return createDialog(R.string.gd_msg1)
                .create();
    }

    public interface PeriodListener extends IndexListener {
    }
}
