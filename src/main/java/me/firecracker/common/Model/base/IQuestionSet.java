/*
 * Describes a set of questions. It gives its kind, the list group it belongs to, and flags for
 * hiding results and allowing pausing. Its questions are reached as an array, by index or as a
 * single question. A set can be snoozed per assignment. The set reports its own sync and answered
 * state and lists the questions not yet synced.
 */
package me.firecracker.common.Model.base;

import java.util.ArrayList;

public interface IQuestionSet {

    public enum ListGroup {
        TodaysTasks,
        WeeklyTasks,
        AssignedThisWeek,
        SavedRefreshTasks,
    }

    public enum Kind {
        daily_review,
        daily_cv,
        get_ahead,
        get_ahead_cv,
        refresh,
        sss,
        daily_subject,
        weekly_diagnostic,
        exam,
        learn_topic,
        weekly_lecture,
        weekly_quiz,
        UNKNOWN,
    }

    ListGroup getListGroup();

    Kind getKind();

    boolean isKind(Kind... kind);

    int getId();

    boolean isHideResult();

    boolean isAllowPausing();

    int getQuestionsCount();

    IQuestion[] getQuestions();

    void snooze(int assignment_id);

    boolean canSnooze(int assignment_id);

    boolean isSynced();

    ArrayList<IQuestion> nonSyncedQuestionOccurrencesArray();

    IQuestion getSingleQuestion();

    IQuestion getQuestionByIndex(int mCurrentPosition);

    Boolean isAnswered();
}
