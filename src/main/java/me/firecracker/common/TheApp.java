/*
 * Abstract Application base that stores itself in a static field during onCreate. This lets static
 * helpers reach the application context, resources, display size and main-thread handler from
 * anywhere. Subclasses supply init and the services declared abstract, such as analytics, storage,
 * login and messaging. The class keeps only weak references to UI objects: registered progress
 * bars, streak counters, a callback and the last saved activity, so it does not keep them alive.
 * It also debounces main-screen refreshes through a self-reposting timer that updates MainActivity
 * once calls stop for two seconds.
 */
package me.firecracker.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.multidex.MultiDexApplication;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import me.firecracker.common.Model.User;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.IFirebaseStorage;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.analytics.Analytics;
import me.firecracker.common.ui.FCActivity;
import me.firecracker.common.ui.main.MainActivity;
import me.firecracker.common.utils.DateUtils;
import me.firecracker.common.utils.DebugLog;
import me.firecracker.common.utils.StoreUtils;

@SuppressWarnings({"unused"})
public abstract class TheApp extends MultiDexApplication {
    public static final String LOG_TAG = "TheApp";
    // Logs at error level, whatever the message is.
    public static void LOG(String tag, String s) {
        Log.e(tag, s);
    }

    public static final String XMLNS = "http://me.firecracker.common/schema";

    // Null until onCreate runs, so getInstance, getStaticApplicationContext and every helper built
    // on them must only be used after that.
    protected static TheApp s_instance = null;

    protected IResourceManager mResourceManager;

    protected abstract void init();

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be assigned before calcDisplayDims, which reaches the resources through s_instance.
        s_instance = this;
        // The Handler binds to the thread running onCreate, which is the main thread, so
        // runOnUiThread posts its work there.
        mHandler = new Handler();
        DebugLog.getInstance().Log("TheApp.onCreate(" + DateUtils.dateToReadableString(new java.util.Date()) + ");");
        calcDisplayDims(getStaticApplicationContext().getResources());

