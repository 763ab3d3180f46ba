/*
 * Sends each AnalyticsEvent to four back ends, Firebase, Intercom, Crashlytics Answers and
 * Segment, through overrides of the Analytics tracking hooks. The singleton's constructor
 * identifies the current user with Intercom, Firebase, Crashlytics and Segment, and it does this
 * only once. If no user is logged in at that moment, nobody is identified and mFirebaseAnalytics
 * stays null, so Firebase events are dropped for the whole life of the instance. All four back
 * ends name the event with eventAction(), but each one receives a different set of extra fields.
 * logout resets only Intercom.
 */
package me.firecracker.common.analytics;

import android.os.Bundle;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import me.firecracker.common.Model.User;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.TheApp;

public class DailyReviewAnalytics extends Analytics {
    private static final String LOG_TAG = "DailyReviewAnalytics";
    /**
     * Created lazily without synchronization; the first getInstance() call fixes which user, if
     * any, is identified.
     */
    private static DailyReviewAnalytics mInstance = null;
    /**
     * Set only when a user existed at construction; trackGoogleEvent checks it for null before
     * use.
     */
    private FirebaseAnalytics mFirebaseAnalytics;

    public static DailyReviewAnalytics getInstance() {
        if (mInstance == null) {
            mInstance = new DailyReviewAnalytics();
        }
        return mInstance;
    }

    public DailyReviewAnalytics() {
        if(ServerAPI.getInstance().getCurrentUser() != null) {
            User user = ServerAPI.getInstance().getCurrentUser();
            Intercom.client().registerIdentifiedUser(new Registration().withUserId("" + user.getId()));
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(TheApp.getStaticApplicationContext());
            mFirebaseAnalytics.setUserId("" + user.getId());
            Crashlytics.setUserIdentifier("" + user.getId());
            // The user's login is passed as the email address to Crashlytics here and to Segment
            // below.
            Crashlytics.setUserEmail(user.getLogin());
            com.segment.analytics.Analytics.with(TheApp.getStaticApplicationContext()).identify(""+user.getId(), new Traits().putEmail(user.getLogin()), null);
        }
    }

    @Override
    public void logout() {
        Intercom.client().reset();
    }

    @Override
    protected void trackGoogleEvent(AnalyticsEvent event) {
        Log.i(LOG_TAG, "GoogleAnalytics event tracked:"+event.toString());
        // The log line is written even when the event is then dropped; a null action must stop
        // here, since eventAction() would throw on it.
        if(event.action == null || mFirebaseAnalytics == null)
            return;

        Bundle bundle = new Bundle();
        // Firebase gets only the label, as item name, and the value, as a string; the category is
        // not sent. For example, label "t1" with value 3 logs the event name with item name "t1"
        // and value "3".
        if(event.label != null)
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, event.label);
        if(event.value != null)
            bundle.putString(FirebaseAnalytics.Param.VALUE, ""+event.value);

        mFirebaseAnalytics.logEvent(event.eventAction(), bundle);
    }

    @Override
    protected void trackIntercomEvent(AnalyticsEvent event) {
        if(event.action == null)
            return;
        Log.i(LOG_TAG, "Intercom event tracked: "+event.toString());
        // Intercom receives only the event name, with no label, value or category.
        Intercom.client().logEvent(event.eventAction());
    }

    @Override
    protected void trackAnswersEvent(AnalyticsEvent event) {
        // Requires a non-null action, as eventAction() reads it directly and this method does not
        // check it first.
        CustomEvent customEvent = new CustomEvent(event.eventAction());

        if(event.category != null) {
            customEvent.putCustomAttribute("category", event.category.name);
        }
        if(event.label != null) {
            customEvent.putCustomAttribute("label", event.label);
        }
        if(event.value != null) {
            // The value is passed as a number here, whereas the Firebase path sends it as a
            // string.
            customEvent.putCustomAttribute("value", event.value);
        }

        Answers.getInstance().logCustom(customEvent);
    }

    @Override
    protected void trackSegmentEvent(AnalyticsEvent event) {
        Properties pr = new Properties();
        if(event.category != null) {
            // putValue returns the Properties instance, and the result is assigned back so the
            // chain is kept.
            pr = pr.putValue("category", event.category.name);
        }
        if(event.label != null) {
            pr = pr.putValue("label", event.label);
        }
        if(event.value != null) {
            pr = pr.putValue("value", event.value);
        }

        com.segment.analytics.Analytics.with(TheApp.getStaticApplicationContext()).track(event.eventAction(), pr);
    }
}
