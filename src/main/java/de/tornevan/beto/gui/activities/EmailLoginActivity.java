/*
 * Signs in with email and password. On a click it checks connectivity, checks that the email
 * matches Android's address pattern, saves the email, and requests the user's data from the user
 * service while a loading dialog is shown. UserLoginCallback stores the returned data through
 * LoginHelper and opens MainActivity in a fresh task, or shows an error dialog. A 401 response is
 * reported as wrong login data and any other failure as a general sign-in error.
 */
package de.tornevan.beto.gui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.rest.RestRequestCallback;
import de.tornevan.beto.backend.store.StorageConstants;
import de.tornevan.beto.backend.store.StorageHelper;
import de.tornevan.beto.backend.user.UserService;
import de.tornevan.beto.backend.user.UserServiceImpl;
import de.tornevan.beto.exception.RestServiceException;
import de.tornevan.beto.gui.GuiHelper;
import de.tornevan.beto.gui.application.BetoBaseActivityImpl;
import de.tornevan.beto.gui.login.LoginHelper;
import de.tornevan.beto.model.user.LoginData;
import de.tornevan.beto.model.user.UserData;

public class EmailLoginActivity extends BetoBaseActivityImpl implements View.OnClickListener{

  private Button loginButton;

  private EditText email;
  private EditText password;

  private UserService userService;
  private ProgressDialog progressDialog;

  private void setFields() {
    loginButton = (Button) findViewById(R.id.email_login_button_login);
    email = (EditText) findViewById(R.id.email_login_email);
    password = (EditText) findViewById(R.id.email_login_password);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_email_login);
    userService = new UserServiceImpl(new ConnectivityRetryManager(this));
    setFields();
    loginButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    tryToLogin();
  }

  private void tryToLogin() {
    if (!GuiHelper.isInternetAvailable(this)) {
      GuiHelper.showMessageDialog(this, getString(R.string.dialog_no_internet_connection));
    } else if (isValidEmail()) {
      // The email is saved before the request is made, so it stays stored even if the login then
      // fails.
      StorageHelper.saveString(this, getEmailText(), StorageConstants.EMAIL);
      LoginData loginData = new LoginData(getEmailText(), getPasswordText());
      loadUserIfExisting(loginData);
    } else {
      GuiHelper.showMessageDialog(this, getString(R.string.start_login_wrong_data));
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

  /**
   * Only the email's format is checked locally; the password is sent as typed, including when it
   * is empty.
   */
  private boolean isValidEmail() {
    String email = getEmailText();
    return Patterns.EMAIL_ADDRESS.matcher(email).matches();
  }

  private void loadUserIfExisting(LoginData loginData) {
    // The callback dismisses this dialog, so it must be assigned here before the request starts.
    progressDialog = GuiHelper.showLoadingDialog(this);
    userService.getUserData(loginData, new UserLoginCallback());
  }

  public void openMainActivity() {
    Intent intent = new Intent(this, MainActivity.class);
    // These flags clear the existing task, so pressing back from MainActivity does not return to
    // the login screen.
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
    startActivity(intent);
  }

  public void showSignInErrorMessage() {
    GuiHelper.showMessageDialog(EmailLoginActivity.this, getString(R.string.start_login_error_message));
  }

  private class UserLoginCallback implements RestRequestCallback<UserData> {
    @Override
    public void onRequestSuccess(UserData result, String requestId) {
      LoginHelper.storeData(EmailLoginActivity.this, result);
      openMainActivity();
      progressDialog.dismiss();
    }

    @Override
    public void onRequestFail(Exception exception, String requestId) {
      progressDialog.dismiss();
      // Only a RestServiceException with response code 401 counts as wrong credentials; network
      // and other errors fall through to the general message.
      if (exception instanceof RestServiceException &&
          ((RestServiceException) exception).getResponseCode() == 401) {
        GuiHelper.showMessageDialog(EmailLoginActivity.this,
            getString(R.string.start_login_wrong_data));
      } else {
        showSignInErrorMessage();
      }
    }
  }
}
