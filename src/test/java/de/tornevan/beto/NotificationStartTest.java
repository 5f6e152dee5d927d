/*
 * Starts MainActivity as a notification tap would, with a push's data as string extras, and checks
 * where it leads. An AID_REQUEST_INFO or CHAT_MESSAGE push for the logged-in refugee opens the
 * ChatActivity of that chat and stores the chat's data. Recreating the screen does not open the
 * chat again. A push addressed to the partner's device opens nothing and stores nothing. With no
 * user stored, the push leads to LogoActivity.
 */
package de.tornevan.beto;

import android.content.Intent;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.ChatActivity;
import de.tornevan.beto.gui.activities.LogoActivity;
import de.tornevan.beto.gui.activities.MainActivity;

import static de.tornevan.beto.ChatTest.acceptedRequest;
import static de.tornevan.beto.ChatTest.pushOf;
import static de.tornevan.beto.ChatTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 25: the main screen started from a push's notification (its data as extras).
 */
public class NotificationStartTest extends BetoTest {

    private static ActivityController<MainActivity> start(Map<String, String> push) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        for (Map.Entry<String, String> data : push.entrySet()) {
            intent.putExtra(data.getKey(), data.getValue());
        }
        // setup() runs the full create, start and resume sequence, so any activity the main screen
        // starts from its extras is already queued when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void pushesOpenTheirChat() {
        JsonObject refugee = createUser("REFUGEE", appToken(), 52.52, 13.40, "ar", "de");
        String partnerDevice = unique("device");
        // The volunteer gets its own device token, so its pushes stay apart from this device's
        // appToken and can be built separately with pushOf.
        JsonObject volunteer = createUser("VOLUNTEER", partnerDevice, 52.5, 13.4, "de");
        MainActivity main = logIn(refugee);
        takePushes(appToken());
        int id = acceptedRequest(refugee, volunteer);
        ActivityController<MainActivity> fromNotification = start(pushOf(appToken(), "AID_REQUEST_INFO"));
        ChatActivity chat = next(ChatActivity.class);
        assertEquals(id, chat.getChatId());
        // Recreation keeps the same intent and extras; the null check below shows the chat is not
        // opened a second time from them.
        fromNotification.recreate();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(volunteer.get("userName").getAsString(),
                StorageHelper.getSpecificChat(main, id, false).getChatHistory().getContactName());

        write(volunteer, id, "Hallo");
        start(pushOf(appToken(), "CHAT_MESSAGE"));
        assertEquals(id, next(ChatActivity.class).getChatId());
        assertEquals("Hallo", StorageHelper.getSpecificChat(main, id, false).getChatHistory().getChatMessages().get(0).getContent());

        write(refugee, id, "Danke");
        // This push is built for the partner's device, not this one. The app starts nothing and
        // does not add the refugee's own message, leaving only "Hallo".
        start(pushOf(partnerDevice, "CHAT_MESSAGE"));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(1, StorageHelper.getSpecificChat(main, id, false).getChatHistory().getChatMessages().size());
    }

    @Test
    public void withNoUserStoredThePushOpensTheLogoScreen() {
        // Minimal push data, with no user logged in or stored before the start.
        start(Map.of("messageType", "CHAT_MESSAGE", "receiverId", "1", "dataJson", "{}"));
        assertEquals(LogoActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
