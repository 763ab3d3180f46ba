/*
 * A lazily created singleton that appends timestamped lines to mLogFile through FileUtils and
 * shares that file through ShareUtils. Log writes only while mLogFile is non-null.
 */
package me.firecracker.common.utils;

import android.app.Activity;

import java.io.File;

public class DebugLog {
    public static final boolean isEnabled = false;


    private static DebugLog mInstance = null;
    private File mLogFile = null;

    public static DebugLog getInstance() {
        if (mInstance == null) {
            mInstance = new DebugLog();
        }
        return mInstance;
    }

    private DebugLog() {
    }

    public void Log(String str) {
        if (mLogFile!=null) {
            FileUtils.saveStringToDebugAppendFile(mLogFile, str);
        }
    }

    public void share(Activity activity)
    {
        ShareUtils.share(activity, "", mLogFile);
    }
}
