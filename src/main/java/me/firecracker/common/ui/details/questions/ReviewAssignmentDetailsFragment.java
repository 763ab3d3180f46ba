/*
 * Shows the details screen for one assignment as a header title plus three tab panels (task
 * details, prioritization, coverage) that sit in one layout and are switched by visibility.
 * onCreateView inflates the layout, binds three tab buttons and three ITab panels, and wires each
 * button to select its tab, recolor the buttons and call updateUI. updateUI sets the header from
 * the assignment's kind and progress, may ask the server for a missing topic name, refreshes only
 * the selected panel, then reapplies night mode from Prefs. mCurrentTab is the shared state that
 * decides which panel gets updateUI and updateNightMode calls, so hidden panels keep old content
 * until their tab is picked.
 */
package me.firecracker.common.ui.details.questions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.refresh.AssignmentProgressValue;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.details.ADetailsFragment;
import me.firecracker.common.ui.details.ITab;

public class ReviewAssignmentDetailsFragment extends ADetailsFragment {
    // ui
    private TextView mQuestionsCountTitle;
    /**
     * Tab header buttons; the selected one gets colorLight text and the other two get
     * colorLightUnselected.
     */
    private TextView mTabTaskDetailsButton;
    private TextView mTabPreoritizationButton;
    private TextView mTabCoverageButton;
    /**
     * Panels are found in the layout and cast to ITab, so the views with these ids must implement
     * ITab or onCreateView fails at the cast.
     */
    private ITab mTabTaskDetails;
    private ITab mTabPreoritization;
    private ITab mTabCoverage;

    private enum Tab {
        TaskDetails,
        Preoritization,
        Coverage;
    }
    /**
     * Starts on TaskDetails; no click handler runs at creation, so the first visibility and button
     * colors come from the layout itself.
     */
    private Tab mCurrentTab = Tab.TaskDetails;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // rootView is used by updateNightMode, so onCreateView must run before either night-mode
        // overload is called.
        rootView = inflater.inflate(R.layout.fragment_review_details, container, false);

        mQuestionsCountTitle = (TextView) rootView.findViewById(R.id.questions_more_count_title);

        mTabTaskDetailsButton = (TextView) rootView.findViewById(R.id.tab_task_details_button);
        mTabPreoritizationButton = (TextView) rootView.findViewById(R.id.tab_preoritization_button);
        mTabCoverageButton = (TextView) rootView.findViewById(R.id.tab_coverage_button);

        mTabTaskDetails = (ITab) rootView.findViewById(R.id.tab_task_details);
        mTabPreoritization = (ITab) rootView.findViewById(R.id.tab_preoritization);
        mTabCoverage = (ITab) rootView.findViewById(R.id.tab_coverage);

        // Each of the three handlers sets mCurrentTab first, shows its own panel, hides the other
        // two and recolors all three buttons; updateUI has to come after mCurrentTab changes so
        // the newly shown panel is the one refreshed.
        mTabTaskDetailsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentTab = Tab.TaskDetails;
                mTabTaskDetails.setVisibility(View.VISIBLE);
                mTabPreoritization.setVisibility(View.GONE);
                mTabCoverage.setVisibility(View.GONE);

                mTabTaskDetailsButton.setTextColor(TheApp.getColorResId(R.color.colorLight));
                mTabPreoritizationButton.setTextColor(TheApp.getColorResId(R.color.colorLightUnselected));
                mTabCoverageButton.setTextColor(TheApp.getColorResId(R.color.colorLightUnselected));

