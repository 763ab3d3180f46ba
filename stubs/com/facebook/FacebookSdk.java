// Local stand-in for the outside library class com.facebook.FacebookSdk.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static volatile boolean sInitialized = false;

    public static boolean isInitialized() {
        return sInitialized;
    }

    public static void sdkInitialize(Context context) {
        sInitialized = true;
    }
}
