// Stand-in for the Facebook SDK's AccessToken (com.facebook).
package com.facebook;

/**
 * A signed-in Facebook account. Nobody is signed in until setCurrentAccessToken sets one.
 */
public final class AccessToken {

    private static AccessToken current;

    private final String applicationId;
    private final String userId;

    public AccessToken(String applicationId, String userId) {
        this.applicationId = applicationId;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getApplicationId() {
        return applicationId;
    }

    public String getUserId() {
        return userId;
    }
}
