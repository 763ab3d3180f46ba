// Local stand-in for the FirebaseAuth client, so that the app's own code runs without Google's
// service. It only checks that a custom token is well formed; there is no server to ask.
//
// A well-formed token is "fb-<userId>-<anything>", with a non-empty userId that holds no '-'. This
// is the form the replacement server issues as google_firebase_token. The task finishes at once;
// its listeners are called on the Android main thread.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirebaseAuth {
    private static final Pattern TOKEN = Pattern.compile("^fb-([^-]+)-(.*)$", Pattern.DOTALL);
    private static FirebaseAuth sInstance;

    /** Id of the signed-in user, or null. */
    private String currentUserId;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseAuth();
        }
        return sInstance;
    }

    /** The task's result is the signed-in user id. */
    public Task<String> signInWithCustomToken(String token) {
        TaskCompletionSource<String> source = new TaskCompletionSource<>();
        if (token == null || token.length() == 0) {
            source.setException(new IllegalArgumentException("The custom token is empty."));
            return source.getTask();
        }
        Matcher m = TOKEN.matcher(token);
        if (!m.matches()) {
            source.setException(new IllegalArgumentException("The custom token format is incorrect."));
            return source.getTask();
        }
        synchronized (this) {
            currentUserId = m.group(1);
        }
        source.setResult(m.group(1));
        return source.getTask();
    }

    public synchronized void signOut() {
        currentUserId = null;
    }
}
