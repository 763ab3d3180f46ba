// Local stand-in for the outside library class com.crashlytics.android.answers.CustomEvent.
// Events are not sent anywhere (see Answers), so the attributes are not kept.
package com.crashlytics.android.answers;

public class CustomEvent {
    public CustomEvent(String eventName) {
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        return this;
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        return this;
    }
}
