package de.tornevan.beto.gui.dialog;

/**
 * Callback for a {@link ListDialogFragment} when an item was selected.
 */
public interface ListDialogCallback
{
    /**
     * Item was clicked.
     * 
     * @param requestCode
     *            code for the request
     * @param item
     *            clicked list item
     */
    void onDialogListItemClicked(int requestCode, int item);
}
