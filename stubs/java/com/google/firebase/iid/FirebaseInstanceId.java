// Stand-in for Firebase's FirebaseInstanceId (com.google.firebase.iid).
package com.google.firebase.iid;

import java.util.UUID;

/**
 * The push token of this install: a random one, the same for the whole process.
 */
public class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /**
     * Never null, unlike in Firebase.
     */
    public String getToken() {
        return token;
    }
}
