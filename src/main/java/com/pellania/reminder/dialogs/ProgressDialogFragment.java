/*
 * Builds a dialog from the fragment_on_progress layout with a title, a message and an optional
 * indeterminate progress bar, colored for the day or night theme. The setters only store values;
 * onCreateDialog reads them once when the dialog is built, so callers set them before showing it.
 */
package com.pellania.reminder.dialogs;

import android.app.Dialog;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.pellania.reminder.R;
import com.pellania.reminder.ReminderConfig;

/**
 * Simple DialogFragment with a Progress bar, a title and a message. It can be used on a long
 * process that is used on the UI.
 *
 */
public class ProgressDialogFragment extends DialogFragment
{
    private String title, message;
    /**
     * Defaults to false, so the bar is hidden unless setBarVisible(true) is called first.
     */
    private boolean barVisible;

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setBarVisible(boolean barVisible) {
        this.barVisible = barVisible;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        View view = View.inflate(getContext(), R.layout.fragment_on_progress, null);
        LinearLayoutCompat layout = view.findViewById(R.id.layout);
        TextView tvMessage = view.findViewById(R.id.message);
        TextView tvTitle = view.findViewById(R.id.title);
        ProgressBar progressBar = view.findViewById(R.id.lay_progress_backup);

        if (ReminderConfig.dayTheme) {
            layout.setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.white));
            tvTitle.setTextColor(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDarkDay));
            tvMessage.setTextColor(ContextCompat.getColor(requireContext(), R.color.black_text_primary));
            // Tints the indeterminate drawable with SRC_IN so it takes the theme color:
            // colorPrimaryDay in day theme, yellow_light otherwise.
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(requireContext(), R.color.colorPrimaryDay), PorterDuff.Mode.SRC_IN);
        } else {
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(requireContext(), R.color.yellow_light), PorterDuff.Mode.SRC_IN);
        }

        // GONE also removes the bar's space from the layout, leaving only title and message.
        if (!barVisible) {
            progressBar.setVisibility(View.GONE);
        }

        // A title or message that was never set is passed to setText as null.
        tvTitle.setText(title);
        tvMessage.setText(message);

        builder.setView(view);

        return builder.create();
    }
}
