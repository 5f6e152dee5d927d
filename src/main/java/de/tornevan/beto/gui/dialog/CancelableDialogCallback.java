package de.tornevan.beto.gui.dialog;

/**
 * Callback for a {@link CancelableDialogFragment} when dialog is closed.
 */
public interface CancelableDialogCallback
{
    /**
     * Positive button was clicked.
     * 
     * @param requestCode
     *            code for the request
     */
    void onPositiveButtonClicked(int requestCode);
}
