// Local stand-in for the outside library class io.intercom.android.sdk.identity.Registration.
package io.intercom.android.sdk.identity;

public class Registration {
    public Registration withUserId(String userId) {
        return this;
    }
}
