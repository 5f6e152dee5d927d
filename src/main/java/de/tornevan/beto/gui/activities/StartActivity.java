/*
 * Drives the first-run sign-up screen. A paged start view collects a user name and either stored
 * email and password or a Facebook login, and a radio-button click picks the user type and starts
 * account creation. setTypeAndCreateUser sets userType, then createUserOnServer checks
 * connectivity and opens the loading dialog, and createUser builds the NewUser and hands it to the
 * user service with this activity as the callback. Both callbacks close that dialog. On success
 * the user and related settings are stored locally and pushed to the server before the main screen
 * replaces this task.
 */
package de.tornevan.beto.gui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.viewpagerindicator.CirclePageIndicator;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.gcm.RegistrationIntentService;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.rest.RestRequestCallback;
import de.tornevan.beto.backend.store.StorageConstants;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.backend.user.UserService;
import de.tornevan.beto.backend.user.UserServiceImpl;
import de.tornevan.beto.exception.RestServiceException;
import de.tornevan.beto.gui.GuiHelper;
import de.tornevan.beto.gui.application.BetoBaseActivityImpl;
import de.tornevan.beto.gui.start.StartPagerAdapter;
import de.tornevan.beto.gui.start.StartViewPager;
import de.tornevan.beto.model.B2GLocation;
import de.tornevan.beto.model.user.FacebookLoginData;
import de.tornevan.beto.model.user.NewUser;
import de.tornevan.beto.model.user.User;
import de.tornevan.beto.model.user.UserType;

import java.io.Serializable;

public class StartActivity extends BetoBaseActivityImpl implements RestRequestCallback<User> {

    public static final int REQUEST_ID_START_SELECT_LOCATION = 2;

    /**
     * Intent extra keys read in onCreate.
     */
    public static final String EXTRA_USER_NAME = "extraUserName";
    public static final String EXTRA_FACEBOOK_LOGIN = "extraFacebookLogin";

    /**
     * Server response code that onRequestFail treats as an already existing Facebook login; any
     * other failure gets the generic creation error.
     */
    private static final int STATUS_LOGIN_EXISTING = 418;

    private StartViewPager viewPager;
    private StartPagerAdapter startPagerAdapter;
    private String userName;
    private UserType userType;

    private UserService userService;
    private RegistrationIntentService regIntService;

    private ImageView betoLogo;

