/*
 * Opens and runs the paged review screen for an assignment. Daily and get-ahead CV kinds go to
 * DailyCVActivity instead. Both `show` overloads look the assignment up on the current user and
 * start the chosen activity for result with REQUEST_ID. Once PagerActivity has loaded
 * `mQuestionSet` and built the pager, this subclass wires the toolbar rating bar, the
 * remaining-questions label and the feedback button, and reports the start and stop of the review
 * to analytics. Several methods cast `mQuestionSet` to Assignment, since `takeQuestionSetById`
 * only ever returns assignments.
 */
package me.firecracker.common.ui.questions;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.FeedbackInfo;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.refresh.AssignmentProgressValue;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.analytics.AnalyticsEvent;
import me.firecracker.common.ui.QuadrupleProgressBar;
import me.firecracker.common.ui.RateQuestionView;
import me.firecracker.common.ui.daily_cv.DailyCVActivity;
import me.firecracker.common.ui.questions.base.PagerActivity;
import me.firecracker.common.ui.questions.base.PagerAdapter;
import me.firecracker.common.utils.TTS;

public class QuestionsActivity extends PagerActivity {
	public static final int REQUEST_ID = 2143;
	public static final int RESULT_NOT_CLOSE_SSS_DIALOG = 44;

	private QuadrupleProgressBar mRatingProgress;
	private TextView mQuestToGo;

	private static final String LOG_TAG = "QuestionsActivity";
	
	/**
	 * Does nothing when the context is null, no user is signed in, or the id matches no
	 * assignment. Both branches put the id under QUESTION_SET_ID_KEY, which
	 * PagerActivity.loadDataFromIntent reads back.
	 */
	public static void show(Activity context, int assignment_id) {
		if (context != null && ServerAPI.getInstance().getCurrentUser() != null) {
			Assignment assignment = ServerAPI.getInstance().getCurrentUser().getAssignmentById(assignment_id);			
			if (assignment != null) {
				if (assignment.isKind(IQuestionSet.Kind.daily_cv, IQuestionSet.Kind.get_ahead_cv)) {
					Intent intent = new Intent(context, DailyCVActivity.class);
					intent.putExtra(QUESTION_SET_ID_KEY, assignment_id);
					context.startActivityForResult(intent, REQUEST_ID);
					context.overridePendingTransition(R.anim.show_translate_up, 0);
				} else {
					Intent intent = new Intent(context, QuestionsActivity.class);
					intent.putExtra(QUESTION_SET_ID_KEY, assignment_id);
					context.startActivityForResult(intent, REQUEST_ID);
					context.overridePendingTransition(R.anim.show_translate_up, 0);
				}
			}
		}
	}
	
	/**
	 * Same as the Activity overload, but the result is delivered to the fragment, and the enter
	 * transition is applied on the fragment's host activity.
	 */
	public static void show(Fragment context, int assignment_id) {
		if (context != null && ServerAPI.getInstance().getCurrentUser() != null) {
			Assignment assignment = ServerAPI.getInstance().getCurrentUser().getAssignmentById(assignment_id);			
			if (assignment != null) {
				if (assignment.isKind(IQuestionSet.Kind.daily_cv, IQuestionSet.Kind.get_ahead_cv)) {
					Intent intent = new Intent(context.getContext(), DailyCVActivity.class);
					intent.putExtra(QUESTION_SET_ID_KEY, assignment_id);
					context.startActivityForResult(intent, REQUEST_ID);
					context.getActivity().overridePendingTransition(R.anim.show_translate_up, 0);
				} else {
					Intent intent = new Intent(context.getContext(), QuestionsActivity.class);
					intent.putExtra(QUESTION_SET_ID_KEY, assignment_id);
					context.startActivityForResult(intent, REQUEST_ID);
					context.getActivity().overridePendingTransition(R.anim.show_translate_up, 0);
				}
			}
		}
	}
	
	@Override
	protected int get_layout_activity() {
		return R.layout.activity_questions;
	}


