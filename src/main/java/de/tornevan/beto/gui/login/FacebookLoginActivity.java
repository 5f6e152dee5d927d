/*
 * Callbacks a login screen implements to receive Facebook login results.
 */
package de.tornevan.beto.gui.login;

import de.tornevan.beto.model.user.FacebookLoginData;

public interface FacebookLoginActivity {

    void facebookLoginSuccess(FacebookLoginData loginData);

    void showSignInErrorMessage();

}
