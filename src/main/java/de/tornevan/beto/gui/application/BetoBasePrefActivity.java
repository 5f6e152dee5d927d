package de.tornevan.beto.gui.application;

import android.preference.PreferenceActivity;

/**
 * Base of the app's preference activities; registers itself as Beto's current activity while in
 * front.
 */
public class BetoBasePrefActivity extends PreferenceActivity implements BetoBaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ((Beto) getApplicationContext()).setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        Beto beto = (Beto) getApplicationContext();
        // Cleared only if no other activity has taken the place since this one's onResume.
        if (beto.getCurrentActivity() == this) {
            beto.setCurrentActivity(null);
        }
        super.onPause();
    }
}