        // Runs after the display size is measured, so subclass initialisation can already read
        // getDisplayWidth and getDisplayHeight.
        init();

        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        // Width always holds the shorter side and height the longer, whatever the orientation. For
        // example, 1920x1080 in landscape gives width 1080 and height 1920.
        mDisplayWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        mDisplayHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
        // delete old attachment thumbs directory
        File old_thumb_dir = new File(StoreUtils.getDir(getStaticApplicationContext(), "attachment_thumbs"));
        // The directory is removed on each start where it still exists.
        if (old_thumb_dir.exists())
            StoreUtils.DeleteRecursively(old_thumb_dir);
        Log.i(LOG_TAG, "android.os.Build.VERSION.SDK_INT=" + Build.VERSION.SDK_INT);
    }

    public static boolean isTesting() {
        return false;
    }
    public static boolean isTestServer() {
        return false;
    }


    public static boolean isUITestingNow() {
        User user = ServerAPI.getInstance().getCurrentUser();
        // True only when the logged-in user's login equals one fixed account. Without a logged-in
        // user it is false.
        return user != null && ("uitester@mail.example".equals(user.getLogin()));
    }

    // Detects a JUnit run by checking whether any frame on the current thread's stack belongs to a
    // class under org.junit.
    public static boolean isUnitTesting() {
        StackTraceElement[] list = Thread.currentThread().getStackTrace();
        boolean res = false;
        for(StackTraceElement elem : Arrays.asList(list)) {
            if(elem.getClassName().startsWith("org.junit.")) {
                res = true;
                break;
            }
        }
        return res;
    }

    public static TheApp getInstance() {
        return s_instance;
    }

    public static Context getStaticApplicationContext() {
        return s_instance.getApplicationContext();
    }

    public static boolean isKitkatOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }
    public static boolean isAPI21OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }
    public static boolean isAPI23OrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static float getDisplayDensity() {
        DisplayMetrics metrics = getStaticApplicationContext().getResources().getDisplayMetrics();
        return metrics.density;
    }

    public static boolean isLandscapeOrientation() {
        return getStaticApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isTabletScreen(Activity context) {
        // Always false, so isTabletLandscape is always false as well.
        return false;
    }

    public static boolean isTabletLandscape(Activity context) {
        return isLandscapeOrientation() && isTabletScreen(context);
    }

    private static void calcDisplayDims(Resources res) {
        DisplayMetrics metrics = res.getDisplayMetrics();
        mDisplayWidth = Math.min(metrics.widthPixels, metrics.heightPixels);
        mDisplayHeight = Math.max(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getDisplayWidth() {
        return mDisplayWidth;
    }

    public static int getDisplayHeight() {
        return mDisplayHeight;
    }

    public static int getDisplayMinWidth() {
        return Math.min(mDisplayWidth, mDisplayHeight);
    }

    public static int getDisplayMaxWidth() {
        return Math.max(mDisplayWidth, mDisplayHeight);
    }

    // Re-measures first, then returns the shorter side in portrait and the longer side for any
    // other orientation. With sides 1080 and 1920, portrait gives 1080 and landscape gives 1920.
    public static int getCurrentDisplayWidth() {
        calcDisplayDims(getStaticApplicationContext().getResources());
        return getStaticApplicationContext().getResources().getConfiguration().orientation ==
            Configuration.ORIENTATION_PORTRAIT ? Math.min(mDisplayWidth, mDisplayHeight) : Math.max(mDisplayWidth, mDisplayHeight);
    }

    // Mirror of getCurrentDisplayWidth: the longer side in portrait, the shorter side otherwise.
    public static int getCurrentDisplayHeight() {
        calcDisplayDims(getStaticApplicationContext().getResources());
        return getStaticApplicationContext().getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT ? Math.max(mDisplayWidth, mDisplayHeight) : Math.min(mDisplayWidth, mDisplayHeight);
    }

    // Converts pixels to density-independent units by dividing by density. For example, 1080 px at
    // density 2.625 gives about 411.4.
    public static float getCurrentDisplayDpiWidth() {
        DisplayMetrics metrics = getStaticApplicationContext().getResources().getDisplayMetrics();
        return metrics.widthPixels / metrics.density;
    }

    public static float getCurrentDisplayDpiHeight() {
        DisplayMetrics metrics = getStaticApplicationContext().getResources().getDisplayMetrics();
        return metrics.heightPixels / metrics.density;
    }

    // Replaces any bars registered before. A null array and null entries are ignored. Weak
    // references let bars of destroyed screens be collected.
    public void setNetProgress(ProgressBar... view) {
        mNetProgress.clear();
        if(view != null) {
            for(ProgressBar p : view) {
                if(p !=null) mNetProgress.add(new WeakReference<>(p));
            }
        }
    }

    public void showNetProgress() {
        if(mNetProgress != null) {
            // Bars that have already been collected are skipped.
            for(WeakReference<ProgressBar> w : mNetProgress) {
                if(w.get() != null) w.get().setVisibility(View.VISIBLE);
            }
        }
    }

    public void hideNetProgress() {
        if(mNetProgress != null) {
            for(WeakReference<ProgressBar> w : mNetProgress)
                if(w.get() != null) w.get().setVisibility(View.INVISIBLE);
        }
    }

    public void runOnUiThread(Runnable runnable) {
        // Always posts, even when called on the main thread, so the runnable runs after the
        // current message instead of immediately.
        mHandler.post(runnable);
    }

    public void runOnUiThreadDelayed(Runnable runnable, long delay) {
        mHandler.postDelayed(runnable, delay);
    }

    protected abstract IResourceManager getResourceManager();
    // Delegates to the resource manager supplied by the subclass.
    public static IResourceManager RM() {
        return TheApp.getInstance().getResourceManager();
    }

    public abstract Analytics getAnalytics();

    public abstract String getGoogleDeveloperKey();
    public abstract String getUserAgentApp();

    @SuppressWarnings("deprecation")
    public static int getColorResId(int resId) {
        // Uses Context.getColor from API 23 and the deprecated Resources.getColor before that.
        // Both resolve the same resource id to a colour value.
        return isAPI23OrLater() ? getStaticApplicationContext().getColor(resId) :
                getStaticApplicationContext().getResources().getColor(resId)
        ;
    }

    @SuppressWarnings("deprecation")
    public static Drawable getDrawableResId(int resId) {
        return isAPI21OrLater() ? getStaticApplicationContext().getDrawable(resId) :
                getStaticApplicationContext().getResources().getDrawable(resId)
        ;
    }

    // Portrait defaults, used until onCreate measures the real display.
    private static int mDisplayWidth = 600;
    private static int mDisplayHeight = 800;
    private Handler mHandler;
    private ArrayList<WeakReference<ProgressBar>> mNetProgress = new ArrayList<>();

    private static WeakReference<FCActivity> mSavedContext = null;
    // Stays -1 until setSavedContext first records a time.
    private static long mLastRunTime = -1;

    public static void setSavedContext(FCActivity context) {
        mSavedContext = new WeakReference<>(context);
        mLastRunTime = System.currentTimeMillis();
    }

    public static FCActivity getSavedContext() {
        return mSavedContext == null ? null : mSavedContext.get();
    }

    public static long getLastRunTime() {
        return mLastRunTime;
    }

    public abstract void DeepLinkingHelper_initSession(Activity context, Uri intent);
    public abstract void firebase_sync();

    private Timer mTimer = null;

    public void updateUIMainScreen() {
        // The first call creates a Timer. Each later call made before it fires pushes the alarm
        // two seconds further. mTimer is cleared just before update runs, so a call made during or
        // after the update starts a new cycle.
        if(mTimer == null) {
            mTimer = new Timer(new Runnable() {
                public void run() {
                    mTimer = null;
                    TheApp.this.update();
                }
            });
        } else {
            mTimer.resetAlarm();
        }

    }

    private void update() {
        // Only a saved MainActivity is refreshed. A missing or collected activity, or any other
        // type, does nothing.
        FCActivity context = getSavedContext();
        if(context != null && context instanceof MainActivity) {
            ((MainActivity) context).updateUI();
        }
    }

    // Checks every UPDATE_TIMEOUT and reposts itself until the current time passes mAlarmTime.
    // Example: created at t=0, alarm at 2000. A reset at 1500 moves it to 3500. The check near
    // 2000 reposts, and the one near 4000 fires, so the delay can approach twice the timeout.
    private static class Timer implements Runnable {
        private static final long UPDATE_TIMEOUT = 2 * 1000L;
        private long mAlarmTime;
        private final Runnable mOnAlarm;

        public Timer(Runnable onAlarm) {
            mOnAlarm = onAlarm;
            mAlarmTime = System.currentTimeMillis() + UPDATE_TIMEOUT;
            getInstance().runOnUiThreadDelayed(this, UPDATE_TIMEOUT);
        }

        public void resetAlarm() {
            mAlarmTime = System.currentTimeMillis() + UPDATE_TIMEOUT;
        }

        @Override
        public void run() {
            // The comparison is strict, so a check landing exactly on the alarm time waits one
            // more period.
            if(System.currentTimeMillis() > mAlarmTime) mOnAlarm.run();
            else  getInstance().runOnUiThreadDelayed(this, UPDATE_TIMEOUT);
        }
    }

    public static int getVersionCode() {
        // Stays -1 when the package lookup fails.
        int v = -1;
        try {
            PackageInfo packageInfo = getStaticApplicationContext().getPackageManager().
                    getPackageInfo(getStaticApplicationContext().getPackageName(), 0);
            v = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return v;
    }

    // Opens the app's store page. If an installed activity's package starts with the listed
    // prefix, the intent is pinned to it. Otherwise the system resolves the intent. Afterwards the
    // choice is recorded through Prefs.ReviewInNextVersion.
    public static void gotoGooglePlay(Context context) {
        Intent i = new Intent(Intent.ACTION_VIEW,Uri.parse("http://market.android.com/details?id=" + context.getPackageName()));
        PackageManager m = context.getPackageManager();
        List<android.content.pm.ResolveInfo> rs = m.queryIntentActivities(i, 0);
        for(android.content.pm.ResolveInfo r : rs) {
            if (r.activityInfo.packageName.toLowerCase().startsWith("com.android.vending")) {
                i.setPackage(r.activityInfo.packageName);
                break;
            }
        }
        context.startActivity(i);
        Prefs p = new Prefs();
        p.ReviewInNextVersion();
    }

    public abstract void facebookLogout();

    public abstract void logout();

    public abstract void showLoginActivity(Activity context);
    public abstract void showLoginActivity(Context context, boolean active);
    public abstract void FacebookSdkInitializeIfNeed();

    public abstract IFirebaseStorage getFirebaseStorage();

    @SuppressWarnings("UnusedParameters")
    public abstract void addTopicToBranch(Context context, Topic topic);
    @SuppressWarnings("UnusedParameters")
    public abstract void Crashlytics_logException(Exception e);
    @SuppressWarnings("UnusedParameters")
    public abstract void Intercom_displayMessageComposer(String message);
    public abstract void Intercom_displayMessenger();
    public abstract void Intercom_handlePushMessage();
    // Stores weak references to both views. A null callback clears the previous one. Non-null
    // views are filled at once with the current counts from the Firebase storage.
    public void setStreakCountView(TextView sc, TextView pc, Runnable onStreakUpdate) {
        mStreakCount = new WeakReference<>(sc);
        mPeersCount = new WeakReference<>(pc);
        if(onStreakUpdate != null) mOnStreakUpdated = new WeakReference<>(onStreakUpdate);
        else mOnStreakUpdated = null;
        if(sc != null) sc.setText("" + TheApp.getInstance().getFirebaseStorage().cvStreakCount());
        if(pc != null) pc.setText("" + TheApp.getInstance().getFirebaseStorage().cvPeersStreak());
    }

    private WeakReference<Runnable> mOnStreakUpdated = null;
    private WeakReference<TextView> mStreakCount = null;
    private WeakReference<TextView> mPeersCount = null;
    public void runOnStreakUpdated() {
        // Does nothing when no callback was set or it has already been collected.
        if(mOnStreakUpdated == null) return;
        Runnable r = mOnStreakUpdated.get();
        if(r != null) r.run();
    }

    public TextView getStreakCountView() {
        return mStreakCount == null ? null : mStreakCount.get();
    }
    public TextView getPeersCountView() {
        return mPeersCount == null ? null : mPeersCount.get();
    }

}
