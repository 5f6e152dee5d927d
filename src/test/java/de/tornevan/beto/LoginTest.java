package de.tornevan.beto;

import com.google.gson.JsonObject;

import org.junit.Test;

import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 5: log in with email.
 */
public class LoginTest extends BetoTest {

    @Test
    public void loginStoresWhatTheServerHolds() {
        JsonObject user = createUser("VOLUNTEER", appToken(), 52.5, 13.4, "de", "en");
        MainActivity main = logIn(user);
        assertEquals(user.get("id").getAsInt(), StorageHelper.getUser(main).getId());
        assertEquals(2, StorageHelper.getLanguages(main).size());
        assertEquals(52.5, StorageHelper.getLocation(main).getLatitude(), 0.001);
        assertTrue(StorageHelper.getFlag(main, "storeEmailConfirmedFlag"));
    }
}
