/*
 * Drives sign-up from a fresh install through Robolectric. openRegisterPage builds the main
 * screen, checks that it queued the token registration service, runs that service by hand, then
 * passes the logo screen with a name to reach the register page. register fills the three fields
 * and presses the button. signUp then waits for the pager to leave page 0, clicks a user type and
 * waits for the main screen. One test checks what a successful sign-up stores and that the
 * confirmation dialog names the email. The other feeds four refused inputs into one register page.
 */
package de.tornevan.beto;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import de.tornevan.beto.backend.gcm.RegistrationIntentService;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.LogoActivity;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.gui.activities.StartActivity;
import de.tornevan.beto.model.user.UserType;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 3: sign up with email (from the launch of a fresh install, with its token registration).
 */
public class SignUpTest extends BetoTest {

    /** Launches a fresh install, runs the token registration it starts, and opens the register page. */
    static StartActivity openRegisterPage() {
        buildActivity(MainActivity.class).setup();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, service).create().handleIntent();
        LogoActivity logo = next(LogoActivity.class);
        // Advances the main looper's clock by DELAY_MILLIS so the logo screen's delayed work has
        // run before the name field is filled.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(LogoActivity.DELAY_MILLIS));
        ((EditText) logo.findViewById(R.id.logo_user_name)).setText("Ali Reza");
        logo.findViewById(R.id.logo_button_create).performClick();
        return next(StartActivity.class);
    }

    static void register(StartActivity start, String email, String password, String confirm) {
        ((EditText) start.findViewById(R.id.start_login_email)).setText(email);
        ((EditText) start.findViewById(R.id.start_login_password)).setText(password);
        ((EditText) start.findViewById(R.id.start_login_password_confirm)).setText(confirm);
        start.findViewById(R.id.start_login_button_register).performClick();
    }

    /** Signs up with this email and the type's radio button: the main screen it opens. */
    static MainActivity signUp(String email, int typeButton) {
        StartActivity start = openRegisterPage();
        register(start, email, "secret1", "secret1");
        // An accepted registration moves the pager from page 0 to page 1. Waiting for that keeps
        // the type button click from landing before the type page exists.
        waitFor(() -> pagerItem(start) == 1);
        start.findViewById(typeButton).performClick();
        return waitForNext(MainActivity.class);
    }

    /**
     * Page 0 is the registration form, and page 1 is reached only after an accepted registration;
     * signUp and assertMessage both rely on this.
     */
    private static int pagerItem(StartActivity start) {
        return ((ViewPager) start.findViewById(R.id.start_pager)).getCurrentItem();
    }

    @Test
    public void signUpCreatesTheUserAndAsksForTheCode() {
        String email = unique("sign") + "@example.org";
        MainActivity main = signUp(email, R.id.start_radio_volunteer);
        // The stored token must be the one the registration service obtained, and the user type
        // and email must follow the radio button and the typed address.
        assertEquals(appToken(), StorageHelper.getString(main, "storeRegIdToken"));
        assertEquals(UserType.VOLUNTEER, StorageHelper.getUser(main).getUserType());
        assertEquals(email, StorageHelper.getString(main, "storeEmail"));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView content = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_confirmation_content);
        assertTrue(content.getText().toString().contains(email));
    }

    @Test
    public void registerPageRefusesBadInput() {
        StartActivity start = openRegisterPage();
        // Email of an already existing backend user, so the last case fails only on the in-use
        // check.
        String inUse = createUser("REFUGEE", "other", 52.5, 13.4).get("email").getAsString();
        String free = unique("free") + "@example.org";
        // In each case exactly one input is wrong: the address is malformed, the confirmation
        // differs, "abc12" breaks the password constraints, or the address is taken. Otherwise a
        // free address and the pair "secret1" are used.
        assertMessage(start, R.string.email_not_valid, "no-email", "secret1", "secret1");
        assertMessage(start, R.string.start_login_password_mismatch, free, "secret1", "secret2");
        assertMessage(start, R.string.start_login_password_constraints, free, "abc12", "abc12");
        assertMessage(start, R.string.email_in_use, inUse, "secret1", "secret1");
    }

    private void assertMessage(StartActivity start, int message, String email, String password, String confirm) {
        register(start, email, password, confirm);
        String text = start.getString(message);
        // The previous case's alert can still be the latest one, so the wait matches the message
        // text and not just a dialog's presence. String.valueOf turns a missing message into
        // "null", which never equals a resource text.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // A refused registration must leave the pager on page 0, which also lets the next case
        // reuse the same page.
        assertEquals(0, pagerItem(start));
    }
}
