/*
 * Checks the settings active toggle against the backend, which server() reads back through a fresh
 * login. For a user with a location, the toggle starts on, and each click flips the flag on the
 * server and in local storage. For a user made without a location, it starts off, and turning it
 * on first asks for a location. Declining keeps it off. Accepting leads to the location screen,
 * and after a device fix and return the user is active on both sides.
 */
package de.tornevan.beto.settings;

import android.content.DialogInterface;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.LocationSettingsActivity;
import de.tornevan.beto.gui.activities.SettingsActivity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 9: the active switch in the settings.
 */
public class ActiveSwitchTest extends SettingsJobTest {

    /**
     * answer() compares this text exactly with the alert message, so it must match the app's
     * wording word for word.
     */
    private static final String MISSING = "To be active you need a location. Set your location now?";

    private static ToggleButton toggle(ActivityController<SettingsActivity> settings) {
        return (ToggleButton) row(settings.get(), SettingsActivity.PREF_KEY_ACTIVE).findViewById(R.id.switch_preference_toggle);
    }

    private static boolean activeOnServer(JsonObject user) {
        // Fails if the backend user has no location object, so it is only meaningful once a
        // location exists.
        return server(user).getAsJsonObject("location").get("active").getAsBoolean();
    }

    @Test
    public void switchSendsActive() {
        JsonObject user = createUser("VOLUNTEER", appToken(), 52.52, 13.40, "de");
        ActivityController<SettingsActivity> settings = openSettings(logIn(user));
        assertTrue(toggle(settings).isChecked());
        toggle(settings).performClick();
        waitFor(() -> !activeOnServer(user));
        assertFalse(StorageHelper.isUserActive(settings.get()));
        toggle(settings).performClick();
        waitFor(() -> activeOnServer(user));
    }

    @Test
    public void withoutLocationTheDialogLeadsToTheLocationScreen() {
        String email = unique("user") + "@example.org";
        // Made through the plain REST call with no coordinates, unlike createUser, so the user has
        // no location and the toggle starts off. The email is then confirmed with the mailed code.
        // Email and password are added so that logIn and server can log in with them.
        JsonObject user = GSON.fromJson(call("POST", "db/rest/user", Map.of("userName", unique("volunteer"), "regId", appToken(),
                "userType", "VOLUNTEER", "email", email, "password", "secret1")), JsonObject.class);
        call("PUT", "db/rest/user/" + user.get("id") + "/confirmEmail", Map.of("code", mailedCode(email)));
        user.addProperty("email", email);
        user.addProperty("password", "secret1");
        ActivityController<SettingsActivity> settings = openSettings(logIn(user));

        assertFalse(toggle(settings).isChecked());
        toggle(settings).performClick();
        // Declining the dialog must leave both the toggle and the stored active flag off.
        answer(MISSING, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(toggle(settings).isChecked());
        assertFalse(StorageHelper.isUserActive(settings.get()));

        toggle(settings).performClick();
        answer(MISSING, DialogInterface.BUTTON_POSITIVE);
        ActivityController<LocationSettingsActivity> screen = forward(settings, LocationSettingsActivity.class);
        useDevice(screen, 48.137, 11.575);
        back(screen, settings);
        // has("location") is checked first because activeOnServer cannot read a missing location
        // object.
        waitFor(() -> server(user).has("location") && activeOnServer(user));
        assertTrue(toggle(settings).isChecked());
        assertTrue(StorageHelper.isUserActive(settings.get()));
    }
}
