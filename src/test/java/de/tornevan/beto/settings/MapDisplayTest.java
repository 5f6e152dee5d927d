/*
 * Tests the setting that picks which events the map shows. An organisation makes two events for
 * tomorrow near a refugee, and the refugee joins one. After email login, near events are loaded
 * through another tab. The map then shows only the joined event, and switching the radio button in
 * settings gives all events, none, and the joined one again. eventMarkers reads the map's text
 * rows and keeps only the two event names.
 */
package de.tornevan.beto.settings;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.EmailLoginActivity;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.gui.activities.SettingsActivity;
import de.tornevan.beto.gui.main.MapFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: which events the map shows, chosen in the settings.
 */
public class MapDisplayTest extends SettingsJobTest {

    private ActivityController<MainActivity> main;
    private String near;
    private String mine;

    /** The event names among the markers of the map tab, sorted. */
    private List<String> eventMarkers() {
        Fragment map = null;
        // If several MapFragments are attached, the last one found is used. If none is attached,
        // map stays null and the next line fails.
        for (Fragment f : main.get().getSupportFragmentManager().getFragments()) if (f instanceof MapFragment) map = f;
        LinearLayout area = (LinearLayout) ((ScrollView) map.getChildFragmentManager().getFragments().get(0).getView()).getChildAt(0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < area.getChildCount(); i++) names.add(((TextView) area.getChildAt(i)).getText().toString());
        // Only the two event names are kept, so other rows on the map do not count. Their prefixes
        // "A " and "B " sort near before mine, giving the expected order.
        names.retainAll(Arrays.asList(near, mine));
        Collections.sort(names);
        return names;
    }

    /** Settings, the radio button with this id, back to the main screen. */
    private void show(int button) {
        // Follows the system's order: main goes to the back, the radio button is clicked and
        // settings is left, then main resumes so it can redraw with the new choice before settings
        // is destroyed.
        ActivityController<SettingsActivity> settings = openSettings(main.get());
        main.pause();
        row(settings.get(), "pref_displayed").findViewById(button).performClick();
        settings.get().onBackPressed();
        settings.pause();
        main.resume();
        settings.stop().destroy();
        waitFor(() -> true);
    }

    @Test
    public void mapShowsAllOwnOrNoEvents() {
        JsonObject organisation = createUser("ORGANISATION", "org-device", 50.11, 8.68, "de");
        near = unique("A Market ");
        mine = unique("B Concert ");
        event(organisation, near, 50.111, 8.681);
        // The id of the second event, used to make the user a participant of it.
        int own = event(organisation, mine, 50.112, 8.682);
        JsonObject user = createUser("REFUGEE", appToken(), 50.11, 8.68, "ar");
        // Posts the user object to the event's participation path, so this event becomes the
        // user's own.
        call("POST", "db/rest/event/" + own + "/participation", user);

        EmailLoginActivity login = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email_login_email)).setText(user.get("email").getAsString());
        ((EditText) login.findViewById(R.id.email_login_password)).setText(user.get("password").getAsString());
        login.findViewById(R.id.email_login_button_login).performClick();
        waitFor(() -> shadowOf(login.getApplication()).peekNextStartedActivity() != null);
        main = started(MainActivity.class);
        TabLayout tabs = (TabLayout) main.get().findViewById(R.id.tab_layout);
        // Tab 3 is opened first and storage is watched until near events arrive. Only then does
        // the map tab 0 have both events to choose from.
        tabs.getTabAt(3).select();
        waitFor(() -> !StorageHelper.getNearEvents(login).isEmpty());
        tabs.getTabAt(0).select();
        waitFor(() -> true);
        // Before any choice, the map shows only the joined event.
        assertEquals(Collections.singletonList(mine), eventMarkers());

        show(R.id.pref_radio_first);
        // The first radio button is stored as 0 and shows both events. The third shows none, and
        // the second returns to the joined event only.
        assertEquals(0, StorageHelper.getMapDisplayed(login));
        assertEquals(Arrays.asList(near, mine), eventMarkers());
        show(R.id.pref_radio_third);
        assertTrue(eventMarkers().isEmpty());
        show(R.id.pref_radio_second);
        assertEquals(Collections.singletonList(mine), eventMarkers());
    }
}
