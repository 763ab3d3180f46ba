/*
 * Models one analytics event as a category, an action, an optional sub-action, a label and a
 * numeric value. Each enum constant carries, in its public name field, the string that is sent to
 * the tracking back ends. The protected constructors are used by same-package code and subclasses
 * to build events. The trackers read the protected fields directly and call eventAction() to get
 * the event name. toString prints only the fields that are non-null and is used for logging.
 */
package me.firecracker.common.analytics;

public class AnalyticsEvent {

    /**
     * Each constant keeps its string form in the public name field; the enum's own final name()
     * method still returns the constant's identifier, so code must read the field to get the
     * hyphenated form.
     */
    public enum AnalyticsRateEventType {
        Local("local"),
        SendMessage("send-message"),
        AppStore("app-store");

        public String name;

        AnalyticsRateEventType(String name) {
            this.name = name;
        }
    }

    public enum ReadToMeUsedEventType {
        topic("topic"),
        question_review("question-review");

        public String name;

        ReadToMeUsedEventType(String name) {
            this.name = name;
        }
    }

    public enum SignType {
        email,
        facebook
    }

    /**
     * These strings become the event name sent to every back end, through eventAction(); the last
     * two constants have no "ar:" prefix, unlike the rest.
     */
    protected enum AnalyticsEventAction {
        StartQuestionReview("ar:start-question-review"),
        StopQuestionReview("ar:stop-question-review"),
        DailyReviewComplete("ar:daily-review-complete"),
        RefreshTaskComplete("ar:refresh-complete"),
        SSSTaskComplete("ar:sss-complete"),
        GetAheadComplete("ar:get-ahead-complete"),
        AnswerDailyCV("ar:answer-daily-cv"),
        AnswerGetAheadCV("ar:get-ahead-cv-complete"),
        Login("ar:login"),
        NightModeOn("ar:night-mode-on"),
        NightModeOff("ar:night-mode-off"),
        Share("ar:share"),
        CreateRefreshTask("ar:create-refresh-task"),
        LocalNotificationClick("ar:local-notification-click"),
        BeginSignUp("ar:begin-sign-up"),
        FinishSignUp("ar:finish-sign-up"),
        MarkTopicsButtonClick("ar:mark-topics-button-click"),
        Mark("ar:mark"),
        Unmark("ar:unmark"),
        ReadToMeUsed("ar:read-to-me-used"),
        Rate("ar:rate"),
        CitationView("ar:view-citations"),
        NoteView("ar:view-annotations"),
        NoteCreate("ar:create-annotation"),
        NoteEdit("ar:update-annotation"),
        NoteDelete("ar:delete-annotation"),
        CreateExamSession("ar:create-exam-session"),
        ExamBlockComplete("ar:exam_block_complete"),
        ExamBlockPaused("ar:exam_block_paused"),
        ExamBlockResumed("ar:exam_block_resumed"),
        ExamBlockStarted("ar:exam_block_started"),
        WkHealthLibraryClick("wk-health-library-click"),
        NonWkHealthLibraryClick("non-wk-health-library-click");

        public String name;

        AnalyticsEventAction(String name) {
            this.name = name;
        }
    }

    /**
     * Category strings are never part of the event name; they are sent only as a separate
     * "category" attribute by the Answers and Segment trackers.
     */
    protected enum AnalyticsEventCategory {
        QuestionReview("question-review"),
        Auth("authentication"),
        RefreshTask("refresh-task"),
        LocalNotification("local-notification"),
        NightMode("night-mode"),
        Share("share"),
        SignUp("sign-up"),
        StudySomethingSpecific("study-something-specific"),
        ReadToMe("read-to-me"),
        Rate("rate"),
        Annotations("ugc"),
        Exam("exam"),
        WKHealthLibraryCitation("WKHealthLibraryCitation"),
        NonWKHealthLibraryCitation("NonWKHealthLibraryCitation");

        public String name;

        AnalyticsEventCategory(String name) {
            this.name = name;
        }
    }

    protected AnalyticsEventCategory category;
    protected AnalyticsEventAction action;
    /**
     * Optional suffix appended to the action name by eventAction(); null means no suffix.
     */
    protected String sub_action;
    protected String label;
    /**
     * Boxed so that null can mean "no value"; each tracker skips a null value instead of sending
     * zero.
     */
    protected Integer value;

    /**
     * Used for events without a sub-action; it delegates with sub_action set to null.
     */
    protected AnalyticsEvent(AnalyticsEventCategory category, AnalyticsEventAction action, String label, Integer value) {
        this(category, action, null, label, value);
    }

    protected AnalyticsEvent(AnalyticsEventCategory category, AnalyticsEventAction action, String sub_action, String label, Integer value) {
        this.category = category;
        this.action = action;
        this.sub_action = sub_action;
        this.label = label;
        this.value = value;
    }

    /**
     * Requires a non-null action, because its name is read without a check. For example, action
     * Mark with sub_action "x" gives "ar:mark-x", and with sub_action null it gives just
     * "ar:mark".
     */
    protected String eventAction() {
        String result = action.name;
        if(sub_action!=null)
            result += "-"+sub_action;
        return result;
    }

    @Override
    public String toString() {
        // Each present field is followed by a comma, so the output always ends ",};" when any
        // field is set. For example, category Rate with value 5 gives
        // "AnalyticsEvent{category:rate,value:5,};", and with no fields set it gives
        // "AnalyticsEvent{};".
        String result = "AnalyticsEvent{";
        if(category!=null)
            result += "category:"+category.name+",";
        if(action!=null)
            result += "action:"+action.name+",";
        if(sub_action!=null)
            result += "sub_action:"+sub_action+",";
        if(label!=null)
            result += "label:"+label+",";
        if(value!=null)
            result += "value:" + value+",";
        result += "};";
        return result;
    }
}
