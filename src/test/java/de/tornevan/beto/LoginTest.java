/*
 * Tests email login against the backend. Users, requests, chats and events are first created over
 * REST with each user's authKey, and then logIn runs the app's login. The tests check what
 * StorageHelper holds afterwards, including chat contact names and message direction seen from
 * each partner. The last test checks that a malformed email and a wrong password both show the
 * wrong-data message, start no activity and store no user.
 */
package de.tornevan.beto;

import android.app.ProgressDialog;
import android.app.AlertDialog;
import android.widget.EditText;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.EmailLoginActivity;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.model.chat.Chat;
import de.tornevan.beto.model.chat.Chats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 5: log in with email.
 */
public class LoginTest extends BetoTest {

    @Test
    public void loginStoresWhatTheServerHolds() {
        // Two language codes are given, so two stored languages are expected.
        JsonObject user = createUser("VOLUNTEER", appToken(), 52.5, 13.4, "de", "en");
        MainActivity main = logIn(user);
        assertEquals(user.get("id").getAsInt(), StorageHelper.getUser(main).getId());
        assertEquals(2, StorageHelper.getLanguages(main).size());
        assertEquals(52.5, StorageHelper.getLocation(main).getLatitude(), 0.001);
        assertTrue(StorageHelper.getFlag(main, "storeEmailConfirmedFlag"));
    }

    @Test
    public void loginStoresRequestsChatsEventsAndCategoriesNamedAfterThePartner() {
        JsonObject refugee = createUser("REFUGEE", unique("r"), 52.5, 13.4, "de");
        JsonObject volunteer = createUser("VOLUNTEER", unique("v"), 52.5, 13.4, "de");
        JsonObject organisation = createUser("ORGANISATION", unique("o"), 52.5, 13.4, "de");
        // The volunteer selects subcategory 6, which the refugee's aid request below also uses.
        call("POST", "db/rest/user/" + volunteer.get("id") + "/category" + key(volunteer), 6);
        JsonObject place = new JsonObject();
        place.addProperty("latitude", 52.5);
        place.addProperty("longitude", 13.4);
        // Copied so that adding subcategoryId to the aid request does not add it to place, which
        // is reused as the event location.
        JsonObject aid = place.deepCopy();
        aid.addProperty("subcategoryId", 6);
        int aidId = GSON.fromJson(call("POST", "db/rest/aid" + key(refugee), aid), JsonObject.class).get("requestId").getAsInt();
        // The new status is sent as a JSON string, with its quotes.
        call("PUT", "db/rest/aid/" + aidId + key(volunteer) + "&userId=" + volunteer.get("id"), "\"ACCEPTED\"");
        JsonObject message = new JsonObject();
        message.addProperty("chatId", aidId);
        message.addProperty("content", "Hallo");
        // The volunteer writes in the chat whose id is the aid request's id.
        call("POST", "db/rest/chat" + key(volunteer) + "&userId=" + volunteer.get("id"), message);
        JsonObject event = new JsonObject();
        event.addProperty("name", "Fest");
        // A fixed date far ahead, so the event is still upcoming at login.
        event.addProperty("date", "2030-01-01T10:00:00.000+0000");
        event.addProperty("durationInMinutes", 60);
        event.addProperty("maxParticipants", 10);
        event.add("location", place);
        int eventId = GSON.fromJson(call("POST", "db/rest/event" + key(organisation), event), JsonObject.class).get("id").getAsInt();
        call("POST", "db/rest/event/" + eventId + "/participation", refugee);

        MainActivity main = logIn(refugee);
        assertEquals(aidId, StorageHelper.getAidRequestInfos(main).get(0).getRequestId());
        assertEquals(eventId, StorageHelper.getOwnEvents(main).get(0).getEvent().getId());
        List<Chat> chats = StorageHelper.getCurrentChats(main);
        // Two chats are expected: the accepted aid request's and the event's.
        assertEquals(2, chats.size());
        Chat aidChat = Chats.getChatById(chats, aidId, false);
        assertEquals(volunteer.get("userName").getAsString(), aidChat.getChatHistory().getContactName());
        assertEquals("Hallo", aidChat.getChatHistory().getChatMessages().get(0).getContent());
        // Seen from the refugee, the volunteer's message is not from the user.
        assertFalse(aidChat.getChatHistory().getChatMessages().get(0).isFromMe());
        // The second chat is the event chat, named after the organisation.
        assertEquals(organisation.get("userName").getAsString(), chats.get(1).getChatHistory().getContactName());

        // Logging in as the volunteer replaces the stored data, so the same chat is now named
        // after the refugee and the message counts as the user's own.
        main = logIn(volunteer);
        assertEquals(6, StorageHelper.getSelectedSubCategories(main).get(0).getId());
        assertEquals(refugee.get("userName").getAsString(),
                StorageHelper.getSpecificChat(main, aidId, false).getChatHistory().getContactName());
        assertTrue(StorageHelper.getSpecificChat(main, aidId, false).getChatHistory().getChatMessages().get(0).isFromMe());
    }

    @Test
    public void badEmailAndWrongPasswordGetTheMessageAndStoreNoUser() {
        JsonObject user = createUser("REFUGEE", unique("r"), 52.5, 13.4, "de");
        EmailLoginActivity login = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        String wrongData = login.getString(R.string.start_login_wrong_data);
        EditText email = (EditText) login.findViewById(R.id.email_login_email);
        ((EditText) login.findViewById(R.id.email_login_password)).setText("wrong1");

        // "no-address" is rejected at once, so the dialog is read with no wait.
        email.setText("no-address");
        login.findViewById(R.id.email_login_button_login).performClick();
        assertEquals(wrongData, message(ShadowAlertDialog.getLatestAlertDialog()));
        // Dismissed so that the next check waits for a new dialog.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // A real address with the wrong password has to go to the server, so the test waits for a
        // new dialog that is not a ProgressDialog.
        email.setText(user.get("email").getAsString());
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        login.findViewById(R.id.email_login_button_login).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != first
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals(wrongData, message(ShadowAlertDialog.getLatestAlertDialog()));
        assertNull(shadowOf(login).getNextStartedActivity());
        // The typed email is stored even after the failed login, while no user is stored.
        assertEquals(user.get("email").getAsString(), StorageHelper.getString(login, "storeEmail"));
        assertNull(StorageHelper.getString(login, "storeUser"));
    }

    private static String key(JsonObject user) {
        return "?key=" + user.get("authKey").getAsString();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }
}
