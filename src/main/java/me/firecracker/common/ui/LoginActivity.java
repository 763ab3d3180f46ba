/*
 * Runs sign-in from an e-mail and password form, a password reset, and token sign-ins through
 * ServerAPI. At most one UserLoginTask is tracked in mAuthTask: it is set when a task starts and
 * cleared in onPostExecute or onCancelled, and while it is set the progress view replaces the
 * form. Sign-up and tutorial results come back through onActivityResult, which shows a new account
 * the after-account tutorial before signing it in. Every other request code goes to FCActivity and
 * then to the subclass.
 */
package me.firecracker.common.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import me.firecracker.common.Model.User;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.tutorial.TutorialActivity;

/**
 * The sign-in screen, started for result by TheApp.showLoginActivity. It finishes with RESULT_OK
 * once a user is stored; Back finishes with RESULT_CANCELED. A stored user skips the form.
 * Subclasses add a sign-in service: preInit() runs before the layout is set, init() after it, and
 * results of other requests go to facebookOnActivityResult().
 */
public abstract class LoginActivity extends FCActivity {

    /** Kind of token given to UserLoginTask(String, int). */
    public static final int TOKEN_FACEBOOK = 0;
    /**
     * A refresh sign-in uses the stored user's refresh token. The e-mail constructor sets the kind
     * to -1, and any kind other than these two goes to the e-mail and password call in
     * doInBackground.
     */
    public static final int TOKEN_REFRESH = 1;

    /**
     * Non-null while a sign-in runs, and attemptLogin ignores taps until it is cleared. It is
     * protected so subclasses can use it.
     */
    protected UserLoginTask mAuthTask = null;
    /**
     * Makes sure the after-account tutorial opens at most once for this activity instance.
     */
    private boolean mAccountTutorialShown = false;

    private EditText mEmailView;
    private EditText mPasswordView;
    private View mProgressView;
    private View mLoginFormView;

    protected abstract void preInit();

    protected abstract void init();

    protected abstract void facebookOnActivityResult(int requestCode, int resultCode, Intent data);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This runs before preInit and setContentView, so the subclass and the inflated layout
        // come after it.
        TheApp.getInstance().FacebookSdkInitializeIfNeed();
        preInit();
        // The layout and view ids are looked up through TheApp.RM() instead of R, so each one is
        // whatever that object returns.
        setContentView(TheApp.RM().get_layout_activity_login());
        inflateViews();

        mEmailView = (EditText) findViewById(TheApp.RM().get_id_email());
        mPasswordView = (EditText) findViewById(TheApp.RM().get_id_password());
        mLoginFormView = findViewById(TheApp.RM().get_id_login_form());
        mProgressView = findViewById(TheApp.RM().get_id_login_progress());