	@Override
	protected PagerAdapter createPagerAdapter() {
		// The anonymous subclass reads `mQuestionSet` at each call rather than capturing it. The
		// base onCreate calls this only after loadDataFromIntent has set the field.
		return new SectionsPagerAdapter(getSupportFragmentManager(), mViewPager, startQuestionIndex) {
			@Override
			protected IQuestionSet getQuestionSet() {
				return mQuestionSet;
			}
		};
	}

	@Override
	protected IQuestionSet takeQuestionSetById(int questionSetId) {
		// No null check on the current user here, because the base onCreate only loads data after
		// confirming that a user exists.
		return ServerAPI.getInstance().getCurrentUser().getAssignmentById(questionSetId);
	} 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after super.onCreate, which sets `toolbar` only when the layout has R.id.toolbar.
		// Both views are looked up inside that toolbar.
		mQuestToGo = (TextView) toolbar.findViewById(R.id.quest_to_go);
		
		mRatingProgress = (QuadrupleProgressBar) toolbar.findViewById(R.id.rating_toolbar);
		mRatingProgress.setTextColor(Color.WHITE);
		
		// init reads the pager's current question when it is called, so feedback refers to
		// whichever page is showing at that moment.
		setFeedbackButton(findViewById(R.id.feedback), new FeedbackInfo() {			
			@Override
			protected void init() {
				initFeedbackButton(mQuestionSet, mPagerAdapter.getCurrentQuestion());
			}
		});

		// Analytics
		TheApp.getInstance().getAnalytics().trackStartQuestionReviewEvent(mQuestionSet);
		// The read-aloud event is recorded once, at start, and only when TTS is on.
		if (TTS.isON()) {
			TheApp.getInstance().getAnalytics().trackTTSEvent(AnalyticsEvent.ReadToMeUsedEventType.question_review);
		}
	}


	@Override
	protected int getToLastQuestionBottomMargin() {
		// Puts the jump-to-last button two rating-view heights above the bottom edge.
		return RateQuestionView.getNormalHeight() * 2;
	}
	
	/**
	 * Records the start only once: if a start time already exists, nothing changes.
	 */
	public void syncAssignmentStarted(){
		Assignment assignment = (Assignment) mQuestionSet;
		if (assignment.getStartedAt() == null) {
			assignment.setStartedAt(true, false);
		}
	}
	
	/**
	 * Unlike syncAssignmentStarted, always calls setStartedAt, then pushes the progress for this
	 * assignment id to Firebase storage.
	 */
	public void syncAssignmentFinished() {
		Assignment assignment = (Assignment) mQuestionSet;
		assignment.setStartedAt(false, true);
		TheApp.getInstance().getFirebaseStorage().updateTasksProgress(assignment.getId());
	}
	
	@Override
	public void updateProgress() {
		// Guards against calls made before a set has loaded, or after loading failed.
		if (mQuestionSet == null) 
			return;
		
        AssignmentProgressValue progress = ((Assignment) mQuestionSet).progress();
		mRatingProgress.setProgress(progress.total, progress.score1_2, progress.score3, progress.score4_5);
		// Shows the question count minus `ready`; for example, 10 questions with 4 ready shows 6.
		mQuestToGo.setText(getString(R.string.quest_to_go, mQuestionSet.getQuestionsCount() - progress.ready));
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        // The toolbar up arrow is routed through onBackPressed, so it shares the dialog handling
        // and the stop event.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }
        return res;
	}
	
	@Override
	public void onBackPressed() {
		// While a custom dialog is visible, back only closes the dialog; the screen stays open and
		// no stop event is sent.
		if (dialog_placeholder != null && dialog_placeholder.getVisibility() == View.VISIBLE) {
			removeCustomDialog();
			return;
		}
		
		super.onBackPressed();
		// The stop event is sent after the base back handling, which plays the exit transition.
		TheApp.getInstance().getAnalytics().trackStopQuestionReviewEvent(mQuestionSet);
	}
	
	public void snooze(int qIndex) {
		// notifyDataSetChanged makes the pager re-ask getItemPosition, which drops and rebuilds
		// any page whose fragment reports justSnoozed.
		mQuestionSet.snooze(qIndex);
		mPagerAdapter.notifyDataSetChanged();
	}

}
