/*
 * Tests the language screen opened from settings. It shows one spinner per chosen language plus
 * one empty spinner, and each spinner offers only languages not picked elsewhere. Picks are stored
 * locally at once but reach the backend only after the screen is left. The settings row then
 * summarises them. open must run first, since it sets the fields that pick, onServer and the
 * assertions share.
 */
package de.tornevan.beto.settings;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.LanguageSettingsActivity;
import de.tornevan.beto.gui.activities.SettingsActivity;
import de.tornevan.beto.model.Language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 7: languages in the settings.
 */
public class LanguagesTest extends SettingsJobTest {

    private static final String KEY = "pref_screen_language";

    private JsonObject user;
    private ActivityController<SettingsActivity> settings;
    private ActivityController<LanguageSettingsActivity> screen;
    private LinearLayout spinners;

    private void open(String... languages) {
        user = createUser("VOLUNTEER", appToken(), 52.52, 13.40, languages);
        settings = openSettings(logIn(user));
        screen = tap(settings, KEY, LanguageSettingsActivity.class);
        spinners = (LinearLayout) screen.get().findViewById(R.id.start_language_layout);
    }

    /** Touches the spinner (as opening it does), then picks the entry with this label. */
    private List<String> pick(int index, String label) {
        Spinner spinner = (Spinner) spinners.getChildAt(index);
        // The entries are collected after this touch, so the returned list is what the user would
        // be offered in this spinner at that moment.
        spinner.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1, 1, 0));
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) entries.add((String) spinner.getItemAtPosition(i));
        spinner.setSelection(entries.indexOf(label));
        waitFor(() -> true);
        return entries;
    }

    private List<Language> onServer() {
        // Reads the languages array of the backend's login answer, so the comparison is with what
        // the server holds, not local storage.
        return Arrays.asList(GSON.fromJson(server(user).get("languages"), Language[].class));
    }

    private static List<Language> languages(String... codes) {
        List<Language> languages = new ArrayList<>();
        for (String code : codes) languages.add(new Language(code));
        return languages;
    }

    @Test
    public void languagesAreChangedStoredAndSentOnLeaving() {
        // With "de" and "ar", the screen shows three spinners: German, Arabic and one empty.
        // Picking French in the empty one and clearing Arabic leaves de, fr stored locally, while
        // the server still has de, ar.
        open("de", "ar");
        assertEquals(3, spinners.getChildCount());
        pick(2, "French");
        pick(1, "Choose a language");
        assertEquals(languages("de", "fr"), StorageHelper.getLanguages(screen.get()));
        assertEquals(languages("de", "ar"), onServer());

        screen.get().findViewById(R.id.start_languages_create_user).performClick();
        back(screen, settings);
        // The new list reaches the server only after leaving through the create button, so the
        // server is polled until it matches.
        waitFor(() -> onServer().equals(languages("de", "fr")));
        assertEquals("German, French", summary(settings.get(), KEY));
    }

    @Test
    public void spinnersOfferOnlyFreeLanguagesAndKeepOneEmpty() {
        // With only English, spinner 0 holds English and spinner 1 is empty. Picking Turkish there
        // adds a third, empty spinner. English is missing from the offered list, while German is
        // still in it.
        open("en");
        List<String> offered = pick(1, "Turkish");
        assertFalse(offered.contains("English"));
        assertTrue(offered.contains("German"));
        assertEquals(3, spinners.getChildCount());
        // Clearing spinner 0 drops English, so the Turkish spinner moves to index 0. The second
        // clear drops it too, leaving one empty spinner and hiding the create button.
        pick(0, "Choose a language");
        pick(0, "Choose a language");
        assertEquals(1, spinners.getChildCount());
        assertEquals(View.GONE, screen.get().findViewById(R.id.start_languages_create_user).getVisibility());

        // Leaving with the back key instead of the button still sends the now empty list, which
        // the summary reports as none set.
        screen.get().onBackPressed();
        back(screen, settings);
        waitFor(() -> onServer().isEmpty());
        assertEquals("No language set", summary(settings.get(), KEY));
    }
}
