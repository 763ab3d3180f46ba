// Local stand-in for the outside library class io.intercom.android.sdk.identity.Registration.
package io.intercom.android.sdk.identity;

public class Registration {
    private String mUserId;

    public Registration withUserId(String userId) {
        mUserId = userId;
        return this;
    }

    public String getUserId() {
        return mUserId;
    }
}
