/*
 * Holds two shared string constants, "sentTokenToServer" and "registrationComplete".
 */
package de.tornevan.beto.backend.gcm;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
