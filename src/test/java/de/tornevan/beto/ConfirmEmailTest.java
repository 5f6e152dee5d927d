/*
 * Covers the confirmation dialog that MainActivity shows after SignUpTest.signUp: resending a
 * code, entering a wrong code, and changing the address. Each test captures that dialog once as
 * the latest dialog and keeps using the same reference. message returns the latest AlertDialog's
 * message, or null when there is none, so waitFor can poll for error dialogs. Codes are read back
 * with mailedCode.
 */
package de.tornevan.beto;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.support.design.widget.TabLayout;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.model.user.UserType;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 4: confirm the email in the dialog the main screen shows after sign-up.
 */
public class ConfirmEmailTest extends BetoTest {

    private static String message() {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // String.valueOf also copes with a dialog that has no message set.
        return latest == null ? null : String.valueOf(shadowOf(latest).getMessage());
    }

    private static void enterCode(Dialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.dialog_confirmation_input)).setText(code);
        dialog.findViewById(R.id.dialog_confirmation_button_ok).performClick();
    }

    /** Change email in the dialog: the address typed into the input dialog it opens. */
    private static void changeEmail(Dialog dialog, String email) {
        // The change button opens a second AlertDialog with an EditText as its custom view. Idling
        // first makes sure that dialog exists before getLatestAlertDialog reads it.
        dialog.findViewById(R.id.dialog_confirmation_button_change).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog input = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(input).getView()).setText(email);
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void resentCodeConfirmsAndOpensTheTabs() {
        String email = unique("conf") + "@example.org";
        // The organisation radio button is chosen, so after confirming the test expects four tabs
        // and the stored user type ORGANISATION.
        MainActivity main = SignUpTest.signUp(email, R.id.start_radio_organization);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first code is read before resending, and the code after the resend toast must differ
        // from it.
        String first = mailedCode(email);
        dialog.findViewById(R.id.dialog_confirmation_button_resend).performClick();
        waitFor(() -> main.getString(R.string.main_toast_email_sent).equals(ShadowToast.getTextOfLatestToast()));
        String code = mailedCode(email);
        assertFalse(first.equals(code));

        // A correct code closes the dialog and sets the storeEmailConfirmedFlag flag.
        enterCode(dialog, code);
        waitFor(() -> !dialog.isShowing());
        assertEquals(4, ((TabLayout) main.findViewById(R.id.tab_layout)).getTabCount());
        assertTrue(StorageHelper.getFlag(main, "storeEmailConfirmedFlag"));
        assertEquals(UserType.ORGANISATION, StorageHelper.getUserType(main));
    }

    @Test
    public void wrongCodeIsRefusedAndCleared() {
        MainActivity main = SignUpTest.signUp(unique("wrong") + "@example.org", R.id.start_radio_refugee);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A wrong code must show the wrong-code dialog, clear the input and leave the confirmation
        // dialog open and unconfirmed.
        enterCode(dialog, "wrong");
        waitFor(() -> main.getString(R.string.main_dialog_wrong_confirmation).equals(message()));
        assertEquals("", ((EditText) dialog.findViewById(R.id.dialog_confirmation_input)).getText().toString());
        assertTrue(dialog.isShowing());
        assertFalse(StorageHelper.getFlag(main, "storeEmailConfirmedFlag"));
    }

    @Test
    public void changeEmailStoresAValidFreeAddress() {
        MainActivity main = SignUpTest.signUp(unique("old") + "@example.org", R.id.start_radio_volunteer);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An address that is not a valid email is refused with email_not_valid before any
        // free-address check.
        changeEmail(dialog, "not an email");
        waitFor(() -> main.getString(R.string.email_not_valid).equals(message()));

        // The email of another user, created with no languages, is used as an address already
        // taken.
        String taken = createUser("REFUGEE", "other", 52.5, 13.4).get("email").getAsString();
        changeEmail(dialog, taken);
        waitFor(() -> main.getString(R.string.email_in_use).equals(message()));

        String email = unique("new") + "@example.org";
        // A free valid address must appear in the dialog text and be stored under storeEmail. The
        // code mailed to the new address then confirms it.
        changeEmail(dialog, email);
        TextView content = (TextView) dialog.findViewById(R.id.dialog_confirmation_content);
        waitFor(() -> content.getText().toString().contains(email));
        assertEquals(email, StorageHelper.getString(main, "storeEmail"));
        enterCode(dialog, mailedCode(email));
        waitFor(() -> !dialog.isShowing());
    }
}
