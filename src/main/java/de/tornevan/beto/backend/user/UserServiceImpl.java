/*
 * Builds REST requests for the user resource and hands each one to a RestRequestTask together with
 * the shared ConnectivityRetryManager. Every URL starts from getBasicUserPath, which appends
 * "user" to the base builder from AbstractService. Calls for an existing user add the numeric id
 * and the auth key as the "key" query parameter through getUserUri, and most profile updates then
 * add one method segment through getUserMethodPath. The updates without a callback report nothing
 * back, the login, registration and email-check calls report through the given callback, and
 * resendEmail and changeEmail wait for the task's result and turn failures into
 * ServerConnectionException.
 */
package de.tornevan.beto.backend.user;

import android.net.Uri;
import android.support.annotation.NonNull;

import de.tornevan.beto.backend.AbstractService;
import de.tornevan.beto.backend.rest.ConnectivityRetryManager;
import de.tornevan.beto.backend.rest.RestRequestCallback;
import de.tornevan.beto.backend.rest.RestRequestTask;
import de.tornevan.beto.backend.rest.RestRequestType;
import de.tornevan.beto.backend.rest.RestTaskResult;
import de.tornevan.beto.exception.ErrorCode;
import de.tornevan.beto.exception.ServerConnectionException;
import de.tornevan.beto.model.B2GLocation;
import de.tornevan.beto.model.Language;
import de.tornevan.beto.model.category.SubCategory;
import de.tornevan.beto.model.user.ConfirmationCode;
import de.tornevan.beto.model.user.EmailAddress;
import de.tornevan.beto.model.user.FacebookLoginData;
import de.tornevan.beto.model.user.LoginData;
import de.tornevan.beto.model.user.NewUser;
import de.tornevan.beto.model.user.RegistrationId;
import de.tornevan.beto.model.user.User;
import de.tornevan.beto.model.user.UserData;

import java.util.List;
import java.util.concurrent.ExecutionException;

public class UserServiceImpl extends AbstractService implements UserService {

    /**
     * Handed to every task this class creates; the service itself never calls it.
     */
    private ConnectivityRetryManager retryManager;

    public UserServiceImpl(ConnectivityRetryManager retryManager) {
        this.retryManager = retryManager;
    }

    @Override
    public void createNewUser(NewUser newUser, final RestRequestCallback<User> callback) {
        // A new user has no id or key yet, so the request goes to the bare user path with the
        // NewUser object as body, and the callback is typed to receive a User.
        final String path = getCreateUserPath();
        RestRequestTask<User> requestTask = new RestRequestTask<>(
                RestRequestType.POST,
                path,
                false,
                retryManager,
                callback,
                "",
                User.class);
        requestTask.execute(newUser);
    }

    @NonNull
    private String getCreateUserPath() {
        return getBasicUserPath().toString();
    }

    /**
     * Uri.Builder keeps path and query apart, so segments appended after this still land before
     * the query: id 42 with key K gives .../user/42?key=K, and appending "location" gives
     * .../user/42/location?key=K.
     */
    private Uri.Builder getUserUri(int userId, String authKey) {
        return getBasicUserPath()
                .appendPath(userId + "")
                .appendQueryParameter("key", authKey);
    }

    @Override
    public void updateUserType(final User user) {
        // Sends only the user's current type value as the body, so the User must already hold the
        // new type when this is called; no callback is passed, so the outcome cannot be observed
        // through this method.
        final String path = getUserMethodPath(user.getId(), user.getAuthKey(), "changeType");
        RestRequestTask<Void> requestTask = new RestRequestTask<>(
                RestRequestType.PUT,
                path,
                true,
                retryManager,
                Void.class);
        requestTask.execute(user.getUserType());
    }

    @Override
    public void updateRegId(String regId, final User user) {
        final String path = getUserMethodPath(user.getId(), user.getAuthKey(), "regId");
        RestRequestTask<Void> requestTask = new RestRequestTask<>(
                RestRequestType.PUT,
                path,
                true,
                retryManager,
                Void.class);
        // The raw registration id string is wrapped in a RegistrationId object before being sent
        // as the body.
        requestTask.execute(new RegistrationId(regId));
    }

    /**
     * Shared by every authenticated profile update, and each of those passes true as the task's
     * third argument, unlike resendEmail and changeEmail, which build on getUserUri directly and
     * pass false.
     */
    private String getUserMethodPath(int userId, String authKey, String methodName) {
        return getUserUri(userId, authKey).appendPath(methodName).build().toString();
    }

