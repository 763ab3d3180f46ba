/*
 * Connects the shared TheApp base to Daily Review's own pieces: its resource manager, analytics
 * instance, player key and user-agent name. It also forwards directly to the Facebook login,
 * Firebase storage, Branch, Crashlytics and Intercom libraries. init stores the resource manager
 * in mResourceManager, and getResourceManager only returns that field, so the getter depends on
 * init having run. The sign-in screen is opened either for a result tagged with LOGIN_REQUEST_ID
 * or as a new task, depending on the caller's context.
 */
package me.firecracker.dailyreview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;

import io.branch.referral.Branch;
import io.intercom.android.sdk.Intercom;

import me.firecracker.common.DeepLinkingHelper;
import me.firecracker.common.IResourceManager;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.FirebaseStorage;
import me.firecracker.common.Network.IFirebaseStorage;
import me.firecracker.common.TheApp;
import me.firecracker.common.analytics.Analytics;
import me.firecracker.common.analytics.DailyReviewAnalytics;
import me.firecracker.common.ui.DRLoginActivity;

/**
 * The Daily Review application: joins the shared code to this app's resources and services.
 */
public class DailyReviewApp extends TheApp {
    /**
     * Request code of the sign-in screen; MainActivity starts its own set-up on RESULT_OK for it.
     */
    public static final int LOGIN_REQUEST_ID = 2011;
    /**
     * Key for the YouTube player; the stand-in player takes any key.
     */
    private static final String GOOGLE_DEVELOPER_KEY = "dailyreview-youtube";

    @Override
    protected void init() {
        // Creates the manager that getResourceManager hands out afterwards. It holds no state, so
        // creating it again would change nothing.
        mResourceManager = new DRResourceManager();
    }

    @Override
    protected IResourceManager getResourceManager() {
        return mResourceManager;
    }

    @Override
    public Analytics getAnalytics() {
        return DailyReviewAnalytics.getInstance();
    }

    @Override
    public String getGoogleDeveloperKey() {
        return GOOGLE_DEVELOPER_KEY;
    }

    @Override
    public String getUserAgentApp() {
        // Fixed app name sent to the shared code for building the user agent.
        return "dailyreview";
    }

    @Override
    public void DeepLinkingHelper_initSession(Activity context, Uri intent) {
        DeepLinkingHelper.initSession(context, intent);
    }

    @Override
    public void firebase_sync() {
        getFirebaseStorage().sync();
    }

    @Override
    public void facebookLogout() {
        LoginManager.getInstance().logOut();
    }

    @Override
    public void logout() {
        // Sign-out goes through facebookLogout, so overriding that method changes what logout does
        // as well.
        facebookLogout();
    }

    @Override
    public void showLoginActivity(Activity context) {
        // Uses LOGIN_REQUEST_ID as the request code, so the calling activity can tell the sign-in
        // result apart in onActivityResult.
        context.startActivityForResult(new Intent(context, DRLoginActivity.class), LOGIN_REQUEST_ID);
    }

    /**
     * active: the context is an activity in front, which gets the result; otherwise the sign-in
     * screen starts in a new task.
     */
    @Override
    public void showLoginActivity(Context context, boolean active) {
        // Only an activity can receive a result. A service or application context takes the else
        // branch even when active is true.
        if (active && context instanceof Activity) {
            showLoginActivity((Activity) context);
        } else {
            // Android rejects starting an activity from a non-activity context unless
            // FLAG_ACTIVITY_NEW_TASK is set.
            context.startActivity(new Intent(context, DRLoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }

    @Override
    public void FacebookSdkInitializeIfNeed() {
        // The check keeps repeated calls from initializing the SDK a second time. The application
        // context avoids holding on to any screen.
        if (!FacebookSdk.isInitialized()) FacebookSdk.sdkInitialize(getApplicationContext());
    }

    @Override
    public IFirebaseStorage getFirebaseStorage() {
        return FirebaseStorage.getInstance();
    }

    @Override
    public void addTopicToBranch(Context context, Topic topic) {
        // Registers the topic under the type "topic", keyed by its id and path. A null topic
        // throws here.
        Branch.getInstance().addContent("topic", topic.getId(), topic.getPath());
    }

    @Override
    public void Crashlytics_logException(Exception e) {
        Crashlytics.logException(e);
    }

    @Override
    public void Intercom_displayMessageComposer(String message) {
        Intercom.client().displayMessageComposer(message);
    }

    @Override
    public void Intercom_displayMessenger() {
        Intercom.client().displayMessenger();
    }

    @Override
    public void Intercom_handlePushMessage() {
        Intercom.client().handlePushMessage();
    }
}
