/*
 * Shows the user's exams in two switchable lists, in progress and completed, both backed by
 * adapters owned by ExamStore. While its view exists the fragment is the store's sessions-updated
 * listener, and each update re-applies the selected tab. On every resume it refreshes both
 * adapters and asks the store to reload sessions from the server, passing the progress bar only
 * when both lists are empty. Tapping an exam opens its details or its results, and the menu and
 * back actions open the host activity's side pane.
 */
package me.firecracker.common.ui.exam;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SlidingPaneLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.firecracker.common.Model.exam.Exam;
import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.IBackPressed;
import me.firecracker.common.ui.INightContainer;
import me.firecracker.common.ui.main.MainActivity;

public class ExamFragment extends Fragment implements INightContainer, IBackPressed, ExamStore.OnExamSessionsUpdatedListener {


    private TextView mInProgressButton;
    private TextView mCompletedButton;

    /**
     * Selects which of the two lists showList() displays.
     */
    private enum ListType {InProgress, COMPLETED}

    private ListView mInProgressList;
    private ListView mCompletedList;
    /**
     * Remembered so the argument-less showList() can re-apply the current tab after a data update.
     */
    private ListType mListType = ListType.InProgress;
    private ExamAdapter mInProgressAdapter;
    private ExamAdapter mCompletedAdapter;
    private View mListPanel;
    private View mStartNewExam;
    private View mExamsEmpty;

