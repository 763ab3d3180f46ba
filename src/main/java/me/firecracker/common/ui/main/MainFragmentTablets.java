/*
 * Tablet main screen for today's assignments. It inflates a landscape or portrait layout and wires
 * the task list, the round progress ring, the date label, the message panel and the update and
 * add-subject buttons. updateUI is the shared refresh: it runs at the end of onCreateView through
 * updateNightMode, from showMarkTopicsPanel, and from the host activity through the IMainFragment
 * interface. A tapped task either replaces the fragment_view container with a details fragment
 * chosen by assignment kind, loads an exam first for quiz kinds, or opens a separate activity. The
 * host is always cast to MainActivity, which owns the data reload calls and the sliding navigation
 * pane that back presses open.
 */
package me.firecracker.common.ui.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.User;
import me.firecracker.common.Model.UserDate;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.exam.Exam;
import me.firecracker.common.Model.exam.ExamBlockSession;
import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.Model.refresh.AssignmentProgressValue;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Network.SignUpDetails;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.IBackPressed;
import me.firecracker.common.ui.INightContainer;
import me.firecracker.common.ui.RoundProgressBar;
import me.firecracker.common.ui.details.OpenAssignmentActivity;
import me.firecracker.common.ui.details.daily_cv.DailyCVDetailsFragment;
import me.firecracker.common.ui.details.learn_topics.LearnTopicsFragment;
import me.firecracker.common.ui.details.lecture.LectureDetailsFragment;
import me.firecracker.common.ui.details.questions.ReviewAssignmentDetailsFragment;
import me.firecracker.common.ui.details.quiz.WeeklyQuizDetailsFragment;
import me.firecracker.common.ui.exam.scorecard.ScorecardActivity;
import me.firecracker.common.ui.views.ScreenHeader;
import me.firecracker.common.utils.NetworkUtils;

public class MainFragmentTablets extends Fragment implements INightContainer, IMainFragment, IBackPressed
{
    private View rootView;
    private RoundProgressBar mRoundProgressBar;
    private ScreenHeader mScreenHeader;
    private TaskList mTaskList;
    private boolean isMarkTopicsPanel = false;
    private TextView mCurrentTaskDate;
    private View mMessagePanel;
    private View mAddSubjectButton;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Both layouts must contain every id looked up below, because only the screen header
        // lookup depends on orientation; any other missing view would fail at its
        // setOnClickListener call.
        if (TheApp.isLandscapeOrientation())
        {
            rootView = inflater.inflate(TheApp.RM().get_layout_content_main_tablet_landscape(), container, false);
        }
        else
        {
            rootView = inflater.inflate(TheApp.RM().get_layout_content_main_tablet_portrait(), container, false);
        }

        // The network progress bar from whichever layout was inflated is handed to the application
        // object, so each new view replaces the one registered before.
        TheApp.getInstance().setNetProgress((ProgressBar)rootView.findViewById(TheApp.RM().get_net_progress()));
        mTaskList = (TaskList) rootView.findViewById(R.id.task_list);

        // Only landscape looks up the screen header, so in portrait mScreenHeader stays null and
        // updateUI skips the header progress.
        if (TheApp.isLandscapeOrientation())
        {
            mScreenHeader = (ScreenHeader) rootView.findViewById(R.id.screen_header);
            if (mScreenHeader != null)
            {
                mScreenHeader.setVerticalMirrored(true);
            }
        }

        mCurrentTaskDate = (TextView)rootView.findViewById(TheApp.RM().get_id_current_task_date());
        mRoundProgressBar = (RoundProgressBar) rootView.findViewById(TheApp.RM().get_id_round_progress());

