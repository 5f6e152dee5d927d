/*
 * Sends a location update through UserServiceImpl with a ConnectivityRetryManager while the
 * backend is stopped, then advances the main looper's clock to see when the retry runs. A
 * scheduled retry shows up as a receiver registered for CONNECTIVITY_ACTION. waitForRetry expects
 * exactly one such receiver, and after a successful retry none remains. Success is read back
 * through the location in a login answer.
 */
package de.tornevan.beto;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;

import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.user.UserServiceImpl;
import de.tornevan.beto.model.B2GLocation;
import de.tornevan.beto.model.user.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 27: a fire-and-forget request (PUT location) sent while the backend is down is sent again
 * later by ConnectivityRetryManager: after 10 s, each further failure doubling the wait; offline,
 * when the connectivity broadcast tells the network is back.
 */
public class RetryTest extends BetoTest {

    /**
     * JUnit makes a new instance for each test, so each test has a fresh user with its own device
     * token.
     */
    private final JsonObject user = createUser("VOLUNTEER", unique("t"), 52.5, 13.4, "de");

    /**
     * Restarts the backend after each test, so a test that fails while it is stopped still leaves
     * it running for the next.
     */
    @After
    public void startBackend() {
        backend("start");
    }

    @Test
    public void locationSentWhileTheBackendIsDownReachesItAfterTenSeconds() {
        backend("stop");
        sendLocation();
        BroadcastReceiver retry = waitForRetry();
        backend("start");
        // 9999 ms after scheduling, the retry is still waiting; one more millisecond reaches 10 s
        // and the location arrives.
        idleFor(9999);
        assertEquals(List.of(retry), waitingRetries());
        idleFor(1);
        waitFor(() -> serverLatitude() == 48.1);
        assertEquals(List.of(), waitingRetries());
    }

    @Test
    public void aFailedRetryDoublesTheWait() {
        backend("stop");
        sendLocation();
        BroadcastReceiver first = waitForRetry();
        // The first retry runs at 10 s while the backend is still down. It fails and schedules a
        // new retry with its own receiver.
        idleFor(10000);
        BroadcastReceiver second = waitForRetry();
        assertNotSame(first, second);
        backend("start");
        // The second wait is twice the first, 2 × 10000 = 20000 ms, so at 19999 ms the retry still
        // waits.
        idleFor(19999);
        assertEquals(List.of(second), waitingRetries());
        idleFor(1);
        waitFor(() -> serverLatitude() == 48.1);
    }

    @Test
    public void aRetryWhoseReceiverTheAppUnregisteredStillRunsOnce() {
        backend("stop");
        sendLocation();
        waitForRetry();
        // onTerminate unregisters the app's receivers; the timed retry still sends the location
        // once its 10 s have passed.
        RuntimeEnvironment.getApplication().onTerminate();
        backend("start");
        idleFor(10000);
        waitFor(() -> serverLatitude() == 48.1);
    }

    @Test
    public void offlineTheRetryWaitsForTheNetwork() {
        Application app = RuntimeEnvironment.getApplication();
        NetworkInfo network = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // The active network is marked disconnected before the send, so the retry waits for
        // connectivity rather than for its timer.
        shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        backend("stop");
        sendLocation();
        BroadcastReceiver retry = waitForRetry();
        backend("start");
        // Four minutes of looper time pass without the retry running; only the connectivity
        // broadcast below sets it off.
        idleFor(4 * 60 * 1000);
        assertEquals(List.of(retry), waitingRetries());

        shadowOf(network).setConnectionStatus(NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> serverLatitude() == 48.1);
    }

    private void sendLocation() {
        // A new service and retry manager are made for each call. 48.1 is the latitude that
        // serverLatitude later looks for.
        new UserServiceImpl(new ConnectivityRetryManager(RuntimeEnvironment.getApplication()))
                .updateLocation(new B2GLocation(48.1, 11.6), GSON.fromJson(user, User.class));
    }

    private double serverLatitude() {
        JsonObject login = new JsonObject();
        login.add("email", user.get("email"));
        login.add("password", user.get("password"));
        // The login answer carries the user's stored location, which shows whether the retried
        // update arrived.
        JsonObject data = GSON.fromJson(call("PUT", "db/rest/user/login", login), JsonObject.class);
        return data.getAsJsonObject("location").get("latitude").getAsDouble();
    }

    /** The retry receivers waiting for connectivity (one per retry scheduled and not yet run). */
    private static List<BroadcastReceiver> waitingRetries() {
        // Each retry that is scheduled and not yet run registers one receiver for
        // CONNECTIVITY_ACTION, so this list counts them.
        return shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Waits until the request failed and a retry is scheduled; returns its receiver. */
    private static BroadcastReceiver waitForRetry() {
        waitFor(() -> waitingRetries().size() == 1);
        return waitingRetries().get(0);
    }

    private static void idleFor(long millis) {
        // Advances the main looper's clock, running the tasks that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Stops or starts the backend stand-in of this test run. It lives outside the Robolectric
     * sandbox, so it is reached through the system class loader.
     */
    static void backend(String method) {
        try {
            // The static start or stop method is called with no arguments. A missing class or
            // method fails the test as an AssertionError.
            ClassLoader.getSystemClassLoader().loadClass("standin.BackendServer").getMethod(method).invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
