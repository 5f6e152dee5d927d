/*
 * Pairs a Facebook user id with an authentication hash in final fields; the getter hands out the
 * stored array itself, so writes to it change this object.
 */
package de.tornevan.beto.model.user;

import java.io.Serializable;

public class FacebookLoginData implements Serializable{

    private final String facebookUserId;
    private final byte[] authenticationHash;

    public FacebookLoginData(String facebookUserId, byte[] authenticationHash) {
        this.facebookUserId = facebookUserId;
        this.authenticationHash = authenticationHash;
    }

    public String getFacebookUserId() {
        return facebookUserId;
    }

    public byte[] getAuthenticationHash() {
        return authenticationHash;
    }
}