    /**
     * Created in createUserOnServer and dismissed in both request callbacks, so those callbacks
     * rely on that method having run first.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_start);
        userService = new UserServiceImpl(new ConnectivityRetryManager(this));
        regIntService = new RegistrationIntentService();

        viewPager = (StartViewPager) findViewById(R.id.start_pager);

        userName = getIntent().getStringExtra(EXTRA_USER_NAME);
        betoLogo = (ImageView) findViewById(R.id.start_logo);
        startPagerAdapter = new StartPagerAdapter(viewPager, getSupportFragmentManager(), this);
        viewPager.setStartPagerAdapter(startPagerAdapter);

        Serializable extraFacebookLogin = getIntent().getSerializableExtra(EXTRA_FACEBOOK_LOGIN);
        // A Facebook login passed in by the caller is stored in the adapter, where createUser
        // later reads it, and the pager advances one page.
        if (extraFacebookLogin != null) {
            startPagerAdapter.setFacebookLogin((FacebookLoginData) extraFacebookLogin);
            startPagerAdapter.navigateForth();
        }

        CirclePageIndicator indicator = (CirclePageIndicator) findViewById(R.id.start_pager_indicator);
        indicator.setViewPager(viewPager);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards each activity result to the login fragment's callback manager so its login flow
        // can finish; this is skipped while the fragment or its manager does not exist.
        if (startPagerAdapter.getLoginFragment() != null && startPagerAdapter.getLoginFragment().getCallbackManager() != null) {
            startPagerAdapter.getLoginFragment().getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }
    }

    private void createUserOnServer() {
        // Without a connection no dialog is opened and no request is sent; the user only sees a
        // message.
        if (GuiHelper.isInternetAvailable(this)) {
            progressDialog = GuiHelper.showLoadingDialog(this);

            createUser();
        } else {
            GuiHelper.showMessageDialog(this, getString(R.string.dialog_no_internet_connection));
        }
    }

    private void createUser() {
        String regId = getRegId();

        String emailAddress = StorageHelper.getString(this, StorageConstants.EMAIL);
        String password = StorageHelper.getString(this, StorageConstants.PASSWORD);

        FacebookLoginData facebookLogin = startPagerAdapter.getFacebookLogin();

        NewUser newUser;

        // Stored email and password take precedence, and the Facebook login is used only when
        // either credential is missing. With neither, the method throws instead of sending a
        // request.
        if (emailAddress != null && password != null) {
            newUser = new NewUser(userName, regId, userType, emailAddress, password);
        } else if (facebookLogin != null) {
            newUser = new NewUser(userName, regId, userType, facebookLogin);
        } else {
            throw new IllegalStateException("Neither email/password nor facebook login given.");
        }

        userService.createNewUser(newUser, this);
    }

    @NonNull
    private String getRegId() {
        // A stored registration token is preferred, and only when none is stored is one fetched
        // from the registration service. A fetched value equal to the text "null" is only logged
        // as no token received, and is still returned.
        String regId = StorageHelper.getString(this, StorageConstants.REG_ID_TOKEN);

        if (regId == null) {
            regId = regIntService.getToken();

            if (regId.equals("null")) {
                Log.i("TOKEN", "No token received.");
            } else {
                Log.i("TOKEN", "Token received.");
            }
        }
        return regId;
    }

    private void showCreateUserFailedDialog() {
        GuiHelper.showMessageDialog(this, getString(R.string.start_dialog_user_creation_failed));
    }

    private void showFacebookLoginExistingDialog() {
        GuiHelper.showMessageDialog(this, getString(R.string.start_dialog_facebook_existing));
    }

    public void openMainActivity() {
        Intent intent = new Intent(this, MainActivity.class);
        // Clearing the task together with NEW_TASK makes the main activity the root of a fresh
        // task, so Back does not return to this start flow.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onRequestSuccess(User result, String requestId) {
        // The returned user is stored first. The confirmed flag is only set here, never cleared.
        StorageHelper.saveUser(this, result);

        if (result.isConfirmed()) {
            StorageHelper.saveFlag(this, true, StorageConstants.EMAIL_CONFIRMED_FLAG);
        }

        // Location, active state and the local active flag are sent only when a location was
        // stored earlier; the languages are sent in every case.
        B2GLocation b2GLocation = StorageHelper.getLocation(this);
        if (b2GLocation != null) {
            userService.updateLocation(b2GLocation, result);
            userService.setActive(true, result);
            StorageHelper.saveUserActive(this, true);
        }

        userService.setLanguages(StorageHelper.getLanguages(this), result);

        openMainActivity();

        progressDialog.dismiss();
    }

    @Override
    public void onRequestFail(Exception exception, String requestId) {
        progressDialog.dismiss();

        if (exception instanceof RestServiceException && ((RestServiceException) exception).getResponseCode() == STATUS_LOGIN_EXISTING) {
            showFacebookLoginExistingDialog();
        } else {
            showCreateUserFailedDialog();
        }
    }

    public void setBetoLogoVisibility(int visibility) {
        if (betoLogo != null) {
            betoLogo.setVisibility(visibility);
        }
    }

    /**
     * Click handler for the three user-type radio buttons. The clicked view's id picks the type,
     * and any other view throws before a request is made.
     */
    public void setTypeAndCreateUser(View view) {

        if (view.getId() == R.id.start_radio_organization) {
            userType = UserType.ORGANISATION;
        } else if (view.getId() == R.id.start_radio_refugee) {
            userType = UserType.REFUGEE;
        } else if (view.getId() == R.id.start_radio_volunteer) {
            userType = UserType.VOLUNTEER;
        } else {
            throw new IllegalStateException("unreachable");
        }

        createUserOnServer();
    }

    public StartPagerAdapter getStartPagerAdapter() {
        return startPagerAdapter;
    }

}
