/*
 * Collects the last sign-up fields and creates the account on the server in a background
 * SignUpTask. The SignUpDetails from the earlier step travel in the intent as a flat string and
 * are rebuilt in onCreate. When a Facebook token is given, the credential fields are hidden and
 * skipped by the checks, and the token is sent with the details. mTask holds the running task, so
 * taps do nothing until onPostExecute clears it.
 */
package me.firecracker.common.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.json.JSONException;

import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Network.SignUpDetails;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.analytics.AnalyticsEvent;

/**
 * Last sign-up step after PreSignUpActivity: e-mail and password (or a Facebook token) create the
 * account. Finishes with RESULT_OK when the new user is stored, or with
 * PreSignUpActivity.RESULT_TO_SIGN_IN when the e-mail already has an account.
 */
public class SignUpActivity extends FCActivity {
    /**
     * Android passes this request code back to the caller's onActivityResult with the result.
     */
    public static final int REQUEST_ID = 2257;
    /**
     * Intent extra key for the flattened SignUpDetails; the token uses PreSignUpActivity's key.
     */
    private static final String DETAILS_KEY = "details";

    private SignUpDetails mDetails;
    private String mFacebookToken;
    private EditText mEmailView;
    private EditText mPasswordView;
    private EditText mPassword2View;
    private CompoundButton mOptinView;
    private View mProgressView;
    private SignUpTask mTask = null;

    /**
     * If details.flat() throws JSONException, the error goes to the caller before any activity
     * starts. A null token means e-mail sign-up.
     */
    public static void show(Activity context, SignUpDetails details, String facebookToken) throws JSONException {
        Intent intent = new Intent(context, SignUpActivity.class);
        intent.putExtra(DETAILS_KEY, details.flat());
        intent.putExtra(PreSignUpActivity.FACEBOOK_TOKEN_KEY, facebookToken);
        context.startActivityForResult(intent, REQUEST_ID);
        context.overridePendingTransition(R.anim.show_translate_up, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(TheApp.RM().get_layout_activity_signup());
        inflateViews();
        try {
            // unflat reverses the flat() call in show. A string it cannot parse closes the screen
            // with no result set, so the caller receives RESULT_CANCELED.
            mDetails = SignUpDetails.unflat(getIntent().getStringExtra(DETAILS_KEY));
        } catch (JSONException e) {
            e.printStackTrace();
            finish();
            return;
        }
        mFacebookToken = getIntent().getStringExtra(PreSignUpActivity.FACEBOOK_TOKEN_KEY);

        mEmailView = (EditText) findViewById(TheApp.RM().get_id_email());
        mPasswordView = (EditText) findViewById(TheApp.RM().get_id_password());
        mPassword2View = (EditText) findViewById(TheApp.RM().get_id_password2());
        mOptinView = (CompoundButton) findViewById(TheApp.RM().get_id_optin_checkbox());
        mProgressView = findViewById(TheApp.RM().get_id_login_progress());
        CompoundButton showHide = (CompoundButton) findViewById(TheApp.RM().get_id_password_show_hide());
        showHide.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                int type = InputType.TYPE_CLASS_TEXT | (isChecked ?
                        InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD : InputType.TYPE_TEXT_VARIATION_PASSWORD);
                mPasswordView.setInputType(type);
                mPassword2View.setInputType(type);
            }
        });
        if (mFacebookToken != null) {
            // The Facebook account supplies the credentials.
            mEmailView.setVisibility(View.GONE);
            mPasswordView.setVisibility(View.GONE);
            mPassword2View.setVisibility(View.GONE);
            showHide.setVisibility(View.GONE);
        }
        // This is tracked on every onCreate, so a recreated screen reports the start of sign-up
        // again.
        TheApp.getInstance().getAnalytics().trackBeginSignUpEvent(mFacebookToken != null ?
                AnalyticsEvent.SignType.facebook : AnalyticsEvent.SignType.email);

        findViewById(TheApp.RM().get_id_email_sign_up_button()).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptSignUp();
            }
        });
    }

    private void attemptSignUp() {
        // Taps are ignored while a request runs.
        if (mTask != null) return;
        // The checks stop at the first problem: an empty e-mail, then an empty password, then a
        // second password that differs. For example, passwords "abc" and "abd" mark only the
        // second field.
        if (mFacebookToken == null) {
            String email = mEmailView.getText().toString().trim();
            String password = mPasswordView.getText().toString();
            if (TextUtils.isEmpty(email)) {
                mEmailView.setError(getString(R.string.error_field_required));
                return;
            }
            if (TextUtils.isEmpty(password)) {
                mPasswordView.setError(getString(R.string.error_field_required));
                return;
            }
            if (!password.equals(mPassword2View.getText().toString())) {
                mPassword2View.setError(getString(R.string.error_passwords_differ));
                return;
            }
        }
        // Only the progress view appears; unlike on the login screen, the form stays visible.
        mProgressView.setVisibility(View.VISIBLE);
        // The fields are read again here. With a token, the hidden fields' contents are passed
        // along but the token sign-up does not use them.
        mTask = new SignUpTask(mEmailView.getText().toString().trim(), mPasswordView.getText().toString(),
                mPassword2View.getText().toString(), mOptinView.isChecked());
        mTask.execute();
    }

    /**
     * As an inner class it reads mFacebookToken and mDetails from the activity when it runs.
     */
    private class SignUpTask extends AsyncTask<Void, Void, ServerAPI.SignUpResult> {
        private final String mEmail;
        private final String mPassword;
        private final String mPassword2;
        private final boolean mOptin;

        SignUpTask(String email, String password, String password2, boolean optin) {
            mEmail = email;
            mPassword = password;
            mPassword2 = password2;
            mOptin = optin;
        }

        @Override
        protected ServerAPI.SignUpResult doInBackground(Void... params) {
            try {
                // A token selects the token sign-up. Otherwise both passwords and the opt-in go to
                // the e-mail sign-up.
                if (mFacebookToken != null)
                    return ServerAPI.getInstance().singUpWithFacebookTokenInThisTask(mFacebookToken, mDetails);
                return ServerAPI.getInstance().singUpWithLoginInThisTask(mEmail, mPassword, mPassword2, mDetails, mOptin);
            } catch (JSONException e) {
                e.printStackTrace();
                return ServerAPI.SignUpResult.FAIL;
            }
        }

        @Override
        protected void onPostExecute(ServerAPI.SignUpResult result) {
            // Cleared before the result is handled, so the user can try again after any error
            // dialog.
            mTask = null;
            mProgressView.setVisibility(View.GONE);
            if (result == ServerAPI.SignUpResult.OK) {
                setResult(RESULT_OK);
                finish();
            } else if (result == ServerAPI.SignUpResult.UserExists) {
                MessageDialog.ShowMessage(SignUpActivity.this, getString(R.string.sorry), getString(R.string.error_user_exists),
                        new Runnable() {
                            @Override
                            public void run() {
                                setResult(PreSignUpActivity.RESULT_TO_SIGN_IN);
                                finish();
                            }
                        }, "SignUpActivity UserExists");
            } else {
                // Any other result, including FAIL from a JSON error, leaves the form open for
                // another try.
                MessageDialog.ShowMessage(SignUpActivity.this, getString(R.string.error),
                        getString(R.string.incorrect_parameters), "SignUpActivity " + result);
            }
        }
    }
}
