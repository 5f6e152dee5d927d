/*
 * Holds a registration id string that cannot be changed after construction.
 */
package de.tornevan.beto.model.user;

public class RegistrationId {
    private String regId;

    public RegistrationId(String regId) {
        this.regId = regId;
    }

    public String getRegId() {
        return regId;
    }
}
