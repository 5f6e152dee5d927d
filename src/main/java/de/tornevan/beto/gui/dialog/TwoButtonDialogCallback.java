package de.tornevan.beto.gui.dialog;

/**
 * Callback for a {@link TwoButtonDialogFragment} when dialog is closed.
 */
public interface TwoButtonDialogCallback extends CancelableDialogCallback
{
    /**
     * Negative button was clicked.
     * 
     * @param requestCode
     *            code for dialog request
     */
    void onNegativeButtonClicked(int requestCode);
}
