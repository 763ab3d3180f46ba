/*
 * Builds the signed-out main screen and walks the screens it starts in order: sign-in, then exam
 * details, then the sign-up form. Each activity is kept so tests can act on any of them. Next on
 * the exam-details screen is awaited until enabled before the three spinners get their choices.
 * Results travel back along the same path, in reverse, through returnResults.
 */
package me.firecracker.dailyreview;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.Robolectric;

import me.firecracker.common.ui.DRLoginActivity;
import me.firecracker.common.ui.PreSignUpActivity;
import me.firecracker.common.ui.SignUpActivity;
import me.firecracker.common.ui.main.MainActivity;

import static org.robolectric.Shadows.shadowOf;

/** Walks from the sign-in screen through the exam details to the sign-up form. */
class SignUpFlow {
    final MainActivity main;
    final DRLoginActivity login;
    final PreSignUpActivity preSignUp;
    final SignUpActivity signUp;

    SignUpFlow() {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        login = TestHost.startedBy(main, DRLoginActivity.class);
        // Discarding it makes the next started activity the one the sign-up button starts.
        shadowOf(login).getNextStartedActivity(); // the first-start tutorial
        login.findViewById(R.id.signup_button).performClick();
        preSignUp = TestHost.startedBy(login, PreSignUpActivity.class);
        // Spinner choices need loaded entries, so the enabled Next is awaited first.
        TestHost.waitFor("institutions", () -> preSignUp.findViewById(R.id.next_button).isEnabled());
        ((Spinner) preSignUp.findViewById(R.id.university)).setSelection(1);
        ((Spinner) preSignUp.findViewById(R.id.class_year)).setSelection(2);
        ((Spinner) preSignUp.findViewById(R.id.graduating_year)).setSelection(2);
        preSignUp.findViewById(R.id.next_button).performClick();
        signUp = TestHost.startedBy(preSignUp, SignUpActivity.class);
    }

    void submit(String email, String password, String password2) {
        ((EditText) signUp.findViewById(R.id.email)).setText(email);
        ((EditText) signUp.findViewById(R.id.password)).setText(password);
        ((EditText) signUp.findViewById(R.id.password2)).setText(password2);
        signUp.findViewById(R.id.email_sign_up_button).performClick();
    }

    /**
     * Hands the sign-up result back through the exam-details screen to the sign-in screen; a new
     * account then gets the after-account tutorial, whose end is handed back too.
     */
    void returnResults() {
        // Order matters: sign-up's result must reach exam details before that screen's own result
        // reaches sign-in.
        TestHost.returnResult(signUp, preSignUp);
        TestHost.returnResult(preSignUp, login);
        Intent tutorial = shadowOf(login).getNextStartedActivity();
        // When sign-in started nothing, as when no account was made, there is nothing to answer.
        if (tutorial != null) shadowOf(login).receiveResult(tutorial, Activity.RESULT_OK, null);
    }
}