    @Override
    public void updateLocation(B2GLocation location, final User user) {
        final String path = getUpdateLocationPath(user.getId(), user.getAuthKey());
        RestRequestTask<Void> requestTask = new RestRequestTask<>(
                RestRequestType.PUT,
                path,
                true,
                retryManager,
                Void.class);
        requestTask.execute(location);
    }

    @NonNull
    private String getUpdateLocationPath(int userId, String authKey) {
        return getUserMethodPath(userId, authKey, "location");
    }

    /**
     * Same PUT to the active path as the overload below, but with a callback and an empty request
     * id so the caller hears the outcome.
     */
    @Override
    public void setActive(boolean isActive, final User user, final RestRequestCallback<Void> callback) {
        final String path = getSetActivePath(user.getId(), user.getAuthKey());
        RestRequestTask<Void> requestTask = new RestRequestTask<>(
                RestRequestType.PUT,
                path,
                true,
                retryManager,
                callback,
                "",
                Void.class);
        requestTask.execute(isActive);
    }

    /**
     * Variant without a callback, for callers that do not need the result.
     */
    @Override
    public void setActive(boolean isActive, final User user) {
        final String path = getSetActivePath(user.getId(), user.getAuthKey());
        RestRequestTask<Void> requestTask = new RestRequestTask<>(
                RestRequestType.PUT,
                path,
                true,
                retryManager,
                Void.class);
        requestTask.execute(isActive);
    }

    @NonNull
    private String getSetActivePath(int userId, String authKey) {
        return getUserMethodPath(userId, authKey, "active");
    }

    /**
     * addLanguage, removeLanguage and setLanguages all use the same language path and differ only
     * by verb: POST with one Language adds it, DELETE with one Language removes it, PUT with the
     * whole list replaces the set.
     */
    @Override
    public void addLanguage(Language language, final User user) {
        final String path = getLanguagePath(user.getId(), user.getAuthKey());
        RestRequestTask<Void> requestTask = new RestRequestTask<>(
                RestRequestType.POST,
                path,
                true,
                retryManager,
                Void.class);
        requestTask.execute(language);
    }

    @Override
    public void removeLanguage(Language language, final User user) {
        final String path = getLanguagePath(user.getId(), user.getAuthKey());
        RestRequestTask<Void> requestTask = new RestRequestTask<>(
                RestRequestType.DELETE,
                path,
                true,
                retryManager,
                Void.class);
        requestTask.execute(language);
    }

    @NonNull
    private String getLanguagePath(int userId, String authKey) {
        return getUserMethodPath(userId, authKey, "language");
    }

    /**
     * Only the subcategory's id is sent as the body, not the object; the caller's requestId is
     * handed to the task with the callback, where the other calls here pass an empty string.
     */
    @Override
    public void addCategory(SubCategory category, final User user, final RestRequestCallback<Void> callback, final String requestId) {
        final String path = getCategoryPath(user.getId(), user.getAuthKey());
        RestRequestTask<Void> requestTask = new RestRequestTask<>(
                RestRequestType.POST,
                path,
                true,
                retryManager,
                callback,
                requestId,
                Void.class);
        requestTask.execute(category.getId());
    }

    /**
     * Mirror of addCategory, using DELETE on the same category path with the same id-only body.
     */
    @Override
    public void removeCategory(SubCategory category, final User user, final RestRequestCallback<Void> callback, final String requestId) {
        final String path = getCategoryPath(user.getId(), user.getAuthKey());
        RestRequestTask<Void> requestTask = new RestRequestTask<>(
                RestRequestType.DELETE,
                path,
                true,
                retryManager,
                callback,
                requestId,
                Void.class);
        requestTask.execute(category.getId());
    }

    @NonNull
    private String getCategoryPath(int userId, String authKey) {
        return getUserMethodPath(userId, authKey, "category");
    }

    @Override
    public void setLanguages(List<Language> languages, final User user) {
        final String path = getLanguagePath(user.getId(), user.getAuthKey());
        RestRequestTask<Void> requestTask = new RestRequestTask<>(
                RestRequestType.PUT,
                path,
                true,
                retryManager,
                Void.class);
        requestTask.execute(languages);
    }

    @Override
    public void getUserData(LoginData loginData, final RestRequestCallback<UserData> callback) {
        // Login uses PUT with the credentials in the body and no user id in the path; the false
        // flag means a failed login is not retried.
        RestRequestTask<UserData> requestTask = new RestRequestTask<>(
                RestRequestType.PUT,
                getLoginPath(),
                false,
                retryManager,
                callback,
                "",
                UserData.class);
        requestTask.execute(loginData);
    }

    @NonNull
    private String getLoginPath() {
        return getBasicUserPath()
                .appendPath("login")
                .toString();
    }

