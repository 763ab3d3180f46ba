/*
 * Defines the app's analytics events and sends each one to four backends that subclasses
 * implement. Each public method except logout builds an AnalyticsEvent from a category, an action,
 * an optional label and an optional value. It then passes the event to trackEvent, which calls the
 * Google, Intercom, Answers and Segment hooks in that order. Some methods filter first:
 * question-review and assignment events are dropped for missing or unsuitable assignments, and
 * notification clicks need a signed-in user who has that assignment. Apart from Log.d output, the
 * class keeps no state.
 */
package me.firecracker.common.analytics;

import android.util.Log;

import me.firecracker.common.Model.User;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.analytics.AnalyticsEvent.AnalyticsEventAction;
import me.firecracker.common.analytics.AnalyticsEvent.AnalyticsEventCategory;
import me.firecracker.common.analytics.AnalyticsEvent.AnalyticsRateEventType;
import me.firecracker.common.analytics.AnalyticsEvent.ReadToMeUsedEventType;
import me.firecracker.common.analytics.AnalyticsEvent.SignType;

public abstract class Analytics {

    private static final String LOG_TAG = "Analytics";

    public abstract void logout();

    /**
     * Each hook receives the same event object from trackEvent; how it is sent is up to the
     * subclass.
     */
    protected abstract void trackGoogleEvent(AnalyticsEvent event);
    protected abstract void trackIntercomEvent(AnalyticsEvent event);
    protected abstract void trackAnswersEvent(AnalyticsEvent event);
    protected abstract void trackSegmentEvent(AnalyticsEvent event);

    /**
     * Sends one event to all four hooks in a fixed order. Nothing here catches exceptions, so one
     * thrown by a hook stops the hooks after it.
     */
    private void trackEvent(AnalyticsEvent event) {
        trackGoogleEvent(event);
        trackIntercomEvent(event);
        trackAnswersEvent(event);
        trackSegmentEvent(event);
    }

    public void trackStartQuestionReviewEvent(IQuestionSet assignment) {
        trackStartStopQuestionReview(assignment, true);
    }

    public void trackStopQuestionReviewEvent(IQuestionSet assignment) {
        trackStartStopQuestionReview(assignment, false);
    }

    /**
     * Shared body for start and stop. Nothing is sent for a null assignment or for one that is
     * already answered, so reviews of finished sets are not counted.
     */
    private void trackStartStopQuestionReview(IQuestionSet assignment, boolean start) {
        if (assignment == null || assignment.isAnswered())
            return;

        AnalyticsEventAction action;
        if (start) {
            action = AnalyticsEventAction.StartQuestionReview;
        } else {
            action = AnalyticsEventAction.StopQuestionReview;
        }

        Log.d(LOG_TAG, "trackStartStopQuestionReview action=" + action.name);
        AnalyticsEvent event = new AnalyticsEvent(
            AnalyticsEventCategory.QuestionReview,
            action,
            null,
            null
        );
        trackEvent(event);
    }

    /**
     * Maps the assignment kind to its completion action; for example, Kind.refresh sends
     * RefreshTaskComplete. A null kind, or any kind not listed here, sends nothing.
     */
    public void trackFinishAssignmentEvent(IQuestionSet assignment) {
        if (assignment == null)
            return;

        AnalyticsEventAction action = null;
        IQuestionSet.Kind kind = assignment.getKind();
        if (kind != null) {
            if (kind == IQuestionSet.Kind.sss) {
                action = AnalyticsEventAction.SSSTaskComplete;
            } else if (kind == IQuestionSet.Kind.daily_review) {
                action = AnalyticsEventAction.DailyReviewComplete;
            } else if (kind == IQuestionSet.Kind.get_ahead) {
                action = AnalyticsEventAction.GetAheadComplete;
            } else if (kind == IQuestionSet.Kind.refresh) {
                action = AnalyticsEventAction.RefreshTaskComplete;
            } else if (kind == IQuestionSet.Kind.daily_cv) {
                action = AnalyticsEventAction.AnswerDailyCV;
            } else if (kind == IQuestionSet.Kind.get_ahead_cv) {
                action = AnalyticsEventAction.AnswerGetAheadCV;
            }

            if (action != null) {
                Log.d(LOG_TAG, "trackFinishAssignmentEvent action=" + action.name);
                AnalyticsEvent event = new AnalyticsEvent(
                    AnalyticsEventCategory.QuestionReview,
                    action,
                    null,
                    null
                );
                trackEvent(event);
            }
        }
    }

