/*
 * Launching MainActivity with no stored user must lead to LogoActivity; launch() then moves the
 * main looper's clock past the logo delay so the choice screen is shown. The tests check when the
 * create button is enabled, how the name field filters its input, and that the terms text opens a
 * non-empty TermsActivity.
 */
package de.tornevan.beto;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import de.tornevan.beto.gui.activities.LogoActivity;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.gui.activities.TermsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Robolectric.buildActivity;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 1 (launch with no stored user) and job 2 (terms).
 */
public class LaunchTest extends BetoTest {

    private LogoActivity launch() {
        // No user is stored, so MainActivity starts LogoActivity, which next() reads from the
        // started activities.
        buildActivity(MainActivity.class).setup();
        LogoActivity logo = next(LogoActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LogoActivity.DELAY_MILLIS));
        return logo;
    }

    @Test
    public void launchShowsTheChoiceScreenAfterTheLogo() {
        LogoActivity logo = launch();
        EditText name = (EditText) logo.findViewById(R.id.logo_user_name);
        Button create = (Button) logo.findViewById(R.id.logo_button_create);
        assertNotNull(logo.findViewById(R.id.logo_button_facebook));
        assertFalse(create.isEnabled());

        name.setText("Al");
        // Two letters are not enough to enable the create button, but "Ali Reza 2", with letters,
        // a digit and spaces, is.
        assertFalse(create.isEnabled());
        name.setText("Ali Reza 2");
        assertTrue(create.isEnabled());
    }

    @Test
    public void nameKeepsLettersDigitsAndSpacesUpTo24() {
        EditText name = (EditText) launch().findViewById(R.id.logo_user_name);
        name.setText("ab_c");
        // The underscore makes the whole text "ab_c" rejected, leaving "" rather than "abc".
        assertEquals("", name.getText().toString());
        name.setText("abcdefghijklmnopqrstuvwxyz");
        // 26 letters are cut to NAME_MAX_LENGTH.
        assertEquals(LogoActivity.NAME_MAX_LENGTH, name.getText().length());
    }

    @Test
    public void termsTextOpensTheTerms() {
        LogoActivity logo = launch();
        ((TextView) logo.findViewById(R.id.logo_text_terms)).performClick();
        TermsActivity terms = next(TermsActivity.class);
        TextView text = (TextView) terms.findViewById(R.id.terms_content);
        // More than 100 characters shows the terms text was loaded, not left empty.
        assertTrue(text.getText().length() > 100);
    }
}