        mTaskList.setOnTaskClicked(new TaskList.OnTaskClicked()
        {
            @Override
            public void onTaskClicked(Assignment assignment)
            {
                onTodayTaskClicked(assignment);
            }
        });
        // Tapping the progress ring asks the host to reload assignments from the server; the null
        // check covers a tap that arrives after the fragment has left its activity.
        mRoundProgressBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (getActivity() != null)
                {
                    ((MainActivity)getActivity()).updateAssignmentsFromServer(null);
                }
            }
        });

        rootView.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNavigationPane();
            }
        });

        mMessagePanel = rootView.findViewById(TheApp.RM().get_id_message_panel());
        final View update_task_button = rootView.findViewById(TheApp.RM().get_id_update_task_button());
        // The button is swapped for a spinner while updateTask runs; the Runnable restores it in
        // both the success and the error listener, so a failed request does not leave the spinner
        // showing.
        update_task_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The spinner is looked up on each click rather than cached, so it is found in
                // whichever view rootView currently holds.
                final View update_task_progress = rootView.findViewById(TheApp.RM().get_id_update_task_progress());
                update_task_button.setVisibility(View.GONE);
                update_task_progress.setVisibility(View.VISIBLE);
                updateTask(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        update_task_button.setVisibility(View.VISIBLE);
                        update_task_progress.setVisibility(View.GONE);
                    }
                });
            }
        });
        View update_task_cancel = rootView.findViewById(TheApp.RM().get_id_update_task_cancel());
        update_task_cancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                clearUpdateTaskPanel();
            }
        });

        mAddSubjectButton = rootView.findViewById(TheApp.RM().get_id_add_subject_button());
        mAddSubjectButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                User user = User.getCurrentUser();
                if (user != null)
                {
                    SignUpDetails.TestKind test = user.getTestKind();
                    String scorecard = user.getScorecardObject();
                    // The short-circuit skips the connectivity check when a scorecard is already
                    // stored for the user; with no stored scorecard and no connection, nothing is
                    // requested.
                    if (scorecard != null || NetworkUtils.checkInternetAndShowMessage(MainFragmentTablets.this.getContext()))
                    {
                        // The user's test kind is turned into the scorecard ids to request, and
                        // ScorecardActivity is opened from the response listener; no error
                        // listener is passed here.
                        ServerAPI.getInstance().getScorecard(SignUpDetails.TestKind.getScorecardIds(test), new ServerAPI.OnResponseListener()
                        {
                            @Override
                            public void OnResponse(boolean isOk, Object someobj)
                            {
                                ScorecardActivity.show(MainFragmentTablets.this.getActivity());
                            }
                        });
                    }
                }
            }
        });

        // Runs last because updateNightMode ends with updateUI, which needs every field above
        // already assigned.
        updateNightMode();
        return rootView;
    }

    // нажали на кнопку отмены
    public void clearUpdateTaskPanel()
    {
        // Cancelling hides nothing here; the host's updateUI rebuilds the screen, which is
        // expected to bring the panels back to their normal state.
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null)
            activity.updateUI();
    }

    /**
     * On success the host reloads its data before onFinish runs; on an error response the HTTP
     * code is ignored and only onFinish runs; a null onFinish is allowed in both paths.
     */
    public void updateTask(final Runnable onFinish)
    {
        ServerAPI.getInstance().updateAssignments(new ServerAPI.OnResponseListener()
        {
            @Override
            public void OnResponse(boolean isOk, Object someobj)
            {
                if (isOk)
                {
                    MainActivity activity = (MainActivity) getActivity();
                    if (activity != null)
                    {
                        activity.updateData(null);
                    }
                }
                if (onFinish != null)
                    onFinish.run();
            }
        }, new ServerAPI.OnErrorResponseListener()
        {
            @Override
            public void OnErrorResponse(int http_rc)
            {
                if (onFinish != null)
                    onFinish.run();
            }
        });
    }


    private void setupAddSubjectButton()
    {
        // Visibility follows the current user's DTP mode on each updateUI; with no user or no
        // button the visibility is left unchanged.
        if (mAddSubjectButton != null && User.getCurrentUser() != null)
        {
            mAddSubjectButton.setVisibility(User.getCurrentUser().isDTPMode() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Kinds are tested in order and the first match wins, e.g. daily_cv opens
     * DailyCVDetailsFragment, weekly_quiz goes through the exam load, and any kind not listed
     * falls through to OpenAssignmentActivity.
     */
    private void onTodayTaskClicked(Assignment assignment)
    {
        if (assignment.isKind(IQuestionSet.Kind.daily_review, IQuestionSet.Kind.get_ahead, IQuestionSet.Kind.refresh))
        {
            try
            {
                final FragmentManager man = getFragmentManager();
                FragmentTransaction fragmentTransaction = man.beginTransaction();
                ReviewAssignmentDetailsFragment fr = new ReviewAssignmentDetailsFragment();
                // commit() only schedules the transaction, so show() hands the assignment to the
                // new fragment before it is attached; an IllegalStateException, such as a commit
                // after the state was saved, is caught and the tap has no effect.
                fragmentTransaction.replace(R.id.fragment_view, fr);
                fragmentTransaction.commit();
                fr.show(assignment);
            }
            catch (IllegalStateException e)
            {

            }
        }
        else if (assignment.isKind(IQuestionSet.Kind.daily_cv, IQuestionSet.Kind.get_ahead_cv))
        {
            try
            {
                final FragmentManager man = getFragmentManager();
                FragmentTransaction fragmentTransaction = man.beginTransaction();
                DailyCVDetailsFragment fr = new DailyCVDetailsFragment();
                fragmentTransaction.replace(R.id.fragment_view, fr);
                fragmentTransaction.commit();
                fr.show(assignment);
            }
            catch (IllegalStateException e)
            {

            }
        }
        else if (assignment.isKind(IQuestionSet.Kind.learn_topic))
        {
            try
            {
                final FragmentManager man = getFragmentManager();
                FragmentTransaction fragmentTransaction = man.beginTransaction();
                LearnTopicsFragment fr = new LearnTopicsFragment();
                fragmentTransaction.replace(R.id.fragment_view, fr);
                fragmentTransaction.commit();
                fr.show(assignment);
            }
            catch (IllegalStateException e)
            {

            }
        }
        else if (assignment.isKind(IQuestionSet.Kind.weekly_lecture))
        {
            try
            {
                final FragmentManager man = getFragmentManager();
                FragmentTransaction fragmentTransaction = man.beginTransaction();
                LectureDetailsFragment fr = new LectureDetailsFragment();
                fragmentTransaction.replace(R.id.fragment_view, fr);
                fragmentTransaction.commit();
                fr.show(assignment);
            }
            catch (IllegalStateException e)
            {

            }
        }
        else if (assignment.isKind(IQuestionSet.Kind.weekly_diagnostic, IQuestionSet.Kind.daily_subject, IQuestionSet.Kind.weekly_quiz))
        {
            // These kinds need their exam loaded first, so the details fragment is created only in
            // the asynchronous callback.
            showWaitProgress(true);
            ExamStore.getInstance().loadExamForAssignment(assignment, new ExamStore.OnQuizCallback()
            {
                @Override
                public void onQuizExam(Exam exam, Assignment assignment, boolean isOk)
                {
                    showWaitProgress(false);

                    if (isOk)
                    {
                        try
                        {
                            final FragmentManager man = getFragmentManager();
                            // The callback can arrive after the fragment has been detached, when
                            // there is no fragment manager, so it returns without opening
                            // anything.
                            if (man == null)
                                return;
                            FragmentTransaction fragmentTransaction = man.beginTransaction();
                            WeeklyQuizDetailsFragment fr = new WeeklyQuizDetailsFragment();
                            fragmentTransaction.replace(R.id.fragment_view, fr);
                            fragmentTransaction.commit();
                            // A whole exam is shown by its exam id with -1 in the block position;
                            // onQuizBlock below does the reverse, passing -1 for the exam and the
                            // block session id.
                            fr.show(assignment, exam.getId(), -1);
                        }
                        catch (IllegalStateException e)
                        {

                        }
                    }
                }

                @Override
                public void onQuizBlock(ExamBlockSession blockSession, Assignment assignment, boolean isOk)
                {
                    showWaitProgress(false);

                    if (isOk)
                    {
                        try
                        {
                            final FragmentManager man = getFragmentManager();
                            if (man == null)
                                return;
                            FragmentTransaction fragmentTransaction = man.beginTransaction();
                            WeeklyQuizDetailsFragment fr = new WeeklyQuizDetailsFragment();
                            fragmentTransaction.replace(R.id.fragment_view, fr);
                            fragmentTransaction.commit();
                            fr.show(assignment, -1, blockSession.getId());
                        }
                        catch (IllegalStateException e)
                        {

                        }
                    }
                }
            });
        }
        else
        {
            OpenAssignmentActivity.show(getActivity(), assignment);
        }
    }

    private void showWaitProgress(boolean show)
    {
    }

    @Override
    public void updateUI()
    {
        // Without an activity nothing is refreshed. The list panel is shown only when there are
        // more than one assignment: with exactly one, the panel and list are hidden but that
        // single assignment still feeds the progress ring and the date.
        if (getActivity() != null)
        {
            if (ServerAPI.getInstance().getCurrentUser() != null && ServerAPI.getInstance().getCurrentUser().getAssignments() != null && ServerAPI.getInstance().getCurrentUser().isTodayAssignmentsExists())
            {
                ArrayList<Assignment> assignments = ServerAPI.getInstance().getCurrentUser().getAssignments();
                if (assignments.size() > 1)
                {
                    if (rootView != null)
                    {
                        View tasklist_panel = rootView.findViewById(TheApp.RM().get_id_tasklist_panel());
                        if (tasklist_panel != null)
                            tasklist_panel.setVisibility(View.VISIBLE);
                    }
                    if (mTaskList != null)
                    {
                        mTaskList.setVisibility(View.VISIBLE);
                        mTaskList.updateUI(assignments);
                    }
                    // The height is recomputed through mUpdateTaskListHeight, which keeps
                    // rescheduling itself until the list reports success.
                    TheApp.getInstance().runOnUiThread(mUpdateTaskListHeight);
                }
                else
                {
                    if (rootView != null)
                    {
                        View tasklist_panel = rootView.findViewById(TheApp.RM().get_id_tasklist_panel());
                        if (tasklist_panel != null)
                            tasklist_panel.setVisibility(View.GONE);
                    }
                    if (mTaskList != null)
                    {
                        mTaskList.setVisibility(View.GONE);
                    }
                }
                if (assignments != null)
                {
                    // отсчет прогресса всех заданий дня
                    AssignmentProgressValue progress = new AssignmentProgressValue();
                    // Progress of all non-null assignments is summed into three buckets, skipping
                    // daily_cv and get_ahead_cv; e.g. four assignments with one daily_cv add three
                    // progress values, and the same three totals drive both the ring and the
                    // landscape header.
                    for (Assignment a : assignments)
                    {
                        if (a != null && !a.isKind(IQuestionSet.Kind.daily_cv, IQuestionSet.Kind.get_ahead_cv))
                        {
                            AssignmentProgressValue pr = a.progress();
                            progress.addValue(pr);
                        }
                    }
                    if (mRoundProgressBar != null)
                        mRoundProgressBar.setProgress(progress.score1_2, progress.score3, progress.score4_5);
                    if (mScreenHeader != null)
                        mScreenHeader.setProgress(progress.score1_2, progress.score3, progress.score4_5);

                    if (mCurrentTaskDate != null)
                    {
                        // The date shown is the user's comparison date formatted by
                        // Assignment.getDateString, not the date stored on any assignment.
                        String date = Assignment.getDateString(new UserDate().getDateForComparison());
                        mCurrentTaskDate.setText(date);
                        mCurrentTaskDate.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {
                // With no user, no list or no assignments for today only the task list is hidden;
                // the list panel, the progress values and the date keep whatever the last refresh
                // set.
                if (mTaskList != null)
                    mTaskList.setVisibility(View.GONE);
            }

            // показать панель сообщений, если оценки изменились
            User user = ServerAPI.getInstance().getCurrentUser();
            // The message panel appears only when the user's marks have changed, and is
            // re-evaluated on each refresh.
            if (user != null)
            {
                mMessagePanel.setVisibility(User.getCurrentUser().isMarksChanged() ? View.VISIBLE : View.GONE);
            }
            setupAddSubjectButton();
        }
    }

    @Override
    public void showMarkTopicsPanel(boolean show)
    {
        isMarkTopicsPanel = show;
        updateUI();
    }

    @Override
    public void updateNightMode()
    {
        // The night mode flag is read from Prefs on each call, so a change takes effect the next
        // time this method runs rather than being pushed to the fragment.
        final boolean isNight = new Prefs().isNightMode();
        if (rootView != null)
        {
            final View tasklist_panel = rootView.findViewById(TheApp.RM().get_id_tasklist_panel());
            if (tasklist_panel != null)
                tasklist_panel.setBackgroundResource(isNight ? R.color.night_bg : android.R.color.white);
            final View white_panel1 = rootView.findViewById(TheApp.RM().get_id_white_panel1());
            if (white_panel1 != null)
                white_panel1.setBackgroundResource(isNight ? R.color.night_bg : android.R.color.white);

            if (mCurrentTaskDate != null)
            {
                mCurrentTaskDate.setTextColor(TheApp.getColorResId(isNight ? R.color.colorPrimary : R.color.textColor_white));
            }
        }
        // Ends with a full updateUI so the data views are redrawn after the colors change.
        updateUI();
    }

    /**
     * Returns true only when a closed pane was actually opened; it returns false when there is no
     * activity, no pane, or the pane is already open.
     */
    private boolean openNavigationPane()
    {
        boolean res = false;
        if (getActivity() != null)
        {
            SlidingPaneLayout sideSlideLayout = (((MainActivity)getActivity()).mSideSlideLayout);
            if (sideSlideLayout != null && !sideSlideLayout.isOpen())
            {
                sideSlideLayout.openPane();
                res = true;
            }
        }
        return res;
    }

    // повторяет пересчет высоты списка, пока он не удастся
    private Runnable mUpdateTaskListHeight = new Runnable()
    {
        @Override
        public void run()
        {
            if (!mTaskList.updateHeight())
            {
                TheApp.getInstance().runOnUiThreadDelayed(mUpdateTaskListHeight, 1000);
            }
        }
    };

    //*** IBackPressed ***********************************************************
    @Override
    public boolean onBackPressed()
    {
        // A back press is consumed only when it opens the navigation pane; with the pane already
        // open it returns false.
        return openNavigationPane();
    }
}
