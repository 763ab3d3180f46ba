// Local stand-in for the outside library class com.facebook.login.LoginManager.
// There is no Facebook session to end.
package com.facebook.login;

public class LoginManager {
    private static LoginManager sInstance;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void logOut() {
    }
}
