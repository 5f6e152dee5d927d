/*
 * Receives the Facebook SDK login outcome and passes it on to a FacebookLoginActivity. On success
 * it turns the result into FacebookLoginData with LoginHelper and hands that over. A missing hash
 * algorithm or an SDK error shows the sign-in error, and a cancel is only logged.
 */
package de.tornevan.beto.gui.login;

import android.util.Log;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;

import de.tornevan.beto.model.user.FacebookLoginData;

import java.security.NoSuchAlgorithmException;

public class FacebookLoginCallback implements FacebookCallback<LoginResult> {

    private FacebookLoginActivity loginActivity;
    /**
     * Stays null until onSuccess builds it; getLoginData returns the last value built.
     */
    private FacebookLoginData loginData;

    public FacebookLoginCallback(FacebookLoginActivity loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        try {
            loginData = LoginHelper.getFacebookLoginData(loginResult);
            loginActivity.facebookLoginSuccess(loginData);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            loginActivity.showSignInErrorMessage();
        }
    }

    @Override
    public void onCancel() {
        // A cancelled login does not notify the activity.
        Log.d("LogoActivity", "CANCEL");
    }

    @Override
    public void onError(FacebookException error) {
        Log.w("LogoActivity", "ERROR:" + error.getMessage());
        error.printStackTrace();
        loginActivity.showSignInErrorMessage();
    }

    public FacebookLoginData getLoginData() {
        return loginData;
    }
}
