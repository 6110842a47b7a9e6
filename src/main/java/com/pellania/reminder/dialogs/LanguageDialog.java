package com.pellania.reminder.dialogs;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pellania.reminder.R;
import com.pellania.reminder.backupui.NoteEditorFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shows a list of languages. When a language is touched, the onLanguageSelected method of the
 * listener is called.<br>
 * The "setListener" and "setLanguages" methods should be called before calling "show"<br>
 */
public class LanguageDialog extends DialogFragment {

	private List<String> languages;
	private int[] indexes;
	private String[] labels;
	private LanguageListener	listener;

	/**
	 * Sets the list of language codes to display.
	 */
	@SuppressWarnings("Duplicates")
	public void setLanguages(List<String> languages) {
		// A null list yields an empty dialog, not a crash in onCreateDialog.
		if (languages == null) {
			this.labels = new String[0];
			this.indexes = new int[0];
			this.languages = new ArrayList<String>();
			return;
		}
		// Labels are sorted by display name, so each entry carries its original position after a
		// "_" suffix to map a touched row back to the caller's list.
		String[] tempList = new String[languages.size()];
		String[] sortedNames = new String[languages.size()];
		int[] sortedIndexes = new int[languages.size()];
		int indexOfLastBar;
		for (int t = 0; t < languages.size(); t++)
			tempList[t] = NoteEditorFragment.formatLanguageName(languages.get(t)) + "_" + t;
		// Sorting is by name first; the index suffix is compared as text, so two equal names keep
		// the order "_10" before "_2".
		Arrays.sort(tempList);
		int index;
		for (int t = 0; t < tempList.length; t++) {
			// The last underscore is used because a language name may itself contain underscores;
			// the suffix after it is always the appended index.
			indexOfLastBar = tempList[t].lastIndexOf('_');
			index =
					Integer.parseInt(tempList[t].substring(tempList[t].lastIndexOf('_') + 1));
			sortedIndexes[t] = index;
			sortedNames[t] = tempList[t].substring(0, indexOfLastBar);
		}
		this.labels = sortedNames;
		this.indexes = sortedIndexes;
		this.languages = languages;

	}

	/**
	 * Sets the interface that will handle the event of a language being selected.
	 */
	public void setListener(LanguageListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.select_lang);

		// The index of a touched row is translated back through the indexes array, so the listener
		// receives the original language code, not the displayed name.
		builder.setItems(labels, (dialog, which) -> {
            if (listener != null) {
                listener.onLanguageSelected(languages.get(indexes[which]));
            }
        });
		return builder.create();
	}

	/**
	 * Interface to handle events when selecting a language.
	 * 
	 * @see LanguageDialog
	 */
	public interface LanguageListener {
		/**
		 * Called when a language is selected.
		 * 
		 * @param language
		 *            passed in the setLanguages method
		 */
		public void onLanguageSelected(String language);
	}

}
