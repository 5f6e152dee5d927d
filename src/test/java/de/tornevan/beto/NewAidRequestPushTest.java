/*
 * Checks that a volunteer offering subcategory 9 is sent a nearby refugee's new request as a push,
 * keeps it as stored request info, and answers it in a dialog found by its exact text. helper sets
 * up the volunteer on this device and clears the pushes it got before any request is made.
 * Accepting opens the chat whose id is the request id. Declining removes the stored info and hides
 * the request from the backend search. An inactive helper is then shown to receive a push but
 * store nothing.
 */
package de.tornevan.beto;

import android.content.DialogInterface;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Test;

import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.ChatActivity;
import de.tornevan.beto.gui.activities.MainActivity;

import static de.tornevan.beto.AidRequestTest.other;
import static de.tornevan.beto.AidRequestTest.push;
import static de.tornevan.beto.AidRequestTest.request;
import static de.tornevan.beto.AidRequestTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 16: an active helper is told about a new request in a subcategory it offers and accepts or declines it.
 */
public class NewAidRequestPushTest extends BetoTest {

    @Test
    public void helperAcceptsTheRequestFromTheDialog() {
        JsonObject refugee = other("REFUGEE", 51.34, 12.37);
        MainActivity main = helper(51.34, 12.37);
        // The request uses the helper's place and subcategory 9, so this helper qualifies for it.
        int id = request(refugee, 9, 51.34, 12.37, "");
        deliverPushes(appToken());
        assertEquals(id, StorageHelper.getAidRequestInfos(main).get(0).getRequestId());
        // tap finds the dialog by the exact message that dialogMessage rebuilds, so changing that
        // string resource or its arguments breaks the match.
        tap(dialogMessage(main, refugee), DialogInterface.BUTTON_POSITIVE);
        ChatActivity chat = waitForNext(ChatActivity.class);
        assertEquals(id, chat.getChatId());
        assertEquals(refugee.get("userName").getAsString(),
                StorageHelper.getSpecificChat(chat, id, false).getChatHistory().getContactName());
        push(refugee, "AID_REQUEST_INFO");
    }

    @Test
    public void declinedRequestIsDroppedAndNoLongerFound() {
        JsonObject refugee = other("REFUGEE", 51.05, 13.74);
        MainActivity main = helper(51.05, 13.74);
        int id = request(refugee, 9, 51.05, 13.74, "");
        deliverPushes(appToken());
        tap(dialogMessage(main, refugee), DialogInterface.BUTTON_NEGATIVE);
        // The stored list is polled until it is empty rather than asserted once right after the
        // tap.
        waitFor(() -> StorageHelper.getAidRequestInfos(main).isEmpty());
        // The stored user is turned back into JSON so that search can read its id and authKey
        // fields.
        JsonObject user = GSON.toJsonTree(StorageHelper.getUser(main)).getAsJsonObject();
        waitFor(() -> search(user).size() == 0);

        // an inactive helper neither keeps nor shows a request
        StorageHelper.saveUserActive(main, false);
        request(refugee, 9, 51.05, 13.74, "");
        // Exactly one push still reaches the device for the second request. With the helper
        // inactive it leaves nothing stored, while the backend search lists that request as open.
        assertEquals(1, deliverPushes(appToken()).size());
        assertTrue(StorageHelper.getAidRequestInfos(main).isEmpty());
        assertEquals(1, search(user).size());
    }

    /** A volunteer offering football (9) at this place, logged in on this device, its pushes so far taken. */
    private static MainActivity helper(double latitude, double longitude) {
        JsonObject volunteer = createUser("VOLUNTEER", appToken(), latitude, longitude, "de");
        // Registers subcategory 9 for the volunteer, authorised by its authKey passed as the key
        // query parameter.
        call("POST", "db/rest/user/" + volunteer.get("id").getAsString() + "/category?key="
                + volunteer.get("authKey").getAsString(), "9");
        MainActivity main = logIn(volunteer);
        takePushes(appToken());
        return main;
    }

    private static String dialogMessage(MainActivity main, JsonObject refugee) {
        // Rebuilds the dialog text from the aid_request_dialog format, using the refugee's user
        // name and the sport and football subcategory strings.
        return main.getString(R.string.aid_request_dialog, refugee.get("userName").getAsString(),
                main.getString(R.string.subcat_lei_sport), main.getString(R.string.subcat_lei_sport_football));
    }

    /** The open requests the backend finds for the user at its place. */
    private static JsonArray search(JsonObject user) {
        // The coordinates and distance 10 are fixed to the second test's place (51.05, 13.74), so
        // only requests made there are counted.
        return GSON.fromJson(call("GET", "db/rest/aid?latitude=51.05&longitude=13.74&distance=10&userId="
                + user.get("id").getAsString() + "&key=" + user.get("authKey").getAsString(), null), JsonArray.class);
    }
}
