/*
 * Shows the language settings fragment under a header. The submit button only closes the screen.
 * The selected languages are sent to the user service in onPause, which runs every time the screen
 * is left or covered, whether or not submit was pressed.
 */
package de.tornevan.beto.gui.activities;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.store.StorageConstants;
import de.tornevan.beto.backend.user.UserService;
import de.tornevan.beto.backend.user.UserServiceImpl;
import de.tornevan.beto.gui.application.BetoBaseActivityImpl;
import de.tornevan.beto.gui.settings.LanguageFragment;
import de.tornevan.beto.model.user.User;

public class LanguageSettingsActivity
    extends BetoBaseActivityImpl {
  private LanguageFragment languageFragment;
  private TextView headerTextView;
  private UserService userService;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_language_settings);
    userService = new UserServiceImpl(new ConnectivityRetryManager(this));
    languageFragment = (LanguageFragment) getSupportFragmentManager()
        .findFragmentById(R.id.setting_language_fragment);
    headerTextView = (TextView) findViewById(R.id.language_settings_header_text);
    headerTextView.setText(R.string.title_activity_language_settings);
  }

  /**
   * Only finishes; the actual upload happens in onPause as the activity closes.
   */
  public void submitLanguages(View view) {
    finish();
  }

  @Override
  protected void onPause() {
    super.onPause();

    // The user is read as raw JSON from the default SharedPreferences under the USER key and
    // parsed with Gson; if no user is stored, nothing is sent.
    String userString = PreferenceManager.getDefaultSharedPreferences(this)
        .getString(StorageConstants.USER, null);
    if (userString != null) {
      User user = new Gson().fromJson(userString,
          User.class);
      userService.setLanguages(languageFragment.getSelectedLanguages(), user);
    }
  }
}