                updateUI();
            }
        });
        mTabPreoritizationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentTab = Tab.Preoritization;
                mTabTaskDetails.setVisibility(View.GONE);
                mTabPreoritization.setVisibility(View.VISIBLE);
                mTabCoverage.setVisibility(View.GONE);

                mTabTaskDetailsButton.setTextColor(TheApp.getColorResId(R.color.colorLightUnselected));
                mTabPreoritizationButton.setTextColor(TheApp.getColorResId(R.color.colorLight));
                mTabCoverageButton.setTextColor(TheApp.getColorResId(R.color.colorLightUnselected));

                updateUI();
            }
        });
        mTabCoverageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCurrentTab = Tab.Coverage;
                mTabTaskDetails.setVisibility(View.GONE);
                mTabPreoritization.setVisibility(View.GONE);
                mTabCoverage.setVisibility(View.VISIBLE);

                mTabTaskDetailsButton.setTextColor(TheApp.getColorResId(R.color.colorLightUnselected));
                mTabPreoritizationButton.setTextColor(TheApp.getColorResId(R.color.colorLightUnselected));
                mTabCoverageButton.setTextColor(TheApp.getColorResId(R.color.colorLight));

                updateUI();
            }
        });

        // Night mode is applied once here at creation, before any assignment data is drawn.
        updateNightMode(new Prefs().isNightMode());
        return rootView;
    }

    @Override
    protected void updateUI() {
        // Nothing is drawn while mAssignment is null; the title and panels keep whatever they
        // showed before.
        if(mAssignment != null) {
            AssignmentProgressValue progress = mAssignment.progress();

            // Header choice: a single-topic refresh shows the topic name, any other refresh kind
            // shows remaining refresh questions, and every other kind shows remaining review
            // questions.
            if(mAssignment.isSingleTopicRefresh()) {
                final Topic topic = mAssignment.getSingleTopic();
                if (topic != null && topic.getName() != null) {
                    mQuestionsCountTitle.setText(getString(R.string.topic_refresh_title, topic.getName()));
                }else {
                    // Shows "..." until topic details arrive; a failed request keeps it.
                    mQuestionsCountTitle.setText(getString(R.string.topic_refresh_title, "..."));
                    // On success the handler reads topic.getName() again from the same object;
                    // getActivity() is checked because getString needs an attached fragment and
                    // the reply may come after detach.
                    if (topic != null) ServerAPI.getInstance().getTopicDetails(topic, new ServerAPI.OnResponseListener() {
                        @Override
                        public void OnResponse(boolean isOk, Object someobj) {
                            if (isOk && getActivity() != null)
                                mQuestionsCountTitle.setText(getString(R.string.topic_refresh_title, topic.getName()));
                        }
                    });
                }
            }else if(mAssignment.isKind(IQuestionSet.Kind.refresh)) {
                // Remaining count is total minus ready, e.g. total 10 and ready 7 gives 3.
                mQuestionsCountTitle.setText(getString(R.string.refresh_questions_more_count, progress.total - progress.ready));
            }else{
                mQuestionsCountTitle.setText(getString(R.string.review_questions_more_count, progress.total - progress.ready));
            }
            // Only the visible panel is refreshed; each tab click calls updateUI, which brings the
            // newly shown panel up to date.
            if(mCurrentTab == Tab.TaskDetails ) {
                mTabTaskDetails.updateUI(getActivity(), mAssignment);
            }else if(mCurrentTab == Tab.Preoritization) {
                mTabPreoritization.updateUI(getActivity(), mAssignment);
            }else if(mCurrentTab == Tab.Coverage ) {
                mTabCoverage.updateUI(getActivity(), mAssignment);
            }
            // Reapplied here because updateNightMode only reaches the current panel, so a panel
            // shown after a tab switch would otherwise keep its old colors.
            updateNightMode(new Prefs().isNightMode());
        }
    }

    public void updateNightMode(boolean isNight) {
        // Passes the same flag as both real and fake night.
        updateNightMode(isNight, isNight);
    }

    /**
     * isNight picks the root background; both flags are then forwarded only to the current panel.
     */
    public void updateNightMode(boolean isNight, boolean isFakeNight) {
        rootView.setBackgroundColor(TheApp.getColorResId(isNight?R.color.night_bg: R.color.bg_white));

        if(mCurrentTab == Tab.TaskDetails ) {
            mTabTaskDetails.updateNightMode(isNight, isFakeNight);
        }else if(mCurrentTab == Tab.Preoritization) {
            mTabPreoritization.updateNightMode(isNight, isFakeNight);
        }else if(mCurrentTab == Tab.Coverage ) {
            mTabCoverage.updateNightMode(isNight, isFakeNight);
        }
    }
}
