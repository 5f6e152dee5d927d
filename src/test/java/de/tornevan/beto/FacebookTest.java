/*
 * Tests sign-up and login through Facebook. Instead of the SDK's login flow, each test sets
 * AccessToken's current token, and the @After method clears it. One test signs up on the register
 * page and then logs in from the choice screen after the stored preferences are wiped. The other
 * shows that the choice screen does nothing without a token and shows a message for an unknown
 * account. It then signs that account up, and finally has the register page refuse an account that
 * already exists. Message dialogs are read only once a new one that is not a ProgressDialog
 * appears.
 */
package de.tornevan.beto;

import android.app.ProgressDialog;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.EditText;

import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.gui.activities.LogoActivity;
import de.tornevan.beto.gui.activities.MainActivity;
import de.tornevan.beto.gui.activities.StartActivity;
import de.tornevan.beto.gui.start.StartPagerAdapter;
import de.tornevan.beto.model.user.User;
import de.tornevan.beto.model.user.UserType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 6: Facebook sign-up and login, on the choice screen and on the register page.
 */
public class FacebookTest extends BetoTest {

    /**
     * Passed as the first argument of each token built here; the second is unique per test, so
     * each test gets a new account on the server.
     */
    private static final String APP_ID = "beto";

    @After
    public void signOut() {
        // The current token is static and outlives the test, and the choice-screen test needs to
        // start with no token, so it is reset after every test.
        AccessToken.setCurrentAccessToken(null);
    }

    @Test
    public void signUpOnTheRegisterPageThenLogInOnTheChoiceScreen() {
        AccessToken.setCurrentAccessToken(new AccessToken(APP_ID, unique("fb")));
        String name = unique("Fb");
        StartActivity start = registerPage(name);
        start.findViewById(R.id.start_login_facebook).performClick();
        // Runs the callbacks posted to the main looper so the success toast and the page change
        // have happened before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(start.getString(R.string.start_login_facebook_success), ShadowToast.getTextOfLatestToast());
        // After Facebook succeeds, the pager moves on to the user type page.
        assertEquals(StartPagerAdapter.POS_TYPE_FRAGMENT, ((ViewPager) start.findViewById(R.id.start_pager)).getCurrentItem());
        start.findViewById(R.id.start_radio_volunteer).performClick();
        // Picking the volunteer type finishes sign-up and starts MainActivity, whose stored user
        // must carry the name passed to the register page.
        User created = StorageHelper.getUser(waitForNext(MainActivity.class));
        assertEquals(name, created.getUserName());
        assertEquals(UserType.VOLUNTEER, created.getUserType());

        // the same account on a fresh install
        PreferenceManager.getDefaultSharedPreferences(start).edit().clear().commit();
        // The token is still set but no user is stored, so the Facebook button must log in to the
        // account created above, with the same id.
        choiceScreen().findViewById(R.id.logo_button_facebook).performClick();
        assertEquals(created.getId(), StorageHelper.getUser(waitForNext(MainActivity.class)).getId());
    }

    @Test
    public void choiceScreenCancelsUnknownGetsMessageThenSignsUpAndAnExistingAccountIsRefused() {
        LogoActivity logo = choiceScreen();
        logo.findViewById(R.id.logo_button_facebook).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no token, the button shows no dialog and starts no activity.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(logo).getNextStartedActivity());

        AccessToken.setCurrentAccessToken(new AccessToken(APP_ID, unique("fb")));
        logo.findViewById(R.id.logo_button_facebook).performClick();
        // A token the server has no account for gets the no-user message and no new activity.
        assertEquals(logo.getString(R.string.logo_dialog_facebook_no_user), waitForMessage());
        assertNull(shadowOf(logo).getNextStartedActivity());

        ((EditText) logo.findViewById(R.id.logo_user_name)).setText("Amal");
        logo.findViewById(R.id.logo_button_create).performClick();
        // Creating an account from the choice screen while a token is set opens the register page
        // already on the type page.
        StartActivity start = next(StartActivity.class);
        assertEquals(StartPagerAdapter.POS_TYPE_FRAGMENT, ((ViewPager) start.findViewById(R.id.start_pager)).getCurrentItem());
        start.findViewById(R.id.start_radio_refugee).performClick();
        assertEquals(UserType.REFUGEE, StorageHelper.getUser(waitForNext(MainActivity.class)).getUserType());

        StartActivity again = registerPage("Amal");
        again.findViewById(R.id.start_login_facebook).performClick();
        again.findViewById(R.id.start_radio_refugee).performClick();
        // This token's account already exists, so choosing a type there shows the existing-account
        // message and nothing starts.
        assertEquals(again.getString(R.string.start_dialog_facebook_existing), waitForMessage());
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    private static LogoActivity choiceScreen() {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        // The choice screen appears only after the logo delay, so the looper's clock is moved
        // forward by DELAY_MILLIS.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(LogoActivity.DELAY_MILLIS));
        return logo;
    }

    private static StartActivity registerPage(String name) {
        // Opens the register page with the user name already set, as the choice screen passes it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StartActivity.class)
                .putExtra(StartActivity.EXTRA_USER_NAME, name);
        return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
    }

    /** Waits for a new message dialog and returns its text. */
    private static String waitForMessage() {
        // The dialog shown before the click is remembered so that it cannot satisfy the wait.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
