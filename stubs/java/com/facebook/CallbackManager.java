// Stand-in for the Facebook SDK's CallbackManager (com.facebook).
package com.facebook;

import android.content.Intent;

/**
 * Takes activity results meant for sign-in. The stand-in's LoginButton answers without an activity,
 * so no result is ever its own.
 */
public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return (requestCode, resultCode, data) -> false;
        }
    }
}
