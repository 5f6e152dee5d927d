/*
 * Checks how the app handles several push types. A partner's location is stored, and a
 * notification per chat opens the map at that place when tapped. Deleting an accepted request
 * marks its chat deleted. A stored request drops out once another helper accepts it. INFO_MESSAGE
 * texts handed straight to MyGcmListenerService are shown later on the map tab. The dialog shown
 * after login closes once the user's email is confirmed.
 */
package de.tornevan.beto;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import de.tornevan.beto.backend.gcm.MyGcmListenerService;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.gui.application.Beto;

import com.google.firebase.messaging.RemoteMessage;

import static de.tornevan.beto.ChatTest.acceptedRequest;
import static de.tornevan.beto.ChatTest.auth;
import static de.tornevan.beto.ChatTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 24: the pushes CHAT_LOCATION, DELETE_AID_REQUEST, AID_REQUEST_GONE, INFO_MESSAGE, USER_CONFIRMED.
 */
public class OtherPushesTest extends BetoTest {

    /** All texts shown under a view. */
    static String texts(View view) {
        // Depth-first: the view's own text comes first, ending in a newline, then the texts of its
        // children in order. A view that is neither a TextView nor a ViewGroup gives an empty
        // string.
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    @Test
    public void partnerLocationThenChatDeleted() {
        JsonObject refugee = createUser("REFUGEE", appToken(), 52.52, 13.40, "ar", "de");
        JsonObject volunteer = createUser("VOLUNTEER", unique("device"), 52.5, 13.4, "de");
        int id = acceptedRequest(refugee, volunteer);
        MainActivity main = logIn(refugee);
        takePushes(appToken());
        JsonObject location = new JsonObject();
        location.addProperty("latitude", 52.53);
        location.addProperty("longitude", 13.41);
        call("POST", "db/rest/chat/" + id + "/location?" + auth(volunteer), location);
        ((Beto) main.getApplication()).setCurrentActivity(null); // no screen in front
        deliverPushes(appToken());
        assertEquals(52.53, StorageHelper.getPartnerLocation(main, id).getLocation().getLatitude(), 0.0001);
        NotificationManager manager = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.push_chat_location_title), shadowOf(notification).getContentTitle());
        // The notification's PendingIntent keeps the intent it will start; starting MainActivity
        // with it stands for the tap.
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity fromNotification = Robolectric.buildActivity(MainActivity.class, tapped).setup().get();
        // The map tab shows the location with five decimals, so 52.53 becomes "52.53000".
        waitFor(() -> texts(fromNotification.getMainPagerAdapter().getMapFragment().getView()).startsWith("52.53000, 13.41000"));
        // A second chat with the same partner gets its own location push. The check below shows
        // the notifications of both chats carry their chat ids, neither replacing the other.
        int other = acceptedRequest(refugee, volunteer);
        call("POST", "db/rest/chat/" + other + "/location?" + auth(volunteer), location);
        deliverPushes(appToken());
        Set<Integer> located = new HashSet<>();
        for (Notification shown : shadowOf(manager).getAllNotifications()) {
            Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
            if (tap.hasExtra(MainActivity.EXTRA_CHAT_LOCATION)) {
                located.add(tap.getIntExtra(MainActivity.EXTRA_CHAT_LOCATION, 0));
            }
        }
        assertEquals(Set.of(id, other), located);

        // The volunteer deletes the accepted request. After the push, the refugee's local chat is
        // still found but marked deleted.
        call("DELETE", "db/rest/aid/" + id + "?" + auth(volunteer), "true");
        deliverPushes(appToken());
        assertTrue(StorageHelper.getSpecificChat(main, id, false).isDeleted());
    }

    @Test
    public void requestGoneWhenAnotherHelperAccepts() {
        JsonObject volunteer = createUser("VOLUNTEER", appToken(), 52.52, 13.40, "de");
        // Offering subcategory 5 makes this volunteer a receiver of the refugee's request below.
        call("POST", "db/rest/user/" + volunteer.get("id").getAsString() + "/category?key="
                + volunteer.get("authKey").getAsString(), "5");
        MainActivity main = logIn(volunteer);
        takePushes(appToken());
        JsonObject refugee = createUser("REFUGEE", unique("device"), 52.5, 13.4, "ar");
        JsonObject other = createUser("VOLUNTEER", unique("device"), 52.5, 13.4, "de");
        int id = request(refugee);
        deliverPushes(appToken());
        assertEquals(id, StorageHelper.getAidRequestInfos(main).get(0).getRequestId());
        // Another volunteer accepts the request, and the resulting push removes it from this
        // helper's stored requests.
        call("PUT", "db/rest/aid/" + id + "?" + auth(other), "\"ACCEPTED\"");
        deliverPushes(appToken());
        assertTrue(StorageHelper.getAidRequestInfos(main).isEmpty());
    }

    @Test
    public void infoMessageAndConfirmation() {
        JsonObject newUser = new JsonObject();
        newUser.addProperty("userName", unique("volunteer"));
        newUser.addProperty("regId", appToken());
        newUser.addProperty("userType", "VOLUNTEER");
        newUser.addProperty("email", unique("new") + "@example.org");
        newUser.addProperty("password", "secret1");
        // The user is created directly with an email and password and confirmed later through the
        // confirm call. The dialog checked after login stays open until then.
        JsonObject user = GSON.fromJson(call("POST", "db/rest/user", newUser), JsonObject.class);
        // The creation answer is completed with the email and password that were sent.
        user.add("email", newUser.get("email"));
        user.add("password", newUser.get("password"));
        MainActivity main = logIn(user);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        Map<String, String> info = new HashMap<>();
        info.put("messageType", "INFO_MESSAGE");
        info.put("receiverId", user.get("id").getAsString());
        // dataJson holds a JSON string, hence the quotes inside; two messages are delivered one
        // after the other.
        info.put("dataJson", "\"Wartung am Montag\"");
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived(new RemoteMessage(info));
        info.put("dataJson", "\"Neue Kategorien\"");
        Robolectric.setupService(MyGcmListenerService.class).onMessageReceived(new RemoteMessage(info));
        // Confirming the email leads to a push to this device; after delivery the dialog is no
        // longer showing.
        call("GET", "standin/confirm?email=" + newUser.get("email").getAsString(), null);
        deliverPushes(appToken());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(main.getMainPagerAdapter());
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new main screen shows both info messages on its map tab, in the order they were
        // received.
        assertTrue(texts(later.getMainPagerAdapter().getMapFragment().getView()).contains("Wartung am Montag\n\n\nNeue Kategorien"));
    }
}