    private View rootView;
    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_exam, container, false);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.net_progress);
        rootView.findViewById(R.id.menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openNavigationPane();
            }
        });
        mExamsEmpty = rootView.findViewById(R.id.exams_placeholder);
        mListPanel = rootView.findViewById(R.id.exam_list_panel);
        mInProgressList = (ListView) rootView.findViewById(R.id.exam_list);
        mCompletedList = (ListView) rootView.findViewById(R.id.complited_list);
        mInProgressButton = (TextView) rootView.findViewById(R.id.in_progress_tests);
        mCompletedButton = (TextView) rootView.findViewById(R.id.completed_tests);
        mInProgressButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList(ListType.InProgress);
            }
        });
        mCompletedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showList(ListType.COMPLETED);
            }
        });
        mStartNewExam = rootView.findViewById(R.id.start_new_exam);
        mStartNewExam.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createExam();
            }
        });
        // Status and navigation bar colours can only be set from API 21, hence the version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Activity activity = getActivity();
            if (activity != null) {
                Window window = activity.getWindow();
                if (window != null) {
                    int color = TheApp.getColorResId(R.color.colorPrimary);
                    window.setNavigationBarColor(color);      //API21
                    window.setStatusBarColor(color);          //API21
                }
            }
        }
        updateNightMode();
        // Registers before the adapters are attached, and onDestroyView clears the registration.
        ExamStore.getInstance().setOnExamSessionsUpdated(this);

        mInProgressAdapter = ExamStore.getInstance().getInProgressAdapter();
        mInProgressList.setAdapter(mInProgressAdapter);
        mCompletedAdapter = ExamStore.getInstance().getCompletedAdapter();
        mCompletedList.setAdapter(mCompletedAdapter);

        mInProgressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's row id is narrowed to int and used as the exam id for the details
                // screen.
                ExamDetailsActivity.show(getActivity(), (int) id, getString(R.string.exam_title));
            }

        });
        mCompletedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A completed exam with hidden results opens its details screen instead, since
                // there is no result to show; otherwise the results screen opens.
                Exam exam = (Exam) mCompletedAdapter.getItem(position);
                if ((exam != null) && (exam.isHideResult()))
                    ExamDetailsActivity.show(getActivity(), (int) id, getString(R.string.exam_title));
                else
                    ExamResultsActivity.show(getActivity(), exam);
            }
        });
        // Every newly created view starts on the in-progress tab, whatever tab was chosen before.
        showList(ListType.InProgress);
        return rootView;
    }

    @Override
    public void OnExamSessionsUpdated() {
        showList();
    }

    private void createExam() {
        AvailableExamsActivity.show(getActivity());
    }

    private void showList(ListType listType) {
        mListType = listType;
        showList();
    }

    /**
     * An empty selected list swaps in the placeholder and hides the list panel; the other list is
     * always hidden. For example, on the completed tab with 0 items the placeholder shows, both
     * lists and the panel are gone, and the completed button is coloured as selected.
     */
    private void showList() {
        if (mListType == ListType.InProgress) {
            if (mInProgressList.getAdapter().getCount() > 0) {
                mExamsEmpty.setVisibility(View.GONE);
                mInProgressList.setVisibility(View.VISIBLE);
                mListPanel.setVisibility(View.VISIBLE);
            } else {
                mExamsEmpty.setVisibility(View.VISIBLE);
                mInProgressList.setVisibility(View.GONE);
                mListPanel.setVisibility(View.GONE);
            }
            mCompletedList.setVisibility(View.GONE);
            mInProgressButton.setTextColor(TheApp.getColorResId(R.color.colorAccent));
            mCompletedButton.setTextColor(TheApp.getColorResId(R.color.colorAccentUnselected));
        } else if (mListType == ListType.COMPLETED) {
            if (mCompletedList.getAdapter().getCount() > 0) {
                mExamsEmpty.setVisibility(View.GONE);
                mCompletedList.setVisibility(View.VISIBLE);
                mListPanel.setVisibility(View.VISIBLE);
            } else {
                mExamsEmpty.setVisibility(View.VISIBLE);
                mCompletedList.setVisibility(View.GONE);
                mListPanel.setVisibility(View.GONE);
            }
            mInProgressList.setVisibility(View.GONE);
            mInProgressButton.setTextColor(TheApp.getColorResId(R.color.colorAccentUnselected));
            mCompletedButton.setTextColor(TheApp.getColorResId(R.color.colorAccent));
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Does nothing before the view is created. Night mode recolours the top, white and button
     * panels and the title and placeholder texts. Both adapters are then notified so their rows
     * are redrawn.
     */
    @Override
    public void updateNightMode() {
        if (rootView != null) {
            if (new Prefs().isNightMode()) {
                rootView.findViewById(R.id.exam_top_panel).setBackgroundResource(R.color.night_bg);
                rootView.findViewById(R.id.white_panel).setBackgroundResource(R.color.night_bg);
                rootView.findViewById(R.id.button_panel).setBackgroundResource(R.color.night_bg);
                ((TextView) rootView.findViewById(R.id.my_exams)).setTextColor(TheApp.getColorResId(R.color.textColor_white));
                ((TextView) rootView.findViewById(R.id.empty_panel_text1)).setTextColor(TheApp.getColorResId(R.color.textColor_white));
                ((TextView) rootView.findViewById(R.id.empty_panel_text2)).setTextColor(TheApp.getColorResId(R.color.textColor_white));
            } else {
                rootView.findViewById(R.id.exam_top_panel).setBackgroundResource(R.color.exam_panel_background);
                rootView.findViewById(R.id.white_panel).setBackgroundResource(android.R.color.white);
                rootView.findViewById(R.id.button_panel).setBackgroundResource(android.R.color.white);
                ((TextView) rootView.findViewById(R.id.my_exams)).setTextColor(TheApp.getColorResId(R.color.textcolor_title));
                ((TextView) rootView.findViewById(R.id.empty_panel_text1)).setTextColor(TheApp.getColorResId(R.color.textcolor_title));
                ((TextView) rootView.findViewById(R.id.empty_panel_text2)).setTextColor(TheApp.getColorResId(R.color.textcolor_title));

            }
            if (mInProgressAdapter != null)
                mInProgressAdapter.notifyDataSetChanged();
            if (mCompletedAdapter != null)
                mCompletedAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Assumes the host activity is a MainActivity. Returns true only when a side pane exists, was
     * closed and has now been opened; otherwise it returns false.
     */
    private boolean openNavigationPane() {
        if (getActivity() != null) {
            SlidingPaneLayout sideSlideLayout = ((MainActivity) getActivity()).mSideSlideLayout;
            if ((sideSlideLayout != null) && (!sideSlideLayout.isOpen())) {
                sideSlideLayout.openPane();
                return true;
            }
        }
        return false;
    }

    /**
     * Back opens the side pane when it is closed; when nothing was opened it returns false.
     */
    @Override
    public boolean onBackPressed() {
        return openNavigationPane();
    }

    /**
     * Unregisters by setting the store's listener to null before the views are torn down.
     */
    @Override
    public void onDestroyView() {
        ExamStore.getInstance().setOnExamSessionsUpdated(null);
        super.onDestroyView();
    }

    /**
     * Both adapters are notified first, so the empty check uses current counts. With both lists at
     * 0 items the progress bar is passed to the server reload; with any row present, null is
     * passed instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        mInProgressAdapter.notifyDataSetChanged();
        mCompletedAdapter.notifyDataSetChanged();
        ExamStore.getInstance().updateExamSessionsFromServer((mInProgressAdapter.getCount() == 0) && (mCompletedAdapter.getCount() == 0) ? mProgressBar : null);
    }
}
