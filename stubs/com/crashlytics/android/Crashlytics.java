// Local stand-in for the outside library class com.crashlytics.android.Crashlytics.
// Nothing is sent anywhere; the last values are kept so they can be read back.
package com.crashlytics.android;

public class Crashlytics {
    private static volatile String sUserIdentifier;
    private static volatile String sUserEmail;
    private static volatile Throwable sLastException;

    public static void logException(Throwable throwable) {
        sLastException = throwable;
    }

    public static void setUserIdentifier(String identifier) {
        sUserIdentifier = identifier;
    }

    public static void setUserEmail(String email) {
        sUserEmail = email;
    }

    public static String getUserIdentifier() {
        return sUserIdentifier;
    }

    public static String getUserEmail() {
        return sUserEmail;
    }

    public static Throwable getLastException() {
        return sLastException;
    }
}
