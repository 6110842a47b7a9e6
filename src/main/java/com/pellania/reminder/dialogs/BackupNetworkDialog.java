/*
 * Shows a single-choice list of backup network options by filling ListChoiceDialog's items and
 * using its createDialog. The chosen index goes to the NetworkListener.
 */
package com.pellania.reminder.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import com.pellania.reminder.R;

public class BackupNetworkDialog extends ListChoiceDialog {

    public void setListener(NetworkListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // items must be filled before createDialog, which passes them to setSingleChoiceItems.
        // This overrides any earlier setItems call.
        items = getResources().getStringArray(R.array.backup_network_options);
        return createDialog(R.string.backup_over)
                .create();
    }

    public interface NetworkListener extends IndexListener {
    }
}
