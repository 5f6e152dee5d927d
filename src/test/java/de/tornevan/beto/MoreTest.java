/*
 * Opens the options menu's More item from a logged-in main screen, then follows More's two buttons
 * and checks that the FAQ and the terms each show over 100 characters of text.
 */
package de.tornevan.beto;

import android.widget.TextView;

import org.junit.Test;

import de.tornevan.beto.gui.activities.FAQActivity;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.gui.activities.MoreActivity;
import de.tornevan.beto.gui.activities.TermsActivity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 12: the main menu's More leads to the FAQ and the terms.
 */
public class MoreTest extends BetoTest {

    @Test
    public void moreOpensFaqAndTerms() {
        MainActivity main = logInNew("VOLUNTEER");
        // Runs the menu_more item as if it had been chosen, which must start MoreActivity.
        shadowOf(main).getOptionsMenu().performIdentifierAction(R.id.menu_more, 0);
        MoreActivity more = next(MoreActivity.class);

        more.findViewById(R.id.more_faq_button).performClick();
        TextView faq = (TextView) next(FAQActivity.class).findViewById(R.id.faq_content);
        assertTrue(faq.getText().length() > 100);

        more.findViewById(R.id.more_terms_button).performClick();
        TextView terms = (TextView) next(TermsActivity.class).findViewById(R.id.terms_content);
        assertTrue(terms.getText().length() > 100);
    }
}
