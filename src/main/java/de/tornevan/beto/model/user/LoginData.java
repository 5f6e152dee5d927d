package de.tornevan.beto.model.user;

/**
 * E-mail and password for the login.
 */
public class LoginData {

    private String email;
    private String password;

    /**
     * Without getters the values are read only through reflection.
     */
    public LoginData(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
