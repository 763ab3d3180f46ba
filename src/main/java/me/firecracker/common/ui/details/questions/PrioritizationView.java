/*
 * Shows the "prioritization" tab of an assignment, where a progress view is filled from priorities
 * fetched from the server. A checkbox switches the progress view between today's figures and the
 * overall ones. While the request runs, a spinner is shown. Once any reply arrives,
 * PrioritiesStore pushes its data into the progress view. Text colours and the progress view
 * follow the fake-night flag.
 */
package me.firecracker.common.ui.details.questions;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.task.PrioritiesStore;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.details.ITab;
import me.firecracker.common.ui.details.questions.views.PrioritizationProgressView;

public class PrioritizationView extends LinearLayout implements ITab {

    private PrioritizationProgressView mProgress;
    private ProgressBar mWaitProgress;
    private CheckBox mOnlyTodayCheckbox;



    public PrioritizationView(Context context) {
        super(context);
        init();
    }

    public PrioritizationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrioritizationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * The checkbox listener only changes the progress type. It starts no new request.
     */
    private void init(){
        inflate(getContext(), R.layout.fragment_prioritization, this);

        mProgress = (PrioritizationProgressView)findViewById(R.id.preoritization_progress);
        mWaitProgress = (ProgressBar)findViewById(R.id.progress);
        mOnlyTodayCheckbox = (CheckBox)findViewById(R.id.only_today_checkbox);
        mOnlyTodayCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mProgress.setProgressType(isChecked ? PrioritizationProgressView.ProgressType.Today : PrioritizationProgressView.ProgressType.Overal);
            }
        });
    }

    /**
     * GONE rather than INVISIBLE, so the hidden spinner takes no room in the layout.
     */
    private void showProgress(boolean show){
        mWaitProgress.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Every call starts a new getPriorities request.
     */
    @Override
    public void updateUI(Activity activity, Assignment assignment) {
        showProgress(true);
        ServerAPI.getInstance().getPriorities(assignment, new ServerAPI.OnResponseListener() {
            @Override
            public void OnResponse(boolean isOk, Object someobj) {
                // Runs for both successful and failed replies, and in either case the progress
                // view is filled from PrioritiesStore.
                showProgress(false);
                PrioritiesStore.getInstance().updateProgress(mProgress);
            }
        } );
    }

    /**
     * Only isFakeNight picks the colours. It also sets the night state of the progress view.
     */
    @Override
    public void updateNightMode(boolean isNight, boolean isFakeNight) {
        ((TextView)findViewById(R.id.title)).setTextColor(TheApp.getColorResId(!isFakeNight ? R.color.colorPrimaryDark : R.color.textColor_white));
        ((TextView)findViewById(R.id.risk_of_forgetting)).setTextColor(TheApp.getColorResId(!isFakeNight ? R.color.textColor_darkgray : R.color.textColor_white));
        ((TextView)findViewById(R.id.highlight_only_todays_questions)).setTextColor(TheApp.getColorResId(!isFakeNight ? R.color.textColor_darkgray : R.color.textColor_white));
        mProgress.updateNightMode(isFakeNight);
    }
}