        findViewById(TheApp.RM().get_id_email_sign_in_button()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptLogin();
            }
        });
        findViewById(TheApp.RM().get_id_forgot_button()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetPassword();
            }
        });
        ((CompoundButton) findViewById(TheApp.RM().get_id_password_show_hide())).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The class stays TYPE_CLASS_TEXT; only the variation changes, between visible and
                // hidden password.
                mPasswordView.setInputType(InputType.TYPE_CLASS_TEXT | (isChecked ?
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD));
            }
        });
        View signUp = findViewById(TheApp.RM().get_id_signup_button());
        // GONE takes the button out of the layout when sign-up is off; its listener is still set
        // but cannot be reached.
        signUp.setVisibility(TheApp.RM().isSignUpEnabled() ? View.VISIBLE : View.GONE);
        signUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PreSignUpActivity.show(LoginActivity.this);
            }
        });
        findViewById(TheApp.RM().get_id_bts()).setVisibility(ServerAPI.getInstance().isBTS() ? View.VISIBLE : View.GONE);

        // init runs after every form listener is set and before the stored-user check, which can
        // finish the activity straight away.
        init();

        Prefs prefs = new Prefs();
        User user = User.getCurrentUser();
        if (user != null) {
            // A stored user whose token needs a refresh sees only the progress view while the
            // refresh runs; otherwise the activity returns RESULT_OK without showing the form.
            if (prefs.isNeedToRefreshToken()) {
                showProgress(true);
                mAuthTask = new UserLoginTask(user.getRefreshToken(), TOKEN_REFRESH);
                mAuthTask.execute();
            } else {
                setResult(RESULT_OK);
                finish();
            }
        } else if (prefs.isFirstStart() && TheApp.RM().isTutorial1Enabled()) {
            // firstStart is called before the tutorial opens, so the flag is updated whatever the
            // tutorial returns.
            prefs.firstStart();
            TutorialActivity.show(this, TutorialActivity.TutorialType.FIRST_START);
        }
    }

    /**
     * Empty fields are refused on the form; otherwise the sign-in runs in a task.
     */
    private void attemptLogin() {
        // A second tap while a task runs does nothing.
        if (mAuthTask != null) return;
        // Old errors are cleared first, so only the field that fails this attempt shows an error.
        mEmailView.setError(null);
        mPasswordView.setError(null);
        // The e-mail loses surrounding spaces; the password is sent exactly as typed.
        String email = mEmailView.getText().toString().trim();
        String password = mPasswordView.getText().toString();
        // Only the first empty field is marked and focused. For example, with both fields empty
        // only the e-mail shows the error.
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            mEmailView.requestFocus();
        } else if (TextUtils.isEmpty(password)) {
            mPasswordView.setError(getString(R.string.error_field_required));
            mPasswordView.requestFocus();
        } else {
            showProgress(true);
            mAuthTask = new UserLoginTask(email, password);
            mAuthTask.execute();
        }
    }

    /**
     * Asks the server to reset the password for the typed e-mail. The outcome only shows a dialog
     * and changes neither mAuthTask nor the stored user.
     */
    private void resetPassword() {
        String email = mEmailView.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            mEmailView.setError(getString(R.string.error_field_required));
            mEmailView.requestFocus();
            return;
        }
        showProgress(true);
        ServerAPI.getInstance().resetPassword(email, new ServerAPI.OnResponseListener() {
            @Override
            public void OnResponse(boolean isSucceed, Object obj) {
                // The form comes back whatever the result; both the dialog title and its message
                // depend on isSucceed.
                showProgress(false);
                MessageDialog.ShowMessage(LoginActivity.this, getString(isSucceed ? R.string.password_reset_title : R.string.error),
                        getString(isSucceed ? R.string.password_reset_sent : R.string.password_reset_failed), "LoginActivity resetPassword");
            }
        });
    }

    /**
     * The form and the progress view swap visibility, so only one of them shows.
     */
    protected void showProgress(boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Success from the login task or from sign-up ends here; only the stored-user path in onCreate
     * sets RESULT_OK by itself.
     */
    private void onLoggedIn() {
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both of these request codes are handled here and never reach the subclass.
        if (requestCode == PreSignUpActivity.REQUEST_ID || requestCode == TutorialActivity.REQUEST_ID) {
            // A new account from sign-up (RESULT_OK, forwarded through the tutorial) first gets
            // the after-account tutorial, whose end (RESULT_OK) signs the user in; Back, the
            // tutorial's login button and RESULT_TO_SIGN_IN leave the form open.
            if (resultCode == RESULT_OK && User.getCurrentUser() != null && !mAccountTutorialShown) {
                // Set before the tutorial starts, so when it returns RESULT_OK the next branch
                // signs in instead of opening the tutorial again.
                mAccountTutorialShown = true;
                TutorialActivity.show(this, TutorialActivity.TutorialType.AFTER_CREATE_ACCOUNT);
            } else if (resultCode == RESULT_OK && User.getCurrentUser() != null) {
                onLoggedIn();
            }
        } else {
            // Any other request, such as one from the sign-in service, goes to FCActivity first
            // and then to the subclass.
            super.onActivityResult(requestCode, resultCode, data);
            facebookOnActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back always reports RESULT_CANCELED to the caller.
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Signs in with e-mail and password, or with a token (TOKEN_FACEBOOK, TOKEN_REFRESH).
     */
    public class UserLoginTask extends AsyncTask<Void, Void, ServerAPI.LoginResult> {
        /**
         * Either the e-mail and password are set with kind -1, or the token and its kind are set;
         * the unused pair is null.
         */
        private final String mEmail;
        private final String mPassword;
        private final String mToken;
        private final int mTokenKind;

        UserLoginTask(String email, String password) {
            mEmail = email;
            mPassword = password;
            mToken = null;
            mTokenKind = -1;
        }

        UserLoginTask(String token, int tokenKind) {
            mEmail = null;
            mPassword = null;
            mToken = token;
            mTokenKind = tokenKind;
        }

        @Override
        protected ServerAPI.LoginResult doInBackground(Void... params) {
            // The token kind picks the ServerAPI call; no token kind means e-mail and password.
            if (mTokenKind == TOKEN_FACEBOOK)
                return ServerAPI.getInstance().singInWithFacebookTokenInThisTask(mToken);
            if (mTokenKind == TOKEN_REFRESH)
                return ServerAPI.getInstance().singInWithRefreshTokenInThisTask(mToken);
            return ServerAPI.getInstance().singInWithLoginInThisTask(mEmail, mPassword);
        }

        @Override
        protected void onPostExecute(ServerAPI.LoginResult result) {
            // Cleared first, so a new attempt is allowed whatever the result is.
            mAuthTask = null;
            showProgress(false);
            if (User.getCurrentUser() != null && (result == ServerAPI.LoginResult.MembershipExpired
                    || result == ServerAPI.LoginResult.Unauthorized)) {
                // A refused stored account is signed out, so that no later result lets it in.
                ServerAPI.getInstance().deleteCurrentUser(null);
            }
            // A stored user is needed as well as the result. FAIL from an e-mail or token sign-in
            // reaches the last branch and shows login_failed.
            if (User.getCurrentUser() != null && (result == ServerAPI.LoginResult.OK
                    || (result == ServerAPI.LoginResult.FAIL && mTokenKind == TOKEN_REFRESH))) {
                // A refresh that could not reach the server keeps the stored session.
                onLoggedIn();
            } else if (result == ServerAPI.LoginResult.Unauthorized && mTokenKind == TOKEN_FACEBOOK) {
                // No account for this Facebook user yet: sign up with the token.
                PreSignUpActivity.show(LoginActivity.this, mToken);
            } else if (result == ServerAPI.LoginResult.Unauthorized && mTokenKind == -1) {
                // Only the e-mail form (kind -1) blames the password. For example, an Unauthorized
                // refresh falls through to the generic login_failed dialog.
                mPasswordView.setError(getString(R.string.error_incorrect_password));
                mPasswordView.requestFocus();
            } else if (result == ServerAPI.LoginResult.MembershipExpired) {
                // Shown for every kind of sign-in that returns MembershipExpired.
                MessageDialog.ShowMessage(LoginActivity.this, getString(R.string.sorry),
                        getString(R.string.membership_expired), "LoginActivity MembershipExpired");
            } else {
                MessageDialog.ShowMessage(LoginActivity.this, getString(R.string.error),
                        getString(R.string.login_failed), "LoginActivity " + result);
            }
        }

        @Override
        protected void onCancelled() {
            // Cancelling brings the form back with no result or dialog and allows a new attempt.
            mAuthTask = null;
            showProgress(false);
        }
    }
}
