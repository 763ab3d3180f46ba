// Local stand-in for the outside library class com.crashlytics.android.Crashlytics.
// Crash reporting is not rebuilt: nothing is sent anywhere.
package com.crashlytics.android;

public class Crashlytics {
    public static void logException(Throwable throwable) {
    }

    public static void setUserIdentifier(String identifier) {
    }

    public static void setUserEmail(String email) {
    }
}
