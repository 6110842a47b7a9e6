package com.pellania.reminder.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pellania.reminder.R;

/**
 * Shown when no speech recogniser is available. It opens the store listing of Google's app, which
 * brings the speech recogniser, or the voice input settings where an installed one is turned on.
 */
public class AsrDownloadFragment extends DialogFragment {

    private static final String SPEECH_APP = "com.google.android.googlequicksearchbox";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(R.string.asr_download_title)
                .setMessage(R.string.asr_download_msg)
                .setPositiveButton(R.string.asr_install, (dialog, which) -> open(
                        new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SPEECH_APP)),
                        new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + SPEECH_APP))))
                .setNeutralButton(R.string.asr_voice_settings, (dialog, which) -> open(
                        new Intent(Settings.ACTION_VOICE_INPUT_SETTINGS), new Intent(Settings.ACTION_SETTINGS)))
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * A device without the store app (or the settings screen) gets the fallback instead.
     */
    private void open(Intent intent, Intent fallback) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(fallback);
        }
    }
}
