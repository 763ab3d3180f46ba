// Local stand-in for the outside library class com.facebook.login.LoginManager.
// There is no Facebook session to end; logOut only counts the calls.
package com.facebook.login;

public class LoginManager {
    private static LoginManager sInstance;
    private volatile int mLogOutCount = 0;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    public void logOut() {
        mLogOutCount++;
    }

    public int getLogOutCount() {
        return mLogOutCount;
    }
}
