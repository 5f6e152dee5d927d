/*
 * Sign-up payload with two constructors: one sets email and password and leaves facebookLoginData
 * null, the other sets facebookLoginData and leaves email and password null. Both set userName,
 * regId and userType.
 */
package de.tornevan.beto.model.user;

/**
 * Data for signing up, with either e-mail and password or a Facebook login.
 */
public class NewUser {

    private String userName;
    private String regId;
    private UserType userType;
    private String email;
    private String password;
    private FacebookLoginData facebookLoginData;

    public NewUser(String userName, String regId, UserType userType, String email, String password) {
        this.userName = userName;
        this.regId = regId;
        this.userType = userType;
        this.email = email;
        this.password = password;
    }

    public NewUser(String userName, String regId, UserType userType, FacebookLoginData facebookLoginData) {
        this.userName = userName;
        this.regId = regId;
        this.userType = userType;
        this.facebookLoginData = facebookLoginData;
    }
}
