/*
 * Lets a new user sign up either with email and password or through the Facebook login button,
 * then advances the start pager. A tap on the register button runs tryToRegister, which validates
 * the input, stores the email and password through StorageHelper, and asks UserService whether the
 * email is free. The answer comes back through onRequestSuccess or onRequestFail, which both
 * dismiss the loading dialog opened with the request. Both routes report success to the
 * StartPagerAdapter before calling navigateForth, because the adapter uses that state to decide
 * whether forward swipes are allowed.
 */
package de.tornevan.beto.gui.start;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.facebook.CallbackManager;
import com.facebook.login.widget.LoginButton;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.rest.RestRequestCallback;
import de.tornevan.beto.backend.store.StorageConstants;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.backend.user.UserService;
import de.tornevan.beto.backend.user.UserServiceImpl;
import de.tornevan.beto.gui.GuiHelper;
import de.tornevan.beto.gui.login.FacebookLoginActivity;
import de.tornevan.beto.gui.login.FacebookLoginCallback;
import de.tornevan.beto.model.user.FacebookLoginData;

public class LoginFragment extends AbstractStartFragment implements View.OnClickListener, RestRequestCallback<Boolean>, View.OnFocusChangeListener, FacebookLoginActivity {

    /**
     * Inclusive minimum: "12345" (5 characters) is rejected and "123456" is accepted.
     */
    private static final int MIN_PASSWORD_LENGTH = 6;

    private Button signUpButton;
    private EditText email;
    private EditText password;
    private EditText passwordConfirm;
    private ProgressDialog progressDialog;
    private UserService userService;

    private LoginButton loginButton;
    private CallbackManager callbackManager;

    private void setFields(View view) {
        signUpButton = (Button) view.findViewById(R.id.start_login_button_register);
        email = (EditText) view.findViewById(R.id.start_login_email);
        password = (EditText) view.findViewById(R.id.start_login_password);
        passwordConfirm = (EditText) view.findViewById(R.id.start_login_password_confirm);
        loginButton = (LoginButton) view.findViewById(R.id.start_login_facebook);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_start_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The service and the listeners are set up in onViewCreated because setFields needs the
        // inflated view, and getContext() must return the attached context.
        userService = new UserServiceImpl(new ConnectivityRetryManager(getContext()));
        setFields(view);
        signUpButton.setOnClickListener(this);

        // Only the password field toggles the logo; the email and confirm fields have no focus
        // listener.
        password.setOnFocusChangeListener(this);

        // The callback manager is created before it is registered on the button, and
        // getCallbackManager returns null until this has run.
        callbackManager = CallbackManager.Factory.create();
        loginButton.registerCallback(callbackManager, new FacebookLoginCallback(this));
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == signUpButton.getId()) {
            tryToRegister();
        }
    }

    private void tryToRegister() {
        if(isValidEmail()) {
            // The email is stored as soon as it is valid, before the passwords are checked, so a
            // later mismatch still leaves it saved.
            StorageHelper.saveString(getContext(), getEmailText(), StorageConstants.EMAIL);
            if(passwordsMatch()) {
                if(isValidPassword()){
                    // The password is stored only after it matches the confirmation and is at
                    // least MIN_PASSWORD_LENGTH long.
                    StorageHelper.saveString(getContext(), getPasswordText(), StorageConstants.PASSWORD);
                    // This only shows a dialog; it does not return, so checkEmailFree below is
                    // still called.
                    if(!GuiHelper.isInternetAvailable(getContext())){
                        GuiHelper.showMessageDialog(getActivity(), getString(R.string.dialog_no_internet_connection));
                    }
                    userService.checkEmailFree(getEmailText(), this);
                    // The loading dialog is opened after the request is started, and it is
                    // dismissed in both callbacks.
                    progressDialog = GuiHelper.showLoadingDialog(getActivity());
                } else {
                    GuiHelper.showMessageDialog(getActivity(), getString(R.string.start_login_password_constraints));
                }
            } else {
                GuiHelper.showMessageDialog(getActivity(), getString(R.string.start_login_password_mismatch));
            }
        } else {
            GuiHelper.showMessageDialog(getActivity(), getString(R.string.email_not_valid));
        }
    }

    @NonNull
    private String getEmailText() {
        return email.getText().toString();
    }

    @NonNull
    private String getPasswordText() {
        return password.getText().toString();
    }

    private boolean isValidEmail() {
        String email = getEmailText();

        // matches() requires the whole text to fit Android's email pattern, and the text is not
        // trimmed first, so a trailing space makes it fail.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private boolean isValidPassword() {
        return getPasswordText().length() >= MIN_PASSWORD_LENGTH;
    }

    private boolean passwordsMatch() {
        // The comparison is exact and case-sensitive, so "Secret1" and "secret1" do not match.
        return getPasswordText().equals(passwordConfirm.getText().toString());
    }

    @Override
    public void onRequestSuccess(Boolean result, String requestCode) {
        progressDialog.dismiss();
        // true means the email is still free: the adapter is marked as logged in, which allows
        // forward swipes, and then it moves to the next page; false keeps the user here.
        if(result) {
            getStartPagerAdapter().setEmailAndPwdSet(true);
            getStartPagerAdapter().navigateForth();
        } else {
            GuiHelper.showMessageDialog(getActivity(), getString(R.string.email_in_use));
        }
    }

    @Override
    public void onRequestFail(Exception requestFail, String requestCode) {
        progressDialog.dismiss();
        GuiHelper.showMessageDialog(getActivity(), getString(R.string.message_no_server_connection));
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // The logo is hidden while the password field has focus and shown again when the field
        // loses focus.
        if(hasFocus) {
            getStartPagerAdapter().setBetoLogoVisibility(View.GONE);
        } else {
            getStartPagerAdapter().setBetoLogoVisibility(View.VISIBLE);
        }
    }

    /**
     * This is null until onViewCreated has run.
     */
    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    @Override
    public void showSignInErrorMessage() {
        GuiHelper.showMessageDialog(getActivity(), getString(R.string.start_login_error_message));
    }

    /**
     * The Facebook route skips the email check and the local storage; storing loginData in the
     * adapter counts as being logged in for its swipe rule.
     */
    @Override
    public void facebookLoginSuccess(FacebookLoginData loginData) {
        GuiHelper.toast(getActivity(), getString(R.string.start_login_facebook_success));

        getStartPagerAdapter().setFacebookLogin(loginData);
        getStartPagerAdapter().navigateForth();
    }
}
