/*
 * Start screen that shows a logo layout for DELAY_MILLIS milliseconds, then swaps to a choice
 * layout for signing up with a name, Facebook login, email login or reading the terms. The name
 * field accepts at most 24 letters, digits or spaces and enables sign-up once it has at least 3
 * characters. Sign-up passes the name and any Facebook login data to StartActivity. A successful
 * Facebook login stores its data, shows a loading dialog and asks the user service for the account
 * through a FacebookLoginBetoCallback that receives this activity.
 */
package de.tornevan.beto.gui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.login.widget.LoginButton;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.user.UserService;
import de.tornevan.beto.backend.user.UserServiceImpl;
import de.tornevan.beto.gui.GuiHelper;
import de.tornevan.beto.gui.application.BetoBaseActivityImpl;
import de.tornevan.beto.gui.login.FacebookLoginActivity;
import de.tornevan.beto.gui.login.FacebookLoginBetoCallback;
import de.tornevan.beto.gui.login.FacebookLoginCallback;
import de.tornevan.beto.model.user.FacebookLoginData;

public class LogoActivity extends BetoBaseActivityImpl implements TextWatcher, FacebookLoginActivity, View.OnClickListener {

    public static final int NAME_MAX_LENGTH = 24;
    public static final int DELAY_MILLIS = 1500;
    private static final int NAME_MIN_LENGTH = 3;
    private EditText editUserName;
    private Button signUpButton;
    private ProgressDialog progressDialog;
    private CallbackManager callbackManager;
    private UserService userService;
    /**
     * Null until facebookLoginSuccess runs, and passed to StartActivity as is, so a plain sign-up
     * sends null.
     */
    private FacebookLoginData loginData;
    private TextView termsTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        userService = new UserServiceImpl(new ConnectivityRetryManager(this));

        // The Facebook SDK is initialized before any layout is set, ahead of showRealContent
        // inflating the LoginButton.
        FacebookSdk.sdkInitialize(getApplicationContext());
        setContentView(R.layout.activity_logo);

        // Show the logo for a moment before the real content.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showRealContent();
            }
        }, DELAY_MILLIS);
    }

    private void showRealContent() {
        // Replacing the content view discards the logo layout, so every view lookup below must
        // come after this call.
        setContentView(R.layout.activity_logo_choose);

        termsTextView = (TextView) findViewById(R.id.logo_text_terms);
        termsTextView.setText(Html.fromHtml(getString(R.string.logo_text_terms)));
        termsTextView.setOnClickListener(this);

        signUpButton = (Button) findViewById(R.id.logo_button_create);
        editUserName = (EditText) findViewById(R.id.logo_user_name);
        editUserName.requestFocus();
        editUserName.setFilters(getInputFilter());
        editUserName.addTextChangedListener(this);

        // Initialize facebook login
        callbackManager = CallbackManager.Factory.create();
        LoginButton loginButton = (LoginButton) findViewById(R.id.logo_button_facebook);
        loginButton.registerCallback(callbackManager, new FacebookLoginCallback(this));

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results to the Facebook CallbackManager so the login button's callback fires; the
        // manager is only created in showRealContent.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        setUserName(s.toString());
    }

    private void setUserName(String userName) {
        // Example: "Jo" keeps sign-up disabled, "Joe" enables it, and deleting back to two
        // characters disables it again.
        if (userName.length() >= NAME_MIN_LENGTH) {
            signUpButton.setEnabled(true);
        } else {
            signUpButton.setEnabled(false);
        }
    }

    public void signUp(View v) {
        openStartActivity();
    }

    private void openStartActivity() {
        Intent startActivityIntent = new Intent(LogoActivity.this, StartActivity.class);
        startActivityIntent.putExtra(StartActivity.EXTRA_USER_NAME, editUserName.getText().toString());
        startActivityIntent.putExtra(StartActivity.EXTRA_FACEBOOK_LOGIN, loginData);
        startActivity(startActivityIntent);
    }

    public void loginEmail(View v) {
        showLoginActivity();
    }

    private InputFilter[] getInputFilter() {
        InputFilter characterFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning an empty string rejects the whole inserted chunk if any character is
                // not a letter, digit or space, so pasting "a-b" inserts nothing. Returning null
                // keeps the input as typed.
                for (int i = start; i < end; i++) {

                    if (!Character.isLetterOrDigit(source.charAt(i)) &&
                            !Character.toString(source.charAt(i)).equals(" ")) {
                        return "";
                    }
                }
                return null;
            }
        };

        InputFilter lengthFilter = new InputFilter.LengthFilter(NAME_MAX_LENGTH);
        // The length filter comes first in the array, capping the name at NAME_MAX_LENGTH
        // characters alongside the character check.
        return new InputFilter[]{lengthFilter, characterFilter};
    }

    public void openMainActivity() {
        Intent startMainIntent = new Intent(LogoActivity.this, MainActivity.class);
        // These flags start MainActivity as the root of a fresh task, removing this screen and
        // anything above it from the back stack.
        startMainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMainIntent);
    }

    public void dismissProgressDialog() {
        // progressDialog is only created in facebookLoginSuccess, so this must not run before
        // that.
        progressDialog.dismiss();
    }

    @Override
    public void showSignInErrorMessage() {
        GuiHelper.showMessageDialog(this, getString(R.string.start_login_error_message));
    }

    @Override
    public void onBackPressed() {
        // Back sends the whole task to the background instead of finishing this activity.
        moveTaskToBack(true);
    }

    @Override
    public void facebookLoginSuccess(FacebookLoginData loginData) {
        this.loginData = loginData;
        progressDialog = GuiHelper.showLoadingDialog(this);
        userService.getUserData(loginData, new FacebookLoginBetoCallback(this));
    }


    public void showLoginActivity() {
        Intent emailLoginIntent = new Intent(LogoActivity.this, EmailLoginActivity.class);
        startActivity(emailLoginIntent);
    }

    @Override
    public void onClick(View v) {
        // Only the terms text registers this listener, so any click here opens TermsActivity.
        Intent betoTermsIntent = new Intent(this, TermsActivity.class);
        startActivity(betoTermsIntent);
    }

}
