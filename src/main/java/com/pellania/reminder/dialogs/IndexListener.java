package com.pellania.reminder.dialogs;

/**
 * Receives the index chosen in a dialog with a list of choices.
 */
public interface IndexListener {
    /**
     * Called with the position of the chosen item.
     */
    void onSelected(int index);
}
