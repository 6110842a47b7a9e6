/*
 * Shows a generic confirm dialog whose title, body, accept and optional cancel text are set
 * through setters before it is shown. The text is written to saved state and read back when the
 * fragment is recreated. Accept dismisses the dialog and calls onAccept if a listener is set.
 */
package com.pellania.reminder.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.pellania.reminder.R;
import com.pellania.reminder.ReminderConfig;

public class ConfirmationDialog extends DialogFragment {
    private ConfirmationListener listener;
    private String titleText = "";
    private String bodyText = "";
    /**
     * null hides the cancel button, and "" means use R.string.cancel. Because the default is null,
     * callers must call setCancelText("") to get a default cancel button.
     */
    private String cancelText;
    /**
     * "" means use R.string.accept, so the accept button always has a label.
     */
    private String acceptText = "";

    public void setListener(ConfirmationListener listener) {
        this.listener = listener;
    }

    public void setTitle(String titleText) {
        this.titleText = titleText;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The saved values win over the field defaults because a recreated fragment starts with
        // fresh fields. A cancel saved as null is read back as null, so it stays hidden.
        if (savedInstanceState != null) {
            titleText = savedInstanceState.getString("title", "");
            bodyText = savedInstanceState.getString("body", "");
            acceptText = savedInstanceState.getString("accept", "");
            cancelText = savedInstanceState.getString("cancel", null);
        }
        if (acceptText.equals("")) {
            acceptText = getString(R.string.accept);
        }
        // Only an empty cancel text gets the default. A null cancel text skips this step and is
        // hidden below.
        if (cancelText != null && cancelText.equals("")) {
            cancelText = getString(R.string.cancel);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.confirmation_dialog, null);
        builder.setView(dialogView);

        TextView title = dialogView.findViewById(R.id.title);
        TextView msg = dialogView.findViewById(R.id.message);
        TextView cancel = dialogView.findViewById(R.id.cancel);
        TextView accept = dialogView.findViewById(R.id.accept);
        // The title is hidden when it is null or empty, so a body-only confirmation has no blank
        // header.
        if (titleText != null && !titleText.equals("")) {
            title.setVisibility(View.VISIBLE);
            title.setText(titleText);
        } else {
            title.setVisibility(View.GONE);
        }
        msg.setText(bodyText);
        if (cancelText != null) {
            cancel.setText(cancelText);
        } else {
            cancel.setVisibility(View.GONE);
        }
        accept.setText(acceptText);
        cancel.setOnClickListener(v -> dismiss());
        accept.setOnClickListener(v -> {
            dismiss();
            if (listener != null) {
                listener.onAccept();
            }
        });
        // The day theme applies white and day colors. Otherwise the layout's own colors are kept.
        if (ReminderConfig.dayTheme) {
            dialogView.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white));
            title.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
            msg.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_text_primary));
            accept.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
            cancel.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay));
        }
        return builder.create();
    }

    public void setAcceptText(String acceptText) {
        this.acceptText = acceptText;
    }

    public void setBody(String bodyText) {
        this.bodyText = bodyText;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Values are saved after the fallbacks, so the accept and cancel text are the resolved
        // labels. The listener is not saved.
        outState.putString("title", titleText);
        outState.putString("body", bodyText);
        outState.putString("accept", acceptText);
        outState.putString("cancel", cancelText);
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public interface ConfirmationListener {
        void onAccept();
    }
}
