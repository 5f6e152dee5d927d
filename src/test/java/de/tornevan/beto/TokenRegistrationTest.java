/*
 * Covers both paths of the push token registration service. With a logged-in user, the main screen
 * starts the service. Running it stores the token, sets the sent flag, and leads the backend to
 * push this user's messages to this device. With no user, running the service only stores the
 * token and leaves the flag unset.
 */
package de.tornevan.beto;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import de.tornevan.beto.backend.gcm.QuickstartPreferences;
import de.tornevan.beto.backend.gcm.RegistrationIntentService;
import de.tornevan.beto.backend.store.StorageConstants;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 26: the push token is stored and, once a user exists, sent to the backend (PUT regId).
 */
public class TokenRegistrationTest extends BetoTest {

    @Test
    public void mainScreenRegistersTheTokenOfThisDevice() {
        // The user is created under a different device token, so a push that later reaches
        // appToken() can only come from the registration run here.
        JsonObject user = createUser("VOLUNTEER", unique("other-device"), 52.5, 13.4, "de");
        MainActivity main = logIn(user);
        Intent started = shadowOf(main).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();

        assertEquals(appToken(), StorageHelper.getString(main, StorageConstants.REG_ID_TOKEN));
        assertTrue(StorageHelper.getFlag(main, QuickstartPreferences.SENT_TOKEN_TO_SERVER));
        // the backend now pushes this user's messages to this device
        String path = "db/rest/user/" + user.get("id").getAsString();
        // Each poll repeats the resend and confirm calls, then looks through the pushes taken for
        // this device's token for one whose receiverId is this user. The calls are repeated until
        // such a push shows up.
        waitFor(() -> {
            call("GET", path + "/resendEmail?key=" + user.get("authKey").getAsString(), null);
            call("GET", "standin/confirm?email=" + user.get("email").getAsString(), null);
            return takePushes(appToken()).stream().anyMatch(push -> push.get("receiverId").equals(user.get("id").getAsString()));
        });
    }

    @Test
    public void withoutUserTheTokenIsOnlyStored() {
        // Built without an intent while no user is logged in, so there is nobody to send the token
        // for.
        Robolectric.buildIntentService(RegistrationIntentService.class).create().handleIntent();
        assertEquals(appToken(), StorageHelper.getString(RuntimeEnvironment.getApplication(), StorageConstants.REG_ID_TOKEN));
        assertFalse(StorageHelper.getFlag(RuntimeEnvironment.getApplication(), QuickstartPreferences.SENT_TOKEN_TO_SERVER));
    }
}
