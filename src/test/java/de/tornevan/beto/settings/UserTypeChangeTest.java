/*
 * Drives the settings screen's user-type list for different kinds of users and checks the result
 * in three places: the list summary, the locally stored type and the type the server holds.
 * choose() closes any settings activity still open before it logs in the next user, so one test
 * method can switch between several users. Each refused case first sets up the state it needs,
 * such as an open aid request, an organisation's event or an event participation.
 */
package de.tornevan.beto.settings;

import android.content.DialogInterface;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.SettingsActivity;
import de.tornevan.beto.model.user.UserType;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: changing the user type in the settings, and the cases where it is refused.
 */
public class UserTypeChangeTest extends SettingsJobTest {

    /**
     * Preference key of the type list, used both to tap it and to read its summary.
     */
    private static final String TYPE = "list_user_type";

    /**
     * The settings activity opened last; choose() takes it through pause, stop and destroy before
     * opening another one.
     */
    private ActivityController<SettingsActivity> settings;

    /** Leaves the settings open before, opens them for this user and picks the type at this place of the list. */
    private void choose(JsonObject user, int type) {
        if (settings != null) {
            settings.get().onBackPressed();
            settings.pause().stop().destroy();
        }
        settings = openSettings(logIn(user));
        tap(settings, TYPE, null);
        // The index picks the item in the list dialog; the tests below use 0 for Refugee and 2 for
        // Organisation.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(type);
        waitFor(() -> true);
    }

    private static String serverType(JsonObject user) {
        // Reads userType from the user record the server returns, so this is the backend's value
        // and not the app's.
        return server(user).getAsJsonObject("user").get("userType").getAsString();
    }

    @Test
    public void allowedChangeAsksSendsAndShowsTheNewScreens() {
        JsonObject user = createUser("VOLUNTEER", appToken(), 52.52, 13.40, "de");
        choose(user, 0);
        answer("Do you really want to change your user type?", DialogInterface.BUTTON_POSITIVE);
        // Waits until the server reports the new type before checking local storage and the
        // screen.
        waitFor(() -> serverType(user).equals("REFUGEE"));
        assertEquals(UserType.REFUGEE, StorageHelper.getUserType(settings.get()));
        assertEquals("Refugee", summary(settings.get(), TYPE));
        // After the change this summary has the refugee wording, which shows the screen was
        // rebuilt for the new type.
        assertEquals("Use my location for Beto", summary(settings.get(), SettingsActivity.PREF_KEY_ACTIVE));
    }

    @Test
    public void refusedOrCancelledChangesKeepTheType() {
        JsonObject refugee = createUser("REFUGEE", appToken(), 52.52, 13.40, "ar");
        choose(refugee, 1);
        answer("Do you really want to change your user type?", DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Refugee", summary(settings.get(), TYPE));

        // Posts an open aid request with the refugee's key, so the next change attempt is refused
        // with a notice instead of a confirmation.
        call("POST", "db/rest/aid?key=" + refugee.get("authKey").getAsString(), Map.of("subcategoryId", 11, "latitude", 52.52, "longitude", 13.4));
        choose(refugee, 1);
        answer("You cannot change your user type right now.", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Refugee", summary(settings.get(), TYPE));

        // An organisation that owns an event; this case checks only the notice.
        JsonObject organisation = createUser("ORGANISATION", "org-device", 52.52, 13.40, "de");
        event(organisation, unique("Cafe"), 52.52, 13.40);
        choose(organisation, 1);
        answer("An organisation cannot change its user type.", DialogInterface.BUTTON_POSITIVE);

        JsonObject volunteer = createUser("VOLUNTEER", appToken(), 52.52, 13.40, "de");
        // Makes the volunteer take part in an event before trying to become an organisation.
        call("POST", "db/rest/event/" + event(organisation, unique("Run"), 52.52, 13.40) + "/participation", volunteer);
        choose(volunteer, 2);
        answer("A user cannot become an organisation. Please create a new account.", DialogInterface.BUTTON_POSITIVE);
        assertEquals("Volunteer", summary(settings.get(), TYPE));
        // The refusal must also leave the server's type unchanged.
        assertEquals("VOLUNTEER", serverType(volunteer));
    }
}
