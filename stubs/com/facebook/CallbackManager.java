// Stand-in for the Facebook SDK (sign-in service; see login/LoginManager). The stand-in sign-in
// opens no screen, so no activity result ever belongs to it.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    private CallbackManager() {}

    /** Returns whether the result was meant for the SDK; none is. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }
}