    /**
     * Sends success as value 1 and failure as 0, with the sign-in type's enum name as the label.
     */
    public void trackLoginEvent(SignType sign_type, boolean success) {
        int i;
        if (success)
            i = 1;
        else
            i = 0;
        AnalyticsEvent event = new AnalyticsEvent(
            AnalyticsEventCategory.Auth,
            AnalyticsEventAction.Login,
            sign_type.name(),
            i
        );
        trackEvent(event);
    }

    public void trackCreateRefreshTaskEvent() {
        AnalyticsEvent event = new AnalyticsEvent(
            AnalyticsEventCategory.RefreshTask,
            AnalyticsEventAction.CreateRefreshTask,
            null,
            null
        );
        trackEvent(event);
    }

    /**
     * Finds the assignment through the current user from ServerAPI; if no user is signed in or the
     * id is unknown, no event is sent. This is the only event built with five arguments, with the
     * kind's name as the third.
     */
    public void trackLocalNotificationClickEvent(int assignment_id) {
        User user = ServerAPI.getInstance().getCurrentUser();
        if (user != null) {
            IQuestionSet assignment = user.getAssignmentById(assignment_id);
            if (assignment != null) {
                IQuestionSet.Kind kind = assignment.getKind();
                AnalyticsEvent event = new AnalyticsEvent(
                    AnalyticsEventCategory.LocalNotification,
                    AnalyticsEventAction.LocalNotificationClick,
                    kind.name(),
                    null,
                    null
                );
                trackEvent(event);
            }
        }
    }

    /**
     * Sends one event per toggle; the action records the new state, and there is no label or
     * value.
     */
    public void trackNightModeEvent(boolean isNight) {
        AnalyticsEventAction action;
        if (isNight) {
            action = AnalyticsEventAction.NightModeOn;
        } else {
            action = AnalyticsEventAction.NightModeOff;
        }

        AnalyticsEvent event = new AnalyticsEvent(
            AnalyticsEventCategory.NightMode,
            action,
            null,
            null
            );
        trackEvent(event);
    }

    public void trackShareEvent() {
        AnalyticsEvent event = new AnalyticsEvent(
            AnalyticsEventCategory.Share,
            AnalyticsEventAction.Share,
            null,
            null
        );
        trackEvent(event);
    }

    /**
     * The label carries the sign-up method's enum name. Begin and finish events share the SignUp
     * category and differ only in action.
     */
    public void trackBeginSignUpEvent(SignType sign_type) {
        AnalyticsEvent event = new AnalyticsEvent(
            AnalyticsEventCategory.SignUp,
            AnalyticsEventAction.BeginSignUp,
            sign_type.name(),
            null
        );
        Log.d(LOG_TAG, "trackBeginSignUpEvent AnalyticsEvent=" + event.toString());
        trackEvent(event);
    }

    public void trackFinishSignUpEvent(SignType sign_type) {
        AnalyticsEvent event = new AnalyticsEvent(
                AnalyticsEventCategory.SignUp,
                AnalyticsEventAction.FinishSignUp,
                sign_type.name(),
                null
        );
        Log.d(LOG_TAG, "trackFinishSignUpEvent AnalyticsEvent=" + event.toString());
        trackEvent(event);
    }

    public void markTopicsButtonClickEvent() {
        AnalyticsEvent event = new AnalyticsEvent(
            AnalyticsEventCategory.StudySomethingSpecific,
            AnalyticsEventAction.MarkTopicsButtonClick,
            null,
            null
        );
        Log.d(LOG_TAG, "markTopicsButtonClickEvent AnalyticsEvent=" + event.toString());
        trackEvent(event);
    }

    /**
     * Marks 1, 2 and 3 send Mark with the label urgent, current or past. Any other value, such as
     * 0, sends Unmark with no label.
     */
    public void markChangedEvent(int mark) {
        AnalyticsEventAction action = AnalyticsEventAction.Mark;
        String tag = null;
        if (mark == 1) {
            tag = "urgent";
        } else if (mark == 2) {
            tag = "current";
        } else if (mark == 3) {
            tag = "past";
        } else {
            action = AnalyticsEventAction.Unmark;
        }

        AnalyticsEvent event = new AnalyticsEvent(
            AnalyticsEventCategory.StudySomethingSpecific,
            action,
            tag,
            null
        );
        Log.d(LOG_TAG, "markChangedEvent AnalyticsEvent=" + event.toString());
        trackEvent(event);
    }

