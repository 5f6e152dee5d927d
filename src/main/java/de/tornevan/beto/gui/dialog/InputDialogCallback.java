package de.tornevan.beto.gui.dialog;

/**
 * Callback for a {@link InputDialogFragment} when a text for input was entered.
 */
public interface InputDialogCallback
{
    /**
     * Text was entered.
     * 
     * @param requestCode
     *            code for the request
     * @param text
     *            entered text
     */
    void onTextSubmit(int requestCode, String text);
}
