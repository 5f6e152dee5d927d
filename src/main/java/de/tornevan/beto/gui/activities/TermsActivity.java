/*
 * Shows the terms and conditions string resource, rendered as HTML, in a text view.
 */
package de.tornevan.beto.gui.activities;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import de.tornevan.beto.R;
import de.tornevan.beto.gui.application.BetoBaseActivityImpl;

public class TermsActivity extends BetoBaseActivityImpl {

    private TextView termsContent;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terms);

        termsContent = (TextView) findViewById(R.id.terms_content);

        // Html.fromHtml turns the markup in the resource into styled text, so tags display
        // formatted rather than literally.
        termsContent.setText(Html.fromHtml(getString(R.string.terms_and_conditions)));
    }

}
