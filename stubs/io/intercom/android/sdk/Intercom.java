// Local stand-in for the outside library class io.intercom.android.sdk.Intercom.
// There is no support service and no network: what the app sends is kept in memory so it can be
// read back.
package io.intercom.android.sdk;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static Intercom sClient;

    /** Every text passed to displayMessageComposer, oldest first. */
    public final List<String> composedMessages = Collections.synchronizedList(new ArrayList<String>());
    /** Every event name passed to logEvent, oldest first. */
    public final List<String> loggedEvents = Collections.synchronizedList(new ArrayList<String>());
    private volatile int mMessengerOpenCount = 0;
    private volatile String mUserId;

    public static synchronized void initialize(Application application, String apiKey, String appId) {
        if (sClient == null) {
            sClient = new Intercom();
        }
    }

    public static synchronized Intercom client() {
        if (sClient == null) {
            sClient = new Intercom();
        }
        return sClient;
    }

    public void displayMessenger() {
        mMessengerOpenCount++;
    }

    public void displayMessageComposer(String initialMessage) {
        composedMessages.add(initialMessage);
    }

    public void handlePushMessage() {
    }

    public void registerIdentifiedUser(Registration registration) {
        mUserId = registration.getUserId();
    }

    public void reset() {
        mUserId = null;
    }

    public void logEvent(String eventName) {
        loggedEvents.add(eventName);
    }

    public List<String> getComposedMessages() {
        return composedMessages;
    }

    public List<String> getLoggedEvents() {
        return loggedEvents;
    }

    public int getMessengerOpenCount() {
        return mMessengerOpenCount;
    }

    /** The user id of the last registerIdentifiedUser, or null after reset. */
    public String getUserId() {
        return mUserId;
    }
}
