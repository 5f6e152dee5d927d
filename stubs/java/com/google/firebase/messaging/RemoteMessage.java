// Stand-in for Firebase's RemoteMessage (com.google.firebase.messaging).
package com.google.firebase.messaging;

import java.util.Map;

/**
 * A push's data; whoever delivers the push builds it from the data map.
 */
public class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    /**
     * May be null, unlike in Firebase.
     */
    public Map<String, String> getData() {
        return data;
    }
}
