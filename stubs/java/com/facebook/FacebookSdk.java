// Stand-in for the Facebook SDK's FacebookSdk (com.facebook).
package com.facebook;

import android.content.Context;

/**
 * The stand-in sign-in needs no set-up.
 */
public final class FacebookSdk {

    public static void sdkInitialize(Context applicationContext) {
    }
}
