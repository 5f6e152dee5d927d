package de.tornevan.beto;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import de.tornevan.beto.backend.gcm.MyGcmListenerService;
import de.tornevan.beto.backend.rest.RestRequestTask;
import de.tornevan.beto.gui.activities.EmailLoginActivity;
import de.tornevan.beto.gui.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: runs under Robolectric with the backend stand-in (started by the test run),
 * reached as the app reaches it, through api-balancer.example. Gives the user's part (following started
 * screens, waiting for answers) and the push and mail hosts' part (handing queued pushes to
 * MyGcmListenerService, reading mailed codes), and raw calls for a second user on another device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BetoTest {

    public static final String BACKEND = "https://api-balancer.example:8080/";
    private static final AtomicInteger COUNTER = new AtomicInteger();
    protected static final Gson GSON = new Gson();

    /** A name no other test uses, for emails and user names. */
    protected static String unique(String prefix) {
        // Concatenates as text, not a sum: prefix "conf", nanoTime % 100000 = 4321 and counter 7
        // give "conf43217". The counter keeps names apart within one run, and the time part keeps
        // them apart across runs against the same backend.
        return prefix + System.nanoTime() % 100000 + COUNTER.incrementAndGet();
    }

    /** Idles the main looper until the condition holds (answers arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        // Gives up after 10 seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Checked only while the condition is false, so a condition that already holds never
            // times out.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            // Answers are posted to the main looper, so it must be idled or the condition can
            // never become true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the last answer posted, so assertions after waitFor see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the app started last, created and resumed as the system would. */
    protected static <T extends Activity> T next(Class<T> type) {
        // Takes the intent off the queue, so a second next call expects a further start.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs create, start, resume and visible, as the system would for a started
        // screen.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until the app starts a screen, then shows it (see next). */
    protected static <T extends Activity> T waitForNext(Class<T> type) {
        // Peeks rather than takes, so the intent is still queued for next.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next(type);
    }

    /** A call of the backend stand-in as another device makes it; the body of a 2xx answer, else null. */
    protected static String call(String method, String path, Object body) {
        RequestBody requestBody = body == null ? null
                : RequestBody.create(MediaType.parse("application/json"), body instanceof String ? (String) body : GSON.toJson(body));
        Request request = new Request.Builder().url(BACKEND + path).method(method, requestBody).build();
        try {
            // Uses the app's own client, so the backend is reached over the same connection setup
            // the app uses.
            Response response = RestRequestTask.createOkHttpClient(RuntimeEnvironment.getApplication()).newCall(request).execute();
            // The body is read before the status check. A failed call then yields null, and
            // callers can test for refusal.
            String answer = response.body().string();
            return response.isSuccessful() ? answer : null;
        } catch (IOException | GeneralSecurityException e) {
            // Network and certificate errors fail the test instead of passing as a null answer.
            throw new AssertionError(e);
        }
    }

    /** The confirmation code the stand-in "mailed" to this address. */
    protected static String mailedCode(String email) {
        return call("GET", "standin/mail?email=" + email, null);
    }

    /** Pushes queued for a device token, emptied from the queue. */
    protected static List<Map<String, String>> takePushes(String token) {
        return GSON.fromJson(call("GET", "standin/pushes?token=" + token, null),
                new TypeToken<List<Map<String, String>>>() { }.getType());
    }

    /** Hands every push queued for this device to MyGcmListenerService, as the push host would; returns them. */
    protected static List<Map<String, String>> deliverPushes(String token) {
        // Taking empties the backend queue, so pushes are handed over at most once.
        List<Map<String, String>> pushes = takePushes(token);
        for (Map<String, String> push : pushes) {
            // A fresh service per push, created as the system would, so no state carries from one
            // push to the next.
            Robolectric.setupService(MyGcmListenerService.class).onMessageReceived(new RemoteMessage(push));
        }
        // Runs the main-thread work the service posted, so callers can assert on it right away.
        shadowOf(Looper.getMainLooper()).idle();
        return pushes;
    }

    /** This device's push token, as the app registers it. */
    protected static String appToken() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * A confirmed user made on the backend with a location (active) and languages, as another device
     * would make it: its answer (id, authKey, ...) plus "email" and "password".
     */
    protected static JsonObject createUser(String type, String regId, double latitude, double longitude, String... languages) {
        JsonObject newUser = new JsonObject();
        newUser.addProperty("userName", unique(type.toLowerCase()));
        newUser.addProperty("regId", regId);
        newUser.addProperty("userType", type);
        newUser.addProperty("email", unique("user") + "@example.org");
        newUser.addProperty("password", "secret1");
        JsonObject user = GSON.fromJson(call("POST", "db/rest/user", newUser), JsonObject.class);
        String id = user.get("id").getAsString();
        String key = "?key=" + user.get("authKey").getAsString();
        JsonObject code = new JsonObject();
        // The code is read back from the mail endpoint, so this step must follow the creation
        // call.
        code.addProperty("code", mailedCode(newUser.get("email").getAsString()));
        call("PUT", "db/rest/user/" + id + "/confirmEmail", code);
        JsonObject location = new JsonObject();
        location.addProperty("latitude", latitude);
        location.addProperty("longitude", longitude);
        call("PUT", "db/rest/user/" + id + "/location" + key, location);
        // Raw JSON boolean, sent as text rather than as a Gson-serialized String.
        call("PUT", "db/rest/user/" + id + "/active" + key, "true");
        JsonArray codes = new JsonArray();
        // No languages give an empty array.
        for (String language : languages) {
            JsonObject item = new JsonObject();
            item.addProperty("code", language);
            codes.add(item);
        }
        call("PUT", "db/rest/user/" + id + "/language" + key, codes);
        // Email and password are added so logIn can type them.
        user.add("email", newUser.get("email"));
        user.add("password", newUser.get("password"));
        return user;
    }

    /** Logs in on this device through the email login screen (job 5): the main screen it opens. */
    protected static MainActivity logIn(JsonObject user) {
        EmailLoginActivity login = Robolectric.buildActivity(EmailLoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email_login_email)).setText(user.get("email").getAsString());
        ((EditText) login.findViewById(R.id.email_login_password)).setText(user.get("password").getAsString());
        login.findViewById(R.id.email_login_button_login).performClick();
        return waitForNext(MainActivity.class);
    }

    /** A user of this type near Berlin with German and Arabic, logged in on this device. */
    protected static MainActivity logInNew(String type) {
        // Registered with this device's token, so this user's pushes come here.
        return logIn(createUser(type, appToken(), 52.52, 13.40, "de", "ar"));
    }
}
