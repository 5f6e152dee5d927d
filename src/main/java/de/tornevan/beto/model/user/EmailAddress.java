/*
 * Wraps an email address string; neither the constructor nor the setter checks its format.
 */
package de.tornevan.beto.model.user;

public class EmailAddress {
    private String email;

    public EmailAddress(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

}
