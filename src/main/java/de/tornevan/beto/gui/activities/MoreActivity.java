/*
 * Screen with two entries, each opening another screen: showFaq starts FAQActivity and showTerms
 * starts TermsActivity. Both take the clicked View, the public signature a layout's
 * android:onClick attribute requires.
 */
package de.tornevan.beto.gui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import de.tornevan.beto.R;
import de.tornevan.beto.gui.application.BetoBaseActivityImpl;

/**
 * Opened from the main menu's "More"; leads to the FAQ and the terms.
 */
public class MoreActivity extends BetoBaseActivityImpl {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
    }

    public void showFaq(View view) {
        startActivity(new Intent(this, FAQActivity.class));
    }

    public void showTerms(View view) {
        startActivity(new Intent(this, TermsActivity.class));
    }
}
