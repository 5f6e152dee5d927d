/*
 * Wraps a confirmation code string in a mutable holder; the value is not checked.
 */
package de.tornevan.beto.model.user;

public class ConfirmationCode {
    private String code;

    public ConfirmationCode(String confirmationCode) {
        this.code = confirmationCode;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
