/*
 * Shows the FAQ screen by parsing the faq string resource as HTML, so its markup appears as styled
 * text in a single TextView.
 */
package de.tornevan.beto.gui.activities;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import de.tornevan.beto.R;
import de.tornevan.beto.gui.application.BetoBaseActivityImpl;

public class FAQActivity extends BetoBaseActivityImpl {

  private TextView faqContent;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_faq);
    faqContent = (TextView) findViewById(R.id.faq_content);
    faqContent.setText(Html.fromHtml(getString(R.string.faq)));
  }
}
