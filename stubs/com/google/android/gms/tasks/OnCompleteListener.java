// Local stand-in for the Google Play services tasks OnCompleteListener interface, so that the app's
// own code runs without Google's library.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
