// Stand-in for the Facebook SDK's CallbackManager: the Facebook sign-in service can't be had here.
// The stand-in sign-in (LoginButton) finishes inside the app, so no other screen's result comes
// back for it: onActivityResult has nothing of its own to handle.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
