package de.tornevan.beto;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import de.tornevan.beto.backend.gcm.MyGcmListenerService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: runs under Robolectric with the backend stand-in (started by the test run),
 * reached as the app reaches it, through backend.example. Gives the user's part (following started
 * screens, waiting for answers) and the push and mail hosts' part (handing queued pushes to
 * MyGcmListenerService, reading mailed codes), and raw calls for a second user on another device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BetoTest {

    public static final String BACKEND = "http://backend.example:8080/";
    private static final AtomicInteger COUNTER = new AtomicInteger();
    private static final OkHttpClient HTTP = new OkHttpClient();
    protected static final Gson GSON = new Gson();

    /** A name no other test uses, for emails and user names. */
    protected static String unique(String prefix) {
        return prefix + System.nanoTime() % 100000 + COUNTER.incrementAndGet();
    }

    /** Idles the main looper until the condition holds (answers arrive on other threads). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the app started last, created and resumed as the system would. */
    protected static <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("no screen was started", intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until the app starts a screen, then shows it (see next). */
    protected static <T extends Activity> T waitForNext(Class<T> type) {
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return next(type);
    }

    /** A call of the backend stand-in as another device makes it; the body of a 2xx answer, else null. */
    protected static String call(String method, String path, Object body) {
        RequestBody requestBody = body == null ? null
                : RequestBody.create(MediaType.parse("application/json"), body instanceof String ? (String) body : GSON.toJson(body));
        Request request = new Request.Builder().url(BACKEND + path).method(method, requestBody).build();
        try {
            Response response = HTTP.newCall(request).execute();
            String answer = response.body().string();
            return response.isSuccessful() ? answer : null;
        } catch (IOException e) {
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
        List<Map<String, String>> pushes = takePushes(token);
        for (Map<String, String> push : pushes) {
            Robolectric.setupService(MyGcmListenerService.class).onMessageReceived(new RemoteMessage(push));
        }
        shadowOf(Looper.getMainLooper()).idle();
        return pushes;
    }

    /** A user created directly on the backend, as on another device: its answer (id, authKey, ...). */
    protected static JsonObject createOtherUser(String type, String regId) {
        JsonObject newUser = new JsonObject();
        newUser.addProperty("userName", unique("other"));
        newUser.addProperty("regId", regId);
        newUser.addProperty("userType", type);
        newUser.addProperty("email", unique("other") + "@example.org");
        newUser.addProperty("password", "secret1");
        return GSON.fromJson(call("POST", "db/rest/user", newUser), JsonElement.class).getAsJsonObject();
    }
}
