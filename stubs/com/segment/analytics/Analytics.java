// Local stand-in for the outside library class com.segment.analytics.Analytics.
// Nothing is sent over a network.
package com.segment.analytics;

import android.content.Context;

public class Analytics {
    private static Analytics sInstance;

    public static synchronized Analytics with(Context context) {
        if (sInstance == null) {
            sInstance = new Analytics();
        }
        return sInstance;
    }

    public void identify(String userId, Traits traits, Options options) {
    }

    public void track(String event, Properties properties) {
    }

    public void reset() {
    }

    public void flush() {
    }
}
