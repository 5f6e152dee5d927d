package de.tornevan.beto.model.user;

/**
 * Wraps an e-mail address string.
 */
public class EmailAddress {
    private String email;

    /**
     * The argument is stored as the address.
     */
    public EmailAddress(String confirmationCode) {
        this.email = confirmationCode;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
