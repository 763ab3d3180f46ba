// Local stand-in for the outside library class io.intercom.android.sdk.Intercom.
// There is no support service and no network: what the app sends is kept in memory so it can be
// read back.
package io.intercom.android.sdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static Intercom sClient;

    /** Every text passed to displayMessageComposer, oldest first. */
    private final List<String> mComposedMessages = Collections.synchronizedList(new ArrayList<String>());
    private volatile int mMessengerOpenCount = 0;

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
        mComposedMessages.add(initialMessage);
    }

    public void handlePushMessage() {
    }

    public void registerIdentifiedUser(Registration registration) {
    }

    public void reset() {
    }

    public void logEvent(String eventName) {
    }

    public List<String> getComposedMessages() {
        return mComposedMessages;
    }

    public int getMessengerOpenCount() {
        return mMessengerOpenCount;
    }
}
