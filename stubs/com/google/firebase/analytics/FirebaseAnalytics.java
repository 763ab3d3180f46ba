// Local stand-in for the FirebaseAnalytics client, so that the app's own code runs without Google's
// service. Nothing is sent anywhere: the last events are kept in memory and written to the log.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

public class FirebaseAnalytics {
    private static final String LOG_TAG = "FirebaseAnalytics";
    private static final int MAX_EVENTS = 100;
    private static FirebaseAnalytics sInstance;

    private String userId;
    private final ArrayList<String> lastEvents = new ArrayList<>();

    public static class Param {
        public static final String ITEM_NAME = "item_name";
        public static final String VALUE = "value";
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }

    public synchronized void logEvent(String name, Bundle params) {
        String event = "user=" + userId + " event=" + name + " params=" + params;
        Log.d(LOG_TAG, event);
        lastEvents.add(event);
        if (lastEvents.size() > MAX_EVENTS) {
            lastEvents.remove(0);
        }
    }
}
