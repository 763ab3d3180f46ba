/*
 * A Facebook sign-in variant of LoginActivity. preInit creates the CallbackManager, init registers
 * a callback on the login button with it, and facebookOnActivityResult passes activity results to
 * that manager so the callback fires. preInit must therefore run before init. On success the
 * access token is kept and passed to a new UserLoginTask, with progress shown.
 */
package me.firecracker.common.ui;

import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import me.firecracker.dailyreview.R;

public class DRLoginActivity extends LoginActivity {

    private CallbackManager mCallbackManager;

    private String mFacebookToken = null;

    @Override
    protected void preInit() {
        mCallbackManager = CallbackManager.Factory.create();
    }

    @Override
    protected void init() {
        LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        // Only the email read permission is requested at sign-in.
        loginButton.setReadPermissions("email");
        // Callback registration
        loginButton.registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                mFacebookToken = loginResult.getAccessToken().getToken();
                Log.e("LoginActivity", "loginResult getAccessToken received");
                Log.e("LoginActivity", "loginResult getUserId==[" + loginResult.getAccessToken().getUserId() + "]");
                showProgress(true);
                // The Facebook token is the credential handed to the login task. The task is
                // stored in the inherited mAuthTask.
                mAuthTask = new UserLoginTask(mFacebookToken, 0);
                mAuthTask.execute();
            }

            // Cancel and error leave the screen as it is: no progress is shown and no task is
            // started.
            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException exception) {

            }
        });
    }

    @Override
    protected void facebookOnActivityResult(int requestCode, int resultCode, Intent data) {
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
