/*
 * Handles the app server's reply to a Facebook-based login for the logo screen. On success it
 * stores the returned user data and opens the main screen. On failure it closes the progress
 * dialog and picks an error message.
 */
package de.tornevan.beto.gui.login;

import de.tornevan.beto.R;
import de.tornevan.beto.backend.rest.RestRequestCallback;
import de.tornevan.beto.exception.RestServiceException;
import de.tornevan.beto.gui.GuiHelper;
import de.tornevan.beto.gui.activities.LogoActivity;
import de.tornevan.beto.model.user.UserData;

public class FacebookLoginBetoCallback implements RestRequestCallback<UserData> {

    private LogoActivity logoActivity;

    public FacebookLoginBetoCallback(LogoActivity logoActivity) {
        this.logoActivity = logoActivity;
    }

    @Override
    public void onRequestSuccess(UserData result, String requestId) {
        // The data is stored before the main screen opens, so that screen can read the saved user,
        // languages, events and chats.
        LoginHelper.storeData(logoActivity, result);
        logoActivity.openMainActivity();
        logoActivity.dismissProgressDialog();
    }

    @Override
    public void onRequestFail(Exception exception, String requestId) {
        logoActivity.dismissProgressDialog();
        // A RestServiceException with response code 401 gets the dedicated no-user message. Every
        // other failure, including other exception types, gets the generic sign-in error.
        if (exception instanceof RestServiceException && ((RestServiceException) exception).getResponseCode() == 401) {
            GuiHelper.showMessageDialog(logoActivity, logoActivity.getString(R.string.logo_dialog_facebook_no_user));
        } else {
            logoActivity.showSignInErrorMessage();
        }
    }
}
