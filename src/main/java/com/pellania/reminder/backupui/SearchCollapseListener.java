/*
 * Puts NotesListFragment back into its normal list state when the search action view collapses,
 * while letting it expand without interference.
 */
package com.pellania.reminder.backupui;

import android.view.MenuItem;
import android.view.View;

import com.pellania.reminder.R;

/**
 * Class to restore the toolbar title to the app name or the selected day
 * when the search view gets collapsed
 */
class SearchCollapseListener implements MenuItem.OnActionExpandListener {

    final NotesListFragment owner;

    SearchCollapseListener(NotesListFragment notesListFragment) {
        owner = notesListFragment;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        owner.searchVisible = false;
        // From Lollipop the search toolbar is hidden with the fragment's reveal animation; older
        // versions simply set it to GONE.
        if ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)) {
            owner.animateSearchReveal(R.id.searchToolbar, 1, true, false);
        } else {
            owner.searchToolbar.setVisibility(View.GONE);
        }
        if (owner.selectedDay != null) {
            owner.collapsingToolbar.setTitle(owner.formatDayTitle(owner.selectedDay));
        } else {
            owner.collapsingToolbar.setTitle(owner.getString(R.string.app_name));
        }
        if (owner.searchView != null) {
            // The query is emptied without submitting it (second argument false), and the search
            // view gives up focus.
            owner.searchView.setQuery("", false);
            owner.searchView.clearFocus();
        }
        owner.refreshTheme();
        owner.expandAppBar();
        // Returning true from both callbacks lets the collapse and the expansion go ahead.
        return true;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        return true;
    }

}
