/*
 * Declares the operations on a user account that the app sends to the server: registration,
 * password and Facebook login, email confirmation and checks, and changes to type, registration
 * id, location, activity, languages and categories. Methods that take a RestRequestCallback report
 * their result through it. The two email methods at the end take no callback and throw
 * ServerConnectionException on failure instead.
 */
package de.tornevan.beto.backend.user;

import de.tornevan.beto.backend.rest.RestRequestCallback;
import de.tornevan.beto.exception.ServerConnectionException;
import de.tornevan.beto.model.B2GLocation;
import de.tornevan.beto.model.Language;
import de.tornevan.beto.model.category.SubCategory;
import de.tornevan.beto.model.user.FacebookLoginData;
import de.tornevan.beto.model.user.LoginData;
import de.tornevan.beto.model.user.NewUser;
import de.tornevan.beto.model.user.User;
import de.tornevan.beto.model.user.UserData;

import java.util.List;

public interface UserService {

    void createNewUser(NewUser newUser, RestRequestCallback<User> callback);

    void updateUserType(User user);

    void updateRegId(String regId, User user);

    void updateLocation(B2GLocation location, User user);

    void setActive(boolean active, User user, RestRequestCallback<Void> callback);

    void setActive(boolean active, User user);

    void addLanguage(Language language, User user);

    void removeLanguage(Language language, User user);

    /**
     * Unlike the other methods here, the two category calls also take a requestId, which the
     * implementation hands to the request task together with the callback.
     */
    void addCategory(SubCategory subCategory, User user, RestRequestCallback<Void> callback, String requestId);

    void removeCategory(SubCategory subCategory, User user, RestRequestCallback<Void> callback, String requestId);

    void setLanguages(List<Language> languages, User user);

    void getUserData(LoginData loginData, RestRequestCallback<UserData> callback);

    void getUserData(FacebookLoginData facebookLoginData, RestRequestCallback<UserData> callback);

    void confirmEmailCode(String confirmationCode, User user, RestRequestCallback<Void> callback);

    void checkEmailFree(String email, RestRequestCallback<Boolean> callback);

    void resendEmail(User user) throws ServerConnectionException;

    boolean changeEmail(String email, User user) throws ServerConnectionException;
}
