/*
 * Shows the account list dialog by taking the builder from the parent list-choice dialog with the
 * choose_account string, and lets callers attach a listener that gets the chosen index.
 */
package com.pellania.reminder.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.pellania.reminder.R;

public class AccountChooserDialog extends ListChoiceDialog {

    public interface AccountChooserListener extends IndexListener {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = createDialog(R.string.choose_account);
        return builder.create();
    }

    public void setListener(AccountChooserListener listener) {
        this.listener = listener;
    }

}
