/*
 * Opens SettingsActivity from the stored context when a cancelable dialog's positive button is
 * pressed.
 */
package de.tornevan.beto.gui;

import android.content.Context;
import android.content.Intent;

import de.tornevan.beto.gui.activities.SettingsActivity;
import de.tornevan.beto.gui.dialog.CancelableDialogCallback;

public class OpenSettingsCallback implements CancelableDialogCallback {
        private Context context;

        public OpenSettingsCallback(Context context) {
            this.context = context;
        }

        @Override
        public void onPositiveButtonClicked(int dialogId) {
            Intent intent = new Intent(context, SettingsActivity.class);
            context.startActivity(intent);
        }
}
