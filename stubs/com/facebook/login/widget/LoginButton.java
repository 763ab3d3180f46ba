// Local stand-in for the outside library class com.facebook.login.widget.LoginButton.
// A click stands in for Facebook's sign-in: it delivers onSuccess with the token
// "fbtoken-" + the test user id to the registered callback. No network.
package com.facebook.login.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginResult;

public class LoginButton extends Button {
    private static volatile String sTestUserId = "1";

    private FacebookCallback<LoginResult> mCallback;

    public LoginButton(Context context) {
        super(context);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public LoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setText("Log in with Facebook");
    }

    /** The user id that the next click signs in as. */
    public static void setTestUserId(String userId) {
        sTestUserId = userId;
    }

    public void setReadPermissions(String... permissions) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        mCallback = callback;
    }

    @Override
    public boolean performClick() {
        super.performClick();
        if (mCallback != null) {
            String userId = sTestUserId;
            mCallback.onSuccess(new LoginResult(new AccessToken("fbtoken-" + userId, userId)));
        }
        return true;
    }
}
