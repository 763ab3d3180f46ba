// Local stand-in for the outside library class com.crashlytics.android.answers.Answers.
// Events are not sent anywhere.
package com.crashlytics.android.answers;

public class Answers {
    private static final Answers sInstance = new Answers();

    public static Answers getInstance() {
        return sInstance;
    }

    public void logCustom(CustomEvent event) {
    }
}
