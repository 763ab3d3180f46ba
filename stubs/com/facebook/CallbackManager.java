// Local stand-in for the outside library class com.facebook.CallbackManager.
// Sign-in results are delivered straight by LoginButton, so nothing comes back through here.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
