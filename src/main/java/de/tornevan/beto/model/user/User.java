package de.tornevan.beto.model.user;

/**
 * A registered user; the authKey is sent with every call made on the user's behalf.
 */
public class User {

    /**
     * No constructor sets these fields; only userType can be changed afterwards.
     */
    private int id;
    private String authKey;
    private String userName;
    private UserType userType;
    private boolean confirmed;

    public int getId() {
        return id;
    }

    public String getAuthKey() {
        return authKey;
    }

    public String getUserName() {
        return userName;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    /**
     * True once the e-mail address is confirmed.
     */
    public boolean isConfirmed() {
        return confirmed;
    }
}
