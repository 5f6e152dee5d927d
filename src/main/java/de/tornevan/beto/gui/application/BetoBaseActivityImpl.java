package de.tornevan.beto.gui.application;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's activities; registers itself as Beto's current activity while in front.
 */
public class BetoBaseActivityImpl extends AppCompatActivity implements BetoBaseActivity {

    @Override
    protected void onResume() {
        super.onResume();
        ((Beto) getApplicationContext()).setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        Beto beto = (Beto) getApplicationContext();
        // Cleared only while still this activity, so it never wipes one that registered itself in
        // the meantime.
        if (beto.getCurrentActivity() == this) {
            beto.setCurrentActivity(null);
        }
        super.onPause();
    }
}
