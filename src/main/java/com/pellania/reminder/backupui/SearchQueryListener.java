/*
 * Filters NotesListFragment's notes as the search text changes, trimming surrounding whitespace;
 * submitting does nothing more.
 */
package com.pellania.reminder.backupui;

import androidx.appcompat.widget.SearchView;

class SearchQueryListener implements SearchView.OnQueryTextListener {

    final NotesListFragment owner;

    SearchQueryListener(NotesListFragment notesListFragment) {
        owner = notesListFragment;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        owner.filterNotes(newText.trim());
        return true;
    }

}