    /**
     * Same flow as the password login above, but sent with PUT to the facebook-login path with the
     * FacebookLoginData as body.
     */
    @Override
    public void getUserData(FacebookLoginData facebookLoginData, RestRequestCallback<UserData> callback) {
        RestRequestTask<UserData> requestTask = new RestRequestTask<>(
                RestRequestType.PUT,
                getFacebookLoginPath(),
                false,
                retryManager,
                callback,
                "",
                UserData.class);
        requestTask.execute(facebookLoginData);
    }

    @NonNull
    private String getFacebookLoginPath() {
        return getBasicUserPath()
                .appendPath("facebook-login")
                .toString();
    }

    @Override
    public void confirmEmailCode(String confirmationCode, User user, RestRequestCallback<Void> callback) {
        RestRequestTask<Void> requestTask = new RestRequestTask<>(
                RestRequestType.PUT,
                getConfirmEmailPath(user.getId()),
                false,
                retryManager,
                callback,
                "",
                Void.class);
        requestTask.execute(new ConfirmationCode(confirmationCode));
    }

    /**
     * Unlike the other per-user paths, this one carries the user id but no key query parameter,
     * for example .../user/42/confirmEmail.
     */
    @NonNull
    private String getConfirmEmailPath(int userId) {
        return getBasicUserPath()
                .appendPath(userId + "")
                .appendPath("confirmEmail")
                .toString();
    }

    /**
     * Needs no user: the address is wrapped in an EmailAddress body and sent to
     * .../user/checkEmail, and the Boolean answer goes to the callback.
     */
    @Override
    public void checkEmailFree(String email, RestRequestCallback<Boolean> callback) {
        RestRequestTask<Boolean> requestTask = new RestRequestTask<>(
                RestRequestType.PUT,
                getCheckEmailPath(),
                false,
                retryManager,
                callback,
                "",
                Boolean.class);
        requestTask.execute(new EmailAddress(email));
    }

    @NonNull
    private String getCheckEmailPath() {
        return getBasicUserPath()
                .appendPath("checkEmail")
                .toString();
    }

    @Override
    public void resendEmail(User user) throws ServerConnectionException {
        // Blocks the calling thread, because get() waits until the task has finished before the
        // result is inspected.
        try {
            RestRequestTask<Void> requestTask = new RestRequestTask<>(
                    RestRequestType.GET,
                    getResendEmailPath(user),
                    false,
                    retryManager,
                    Void.class);
            // execute() is called with no argument because this GET carries no body.
            RestTaskResult<Void> result = requestTask.execute().get();
            // A task that completed but recorded an exception becomes NO_SERVER_CONNECTION with
            // that exception as cause; the catch below does not catch this
            // ServerConnectionException, so it reaches the caller.
            if (result.isException()) throw new ServerConnectionException(ErrorCode.NO_SERVER_CONNECTION,
                    result.getException());
        } catch (InterruptedException | ExecutionException e) {
            // An interruption while waiting, or a failure inside the task itself, is reported as
            // UNKNOWN_ERROR.
            throw new ServerConnectionException(ErrorCode.UNKNOWN_ERROR, e);
        }
    }

    private String getResendEmailPath(User user) {
        return getUserUri(user.getId(), user.getAuthKey())
                .appendPath("resendEmail")
                .toString();
    }

    @Override
    public boolean changeEmail(String email, User user) throws ServerConnectionException {
        try {
            RestRequestTask<Boolean> requestTask = new RestRequestTask<>(
                    RestRequestType.PUT,
                    getChangeEmailPath(user),
                    false,
                    retryManager,
                    Boolean.class);
            // Sends the new address wrapped in EmailAddress and waits for the server's Boolean
            // answer, which is returned when no exception was recorded; failures map to the same
            // two error codes as in resendEmail.
            RestTaskResult<Boolean> result = requestTask.execute(new EmailAddress(email)).get();
            if (result.isException()) throw new ServerConnectionException(ErrorCode.NO_SERVER_CONNECTION,
                    result.getException());
            else return result.getResult();
        } catch (InterruptedException | ExecutionException e) {
            throw new ServerConnectionException(ErrorCode.UNKNOWN_ERROR, e);
        }
    }

    private String getChangeEmailPath(User user) {
        return getUserUri(user.getId(), user.getAuthKey())
                .appendPath("changeEmail")
                .toString();
    }

    /**
     * Root of every URL in this class: the base builder from AbstractService extended by the
     * "user" segment.
     */
    private Uri.Builder getBasicUserPath() {
        return getUriBuilder().appendPath("user");
    }

}
