/*
 * Stand-in for the Facebook SDK's CallbackManager (com.facebook.CallbackManager): an activity hands
 * its onActivityResult to it, and it passes the answer to the callback registered for the request
 * code (login or share).
 */
package com.facebook;

import android.content.Intent;

import com.facebook.internal.CallbackManagerImpl;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