    /**
     * The label is the type's name field, not its enum name() as used for sign-in types.
     */
    public void trackTTSEvent(ReadToMeUsedEventType event_type) {
        AnalyticsEvent event = new AnalyticsEvent(
            AnalyticsEventCategory.ReadToMe,
            AnalyticsEventAction.ReadToMeUsed,
                event_type.name,
                null
        );
        trackEvent(event);
    }

    /**
     * The rating itself is sent as the event value, with the rating type's name field as the
     * label.
     */
    public void trackRateEvent(int rate, AnalyticsRateEventType type) {
        AnalyticsEvent event = new AnalyticsEvent(
                AnalyticsEventCategory.Rate,
                AnalyticsEventAction.Rate,
                type.name,
                rate
        );
        trackEvent(event);
    }

    /**
     * The annotation events (citation view, and note view, create, edit and delete) share the
     * Annotations category and carry no label or value.
     */
    public void trackCitationView() {
        AnalyticsEvent event = new AnalyticsEvent (
                AnalyticsEventCategory.Annotations,
                AnalyticsEventAction.CitationView,
                null,
                null
        );
        trackEvent(event);
    }

    public void trackNoteView() {
        AnalyticsEvent event = new AnalyticsEvent (
            AnalyticsEventCategory.Annotations,
            AnalyticsEventAction.NoteView,
            null,
            null
        );
        trackEvent(event);
    }

    public void trackNoteCreate() {
        AnalyticsEvent event = new AnalyticsEvent (
            AnalyticsEventCategory.Annotations,
            AnalyticsEventAction.NoteCreate,
            null,
            null
        );
        trackEvent(event);
    }

    public void trackNoteEdit() {
        AnalyticsEvent event = new AnalyticsEvent (
            AnalyticsEventCategory.Annotations,
            AnalyticsEventAction.NoteEdit,
            null,
            null
        );
        trackEvent(event);
    }

    public void trackNoteDelete() {
        AnalyticsEvent event = new AnalyticsEvent (
            AnalyticsEventCategory.Annotations,
            AnalyticsEventAction.NoteDelete,
            null,
            null
        );
        trackEvent(event);
    }

    /**
     * The exam session and block events share the Exam category, differ only in action and carry
     * no label or value.
     */
    public void trackCreateExamSessionEvent() {
        AnalyticsEvent event = new AnalyticsEvent (
            AnalyticsEventCategory.Exam,
            AnalyticsEventAction.CreateExamSession,
            null,
            null
        );
        trackEvent(event);
    }

    public void trackExamBlockCompleteEvent() {
        AnalyticsEvent event = new AnalyticsEvent (
            AnalyticsEventCategory.Exam,
            AnalyticsEventAction.ExamBlockComplete,
            null,
            null
        );
        trackEvent(event);
    }

    public void trackExamBlockPausedEvent() {
        AnalyticsEvent event = new AnalyticsEvent (
            AnalyticsEventCategory.Exam,
            AnalyticsEventAction.ExamBlockPaused,
            null,
            null
        );
        trackEvent(event);
    }

    public void trackExamBlockResumedEvent() {
        AnalyticsEvent event = new AnalyticsEvent (
            AnalyticsEventCategory.Exam,
            AnalyticsEventAction.ExamBlockResumed,
            null,
            null
        );
        trackEvent(event);
    }

    public void trackExamBlockStartedEvent() {
        AnalyticsEvent event = new AnalyticsEvent (
            AnalyticsEventCategory.Exam,
            AnalyticsEventAction.ExamBlockStarted,
            null,
            null
        );
        trackEvent(event);
    }

    /**
     * Citation clicks differ in category as well as action, so the two kinds of source are counted
     * under separate categories.
     */
    public void trackWkCitationClickEvent() {
        AnalyticsEvent event = new AnalyticsEvent (
            AnalyticsEventCategory.WKHealthLibraryCitation,
            AnalyticsEventAction.WkHealthLibraryClick,
            null,
            null
        );
        trackEvent(event);
    }

    public void trackNonWkCitationClickEvent() {
        AnalyticsEvent event = new AnalyticsEvent (
            AnalyticsEventCategory.NonWKHealthLibraryCitation,
            AnalyticsEventAction.NonWkHealthLibraryClick,
            null,
            null
        );
        trackEvent(event);
    }

}
