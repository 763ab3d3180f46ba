package me.firecracker.common.ui.exam.pager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;

import me.firecracker.common.Model.FeedbackInfo;
import me.firecracker.common.Model.base.IAnswer;
import me.firecracker.common.Model.base.IQuestion;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.exam.Exam;
import me.firecracker.common.Model.exam.ExamBlockSession;
import me.firecracker.common.Model.exam.ExamBlockSessionInterruption;
import me.firecracker.common.Model.exam.ExamSession;
import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.Model.exam.QuestionOccurrence;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.LabValuesActivity;
import me.firecracker.common.ui.MessageDialog;
import me.firecracker.common.ui.exam.ExamAnswersActivity;
import me.firecracker.common.ui.exam.ExamNoteActivity;
import me.firecracker.common.ui.exam.ExamResultsActivity;
import me.firecracker.common.ui.questions.base.PagerActivity;
import me.firecracker.common.ui.questions.base.PagerAdapter;
import me.firecracker.common.utils.DateUtils;
import me.firecracker.common.utils.NetworkUtils;

public class ExamPagerActivity extends PagerActivity
{
	// UI State
	public enum UIState
	{
		reviewAnswers, doQuestions
	}
	private UIState uiState = UIState.reviewAnswers;
	public UIState getUIState()
	{
		return uiState;
	}
	
	
	// CONSTANTS
	public static final int REQUEST_ID				= 9120;
	public static final String IS_FULL_EXAM_KEY	= "IS_FULL_EXAM";
	public static final String BLOCK_INDEX_KEY		= "BLOCK_INDEX";
	public static final String IS_LAST_BLOCK_KEY	= "IS_LAST_BLOCK";
	
	
	public static void show(final Activity activity, ExamBlockSession examBlock, int blockIndex, int position, boolean isLastBlock)
	{
		// Returns silently without a signed-in user or a block. Nothing is started in that case.
		if (activity == null || ServerAPI.getInstance().getCurrentUser() == null || examBlock == null)
			return;

		Intent intent = new Intent(activity, ExamPagerActivity.class);
		intent.putExtra("QUESTION_SET_ID", examBlock.getId());
		intent.putExtra("POSITION_KEY", position);
		intent.putExtra(BLOCK_INDEX_KEY, blockIndex);
		intent.putExtra(IS_LAST_BLOCK_KEY, isLastBlock);

		activity.startActivityForResult(intent, REQUEST_ID);
		activity.overridePendingTransition(R.anim.show_translate_up, 0);
	}
	
	public static void show(final Activity activity, Exam mExam, int position)
	{
		if(activity == null || ServerAPI.getInstance().getCurrentUser() == null || mExam == null)
			return;
		
		Intent intent = new Intent(activity, ExamPagerActivity.class);
		// The full-exam launch passes no block index. The block index and last-block flag are
		// derived from the pager position instead.
		intent.putExtra(IS_FULL_EXAM_KEY, true);
		intent.putExtra("QUESTION_SET_ID", mExam.getId());
		intent.putExtra("POSITION_KEY", position);
		
		activity.startActivityForResult(intent, REQUEST_ID);
		activity.overridePendingTransition(R.anim.show_translate_up, 0);
	}
	
	private boolean mIsFullExam;
	private int mBlockIndex;
	private boolean mIsLastBlock;
	
	private int getBlockIndex(int index)
	{
		// For a full exam, the block index is derived from the overall question index. Otherwise
		// it is the index from the intent.
		return mIsFullExam ? ((ExamBlockCollection)mQuestionSet).getCurrentBlockIndex(index) : mBlockIndex;
	}
	
	private boolean isLastBlock(int currentIndex)
	{
		return mIsFullExam ? ((ExamBlockCollection)mQuestionSet).isLastBlock(currentIndex) : mIsLastBlock;
	}
	
	@Override
	protected int get_layout_activity()
	{
		return R.layout.activity_exam_pager;
	}
	
	public boolean isHideResult()
	{
		return mQuestionSet.isHideResult();
	}

	@Override
	protected void loadDataFromIntent(Intent intent)
	{
		// Read before super.loadDataFromIntent because takeQuestionSetById branches on
		// mIsFullExam, so the flag must be set before anything loads the set.
		mIsFullExam = intent.getBooleanExtra(IS_FULL_EXAM_KEY, false);
		super.loadDataFromIntent(intent);
		// -1 means the extra is absent. The block variant of show always supplies it; the
		// full-exam variant never does.
		mBlockIndex = intent.getIntExtra(BLOCK_INDEX_KEY, -1);
		
		// A single block launched without a block index cannot be shown, so the screen closes as
		// cancelled.
		if(!mIsFullExam && mBlockIndex == -1)
		{
			setResult(RESULT_CANCELED);
			finish();
		}
		else
		{
			mIsLastBlock = intent.getBooleanExtra(IS_LAST_BLOCK_KEY, false);
			if(mIsFullExam)
			{
				uiState = UIState.reviewAnswers;
			}
			else
			{
				// A completed block opens read-only. Only here is the set an ExamBlockSession,
				// because full exams always review.
				uiState = getExamBlockSession().isCompleted() ? UIState.reviewAnswers : UIState.doQuestions;
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		View back = findViewById(R.id.back_exam);
		if (back != null)
		{
			back.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					setResult(RESULT_CANCELED);
					finish();
					
					// Leaving an active session also opens the answers overview. Leaving review
					// just closes.
					if (uiState != UIState.reviewAnswers)
					{
						ExamAnswersActivity.show(ExamPagerActivity.this, getExamBlockSession(), !mQuestionSet.isHideResult());
					}
				}
			});
		}

		inflateViews();

		// Listeners after inflateViews()
		mSubmitButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// CAT submissions need the network because the next question comes from the server
				// after the sync.
				final boolean isCAT = isCAT();
				if(!isCAT || NetworkUtils.checkInternetAndShowMessage(ExamPagerActivity.this))
				{
					syncProgress(new Runnable(){

						@Override
						public void run()
						{
							if(isCAT)
							{
								final ExamSession session = getExamBlockSession().getExamSession();
								ServerAPI.getInstance().getExamSession(session, new ServerAPI.OnResponseListener()
								{
									@Override
									public void OnResponse(boolean success, Object someobj)
									{
										// A question id of -1 on the refreshed session means the
										// server has no further question, and the response object
										// carries the message to show.
										if(session.getQuestionId() == -1)
											onQuestionExhausted(someobj);
										else
										{
											// The set is reloaded from the store so the question
											// just added by the server is included before the
											// pager is refreshed.
											mQuestionSet = takeQuestionSetById(mQuestionSetId);
											// add new question
											refreshQuestions();
											promptUserToContinue();
										}
									}
								});
							}
						}
					});
					// These steps run at once and do not wait for the sync above.
					getCurrentQuestion().setShowAnswer(true);
					
					int index = mViewPager.getCurrentItem();
					final ExamPagerFragment eaf = (ExamPagerFragment) mPagerAdapter.getItem(index);
					eaf.tryShowExplanation(true);
					
					mSubmitButton.setVisibility(View.GONE);
				}
			}
		});
		
		mPreviousQuestionButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (mViewPager.getCurrentItem() > 0)
				{
					mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1, true);
				}
			}
		});

		mNextQuestionButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				if (mViewPager.getCurrentItem() < mPagerAdapter.getCount() - 1)
				{
					mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
				}
				else
				{
					nextQuestion();
				}
			}
		});

		mStopButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Counts unanswered questions so the user confirms before stopping with answers
				// missing.
				ArrayList<QuestionOccurrence> questions = getExamBlockSession().getQuestionOccurrences();
				int remaining = 0;
				for(QuestionOccurrence q : questions)
				{
					if(!q.isAnswered())
					{
						++remaining;
					}
				}
				
				if (remaining > 0)
				{
					MessageDialog.ShowMessage(ExamPagerActivity.this, getString(R.string.stop_exam_title), getString(R.string.stop_exam_msg, remaining),
							getString(R.string.stop_exam_btn_ok), new Runnable()
							{

								@Override
								public void run()
								{
									didStopExam();
								}
							}, getString(R.string.stop_exam_btn_cancel), null, null, null,"ExamStop");
				}
				else
				{
					didStopExam();
				}
			}
		});

		if (uiState == UIState.reviewAnswers)
		{
			mTimerIcon.setVisibility(View.GONE);
			mTimerText.get().setText(R.string.review_answers);
			mTimerText.get().setVisibility(View.VISIBLE);
		}
		else if (!isTimedMode())
		{
			mTimerIcon.setVisibility(View.GONE);
			mTimerText.get().setText(R.string.solve_cases);
			mTimerText.get().setVisibility(View.VISIBLE);
		}
		
		if (uiState == UIState.reviewAnswers)
		{
			mStopButton.setVisibility(View.GONE);
		}
		
		mFlagButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				int index = mViewPager.getCurrentItem();

				QuestionOccurrence question = (QuestionOccurrence) mQuestionSet.getQuestionByIndex(index);
				// Toggles the mark and leaves the other fields to the null arguments, then
				// re-syncs without a callback.
				question.updateState(!question.isMarked(), null, null,null);

				setupButtons(index);

				syncProgress(null);
			}
		});
		
		mLabValuesButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
	        public void onClick(View v)
	        {
				LabValuesActivity.show(ExamPagerActivity.this);
	        }
		});
		mPauseButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		mNoteButton.setOnClickListener(new View.OnClickListener()
		{

			@Override
	        public void onClick(View v)
	        {
				int index = mViewPager.getCurrentItem();
				QuestionOccurrence lp = (QuestionOccurrence) mQuestionSet.getQuestionByIndex(index);

				if(lp != null)
				{
					ExamNoteActivity.show(ExamPagerActivity.this, lp.getNote());
				}
	        }
		});

		setupButtons(startQuestionIndex);
		
		setFeedbackButton(findViewById(R.id.feedback), new FeedbackInfo(){
			@Override
			protected void init()
			{
				initFeedbackButton(getExam(), mPagerAdapter.getCurrentQuestion());
			}
		});
		
		updateNightMode();
	}

	
	private void onQuestionExhausted(Object message)
	{
		MessageDialog.ShowMessage(this, "Session finished", message.toString(), "Got It",
				new Runnable()
				{

					@Override
					public void run()
					{
						didStopExam();
					}
				}, null,null,"Question Exhausted");
	}
	
	private void promptUserToContinue()
	{
		ExamBlockSession ebs = getExamBlockSession();
		if(ebs == null)
			return;
		
		ExamBlockSession.ThetaAndSe info = ebs.thetaAndSeInfo();
		if(info == null)
			return;
		// Prompts only when count is exactly 10 and error is below 0.3. Any other count shows
		// nothing.
		if(info.count == 10 && info.error < 0.3)
		{
			MessageDialog.ShowMessage(this, "The score is too low", "Would you like to continue with the exam?", 
					"Continue", null, "End Block",
					new Runnable()
					{

						@Override
						public void run()
						{
							didStopExam();
						}
					}, "promptUserToContinue");
		}
	}
	
	private void updateNightMode()
	{
		final boolean isNight = new Prefs().isNightMode();
		findViewById(R.id.bottom_layout).setBackgroundResource(isNight ? R.color.night_bg : android.R.color.white);
	}
	
	public void onAnswerSelected(IAnswer pa, int position)
	{
		setupButtons(mViewPager.getCurrentItem());
	}
	
	private void startTimer()
	{
		if(isTimedMode())
		{
			if(mTimerText.get() != null)
			{
				mTimer = new Runnable()
				{
					@Override
					public void run()
					{
						TextView timerText = mTimerText.get();
						ExamBlockSession block = getExamBlockSession();

						if (timerText != null && block != null && block.getStartedAt() != null)
						{
							int minutes = block.getMinutesCount();
							int seconds = minutes * 60;
							// Elapsed time is wall time since start minus every closed
							// interruption. For example, 60 minutes gives 3600 s; with 1000 s
							// since start and one 200 s pause, tookSeconds is 800 and 2800 s
							// remain.
							int tookSeconds = (int) ((System.currentTimeMillis() - block.getStartedAt().getTime()) / 1000);
							
							for(ExamBlockSessionInterruption interruption : block.getInterruptions())
							{
								Date interruptedAt = interruption.getInterruptedAt();
								Date resumedAt = interruption.getResumedAt();
								// An interruption with no resume time (still open) is not
								// subtracted.
								if(interruptedAt == null || resumedAt == null)
									continue;
								
								long start = interruptedAt.getTime();
								long end = resumedAt.getTime();
								long interruptionInterval = (end - start) / 1000;
								
								tookSeconds -= interruptionInterval;
							}
							
							// Clamped so the display never goes negative once the limit has
							// passed.
							int time = Math.max(seconds - tookSeconds, 0);
							String time_text = DateUtils.timeToString(time);
							
							// stopTimer runs first so this tick does not reschedule. The rest of
							// the tick still paints the final time before the screen closes.
							if(time <= 0)
							{ // time is over
								stopTimer();
								
								// show red timer icon
								mTimerIcon.setImageResource(R.drawable.exam_clock_red);
								timerText.setTextColor(TheApp.getColorResId(R.color.rateRed));
								
								// exam time is over
								examTimeIsOver();
							}
							
							if (time_text != null)
							{
								timerText.setText(time_text);
								timerText.setVisibility(View.VISIBLE);
							}
							else
							{
								// show nothing if the time can't be formatted
								timerText.setVisibility(View.GONE);
							}
						}

						// Reschedules itself only while it is still the current timer. After
						// stopTimer or a restart the chain ends.
						if (mTimer == this)
							TheApp.getInstance().runOnUiThreadDelayed(this, 1000);
					}
				};
				// The first tick runs immediately so the text is filled without a one-second
				// delay.
				mTimer.run();
			}
			else
			{
				mTimer = null;
			}
		}
	}
	private void stopTimer()
	{
		mTimer = null;
	}
	
	private void examTimeIsOver()
	{
		didStopExam();
	}
	
	/**
	 * Does nothing while reviewing. Otherwise it ends the block, syncs, and closes with RESULT_OK.
	 */
	private void didStopExam()
	{
		if(uiState!= UIState.reviewAnswers )
		{
			getExamBlockSession().end();
			syncProgress(null);
			
			// show results if it was last block
			if(isLastBlock(mViewPager.getCurrentItem()))
			{
				Exam exam = getExamBlockSession().getExamSession().getExam();
				if(exam!=null)
				{
					if(!exam.isHideResult())
					{
						ExamResultsActivity.show(this, exam);
					}
				}
				else
				{ // not full mocktest
					// With no Exam attached, results are shown for this block alone.
					ExamResultsActivity.show(this, getExamBlockSession(), null);
				}
			}
			
			setResult(RESULT_OK);
			finish();
		}
	}
	
	@Override
	protected void inflateViews()
	{
		super.inflateViews();

		mSubmitButton = (TextView) findViewById(R.id.submit);
		mQuestToGo = (TextView) findViewById(R.id.quest_to_go);
		mPreviousQuestionImage = (ImageView) findViewById(R.id.exam_previous_img);
		mPreviousQuestionButton = findViewById(R.id.exam_previous);
		mPreviousQuestionText = (TextView) findViewById(R.id.exam_previous_text);
		mNextQuestionImage = (ImageView) findViewById(R.id.exam_next_img);
		mNextQuestionButton = findViewById(R.id.exam_next);
		mNextQuestionText = (TextView) findViewById(R.id.exam_next_text);
		mStopButton = (ImageView) findViewById(R.id.stop_button);
		mFlagButton = (ImageView) findViewById(R.id.flag_button);
		mLabValuesButton = (ImageView) findViewById(R.id.laboratory);
		mPauseButton = (ImageView) findViewById(R.id.pause_button);
		mPauseButtonMargin0 = findViewById(R.id.pause_button_margin0);
		mPauseButtonMargin1 = findViewById(R.id.pause_button_margin1);
		mNoteButton = (ImageView) findViewById(R.id.note_button);
		
		mTimerPanel = findViewById(R.id.timer_panel);
		// Held weakly, so every use checks get() for null.
		mTimerText = new WeakReference<TextView>((TextView) findViewById(R.id.timer_title));
		mTimerIcon = (ImageView) findViewById(R.id.timer_icon);
	}
	
	@Override
	protected void onPageChanged(int position)
	{
		super.onPageChanged(position);
		
		setupButtons(position);
	}
	
	@Override
	protected int getToLastQuestionBottomMargin()
	{
		return (int) getResources().getDimension(R.dimen.border_margin);
	}
	
	private void setupButtons(int index)
	{
		if(mQuestionSet == null)
			return;
		// A negative index is treated as the first question.
		if(index < 0)
			index = 0;
		
		int count = mQuestionSet.getQuestionsCount();
		
		boolean isFirst = (index == 0);
		// Uses >= so that with 0 questions, index 0 still counts as the last one.
		boolean isLast = (index >= count - 1);

		showOrHidePreviousButton(!isFirst);
		showOrHideNextButton(!isLast);

		if(mIsFullExam)
		{
			String str = getResources().getString(R.string.count_of_count, ((ExamBlockCollection)mQuestionSet).getIndexInCurrentBlock(index) + 1, ((ExamBlockCollection)mQuestionSet).getCurrentBlockCount(index));
			str += getResources().getString(R.string.blocks_d, getBlockIndex(index) + 1);
			mQuestToGo.setText(str);
		}
		else
		{
			String str = getResources().getString(R.string.count_of_count, index + 1, count);
			mQuestToGo.setText(str);
		}
		
		QuestionOccurrence question = (QuestionOccurrence) mQuestionSet.getQuestionByIndex(index);
		if(uiState != UIState.reviewAnswers)
		{
			// Only an active session records the current question. A reviewed one is left
			// untouched.
			getExamBlockSession().setCurrentQuestion(question);
		}
		
		
		if (isSubmitButtonMode() && question!=null && !question.isShowAnswer())
		{
			mSubmitButton.setVisibility(View.VISIBLE);
		}
		else
		{
			mSubmitButton.setVisibility(View.GONE);
		}
		// Enabled only once the user has chosen an answer. An answer id of -1 means none has been
		// chosen.
		mSubmitButton.setEnabled(question == null || question.getUserAnswerOccurrenceId() == -1 ? false : true);

		if (question!=null && question.isMarked())
		{
			mFlagButton.setImageResource(R.drawable.exam_flag_red);
		}
		else
		{
			mFlagButton.setImageResource(R.drawable.exam_flag_white);
		}
		
		if ((uiState != UIState.reviewAnswers) && mQuestionSet.isAllowPausing() && !isSubmitButtonMode())
		{
			mPauseButton.setVisibility(View.VISIBLE);
			mPauseButtonMargin0.setVisibility(View.VISIBLE);
			mPauseButtonMargin1.setVisibility(View.VISIBLE);
		}
		else
		{
			mPauseButton.setVisibility(View.GONE);
			mPauseButtonMargin0.setVisibility(View.GONE);
			mPauseButtonMargin1.setVisibility(View.GONE);
		}
	}
	
	public boolean isSubmitButtonMode()
	{
		// Submit mode applies while answering in untimed sessions, and in CAT sessions even when
		// timed. In this mode the pause button is hidden.
		return uiState != UIState.reviewAnswers && (!isTimedMode() || isCAT());
	}
	
	private void nextQuestion()
	{
		// Moves within the pages that already exist. At the last existing page, a new question is
		// requested only if the set still has more.
		if (mViewPager.getCurrentItem() < mViewPager.getChildCount() - 1)
			mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1, true);
		else if (mViewPager.getCurrentItem() < mQuestionSet.getQuestionsCount() - 1)
			onNewQuestion();
	}

	private void refreshQuestions()
	{
		mPagerAdapter.newQuestion();
		setupButtons(mViewPager.getCurrentItem());
	}

	private void showOrHidePreviousButton(boolean isShow)
	{
		// Views are re-looked-up if they were not bound yet, because setupButtons can run before
		// the fields are set.
		if (mPreviousQuestionImage == null)
		{
			inflateViews();
		}
		if (isShow)
		{
			mPreviousQuestionImage.setImageResource(R.drawable.exam_previous);
			mPreviousQuestionText.setTextColor(TheApp.getColorResId(R.color.textColor_link));
		}
		else
		{
			mPreviousQuestionImage.setImageResource(R.drawable.exam_previous_disable);
			mPreviousQuestionText.setTextColor(TheApp.getColorResId(R.color.textColor_link_disabled));
		}
	}

	private void showOrHideNextButton(boolean isShow)
	{
		if (mNextQuestionImage == null)
			inflateViews();
		if (isShow)
		{
			mNextQuestionImage.setImageResource(R.drawable.exam_next);
			mNextQuestionText.setTextColor(TheApp.getColorResId(R.color.textColor_link));
		}
		else
		{
			mNextQuestionImage.setImageResource(R.drawable.exam_next_disable);
			mNextQuestionText.setTextColor(TheApp.getColorResId(R.color.textColor_link_disabled));
		}
	}

	@Override
	public void updateProgress()
	{
	}

	@Override
	protected PagerAdapter createPagerAdapter()
	{
		// While answering, the pager starts at the saved position. In review it is built up to the
		// last question.
		return uiState == UIState.doQuestions ? new ExamPagerAdapter(getSupportFragmentManager(), mViewPager, startQuestionIndex) {
			@Override
			protected IQuestionSet getQuestionSet()
			{
				return mQuestionSet;
			}
		} : new ExamPagerAdapter(getSupportFragmentManager(), mViewPager, mQuestionSet.getQuestionsCount() - 1) {
			@Override
			protected IQuestionSet getQuestionSet()
			{
				return mQuestionSet;
			}
		};
	}

	@Override
	protected IQuestionSet takeQuestionSetById(int setId)
	{
		return mIsFullExam ? ExamBlockCollection.create(setId) : ExamStore.getInstance().findExamBlockSessionById(setId);
	}
	
	private int mTaskCount = 0;
	private Runnable mOnAllFinished = null;
	/**
	 * The success flag is ignored, so a failed patch counts as finished. Responses arriving while
	 * the counter is already zero are dropped.
	 */
	private ServerAPI.OnResponseListener mOnTaskFinished = new ServerAPI.OnResponseListener()
	{
		@Override
		public void OnResponse(boolean success, Object someobj)
		{
			if (mTaskCount > 0)
			{
				--mTaskCount;
				if (mTaskCount == 0 && mOnAllFinished != null)
				{
					mOnAllFinished.run();
					mOnAllFinished = null;
				}
				
			}
		}
	};

	
	// Exam session
	private void interruptSession(ServerAPI.OnResponseListener onFinish)
	{
		// Only pausable sessions being answered are reported as interrupted.
		if(uiState == UIState.doQuestions && mQuestionSet.isAllowPausing())
			ServerAPI.getInstance().interruptExamBlockSession(getExamBlockSession(), onFinish);
	}
	
	private void resumeSession()
	{
		if(uiState == UIState.doQuestions)
			ServerAPI.getInstance().resumeExamBlockSession(getExamBlockSession(), null);
	}
	
	private Exam getExam()
	{
		// A null result is returned unless the set is an ExamBlockSession with a session attached.
		if(mQuestionSet instanceof ExamBlockSession)
		{
			ExamBlockSession examBlock = getExamBlockSession();
			if(examBlock != null)
			{
				ExamSession examSession = examBlock.getExamSession();
				if(examSession != null)
					return examSession.getExam();
			}
		}
		return null;
	}
	
	
	private ExamBlockSession getExamBlockSession()
	{
		return (ExamBlockSession) mQuestionSet;
	}
	
	private QuestionOccurrence getCurrentQuestion()
	{
		return (QuestionOccurrence) mQuestionSet.getQuestionByIndex(mViewPager.getCurrentItem());
	}
	
	private boolean isCAT()
	{
		Exam exam = getExam();
		// Defaults to true when no Exam can be found, so submitting then requires a connection.
		return exam != null ? exam.isCAT() : true;
	}
	
	private boolean isTimedMode()
	{
		// Review is never timed, whatever the session's test mode.
		return uiState !=UIState.reviewAnswers && getExamBlockSession().getExamSession().getTestMode() == ExamSession.TestMode.timed;
	}

	private Runnable mTimer = null;
	private WeakReference<TextView> mTimerText;
	private ImageView mTimerIcon, mNoteButton, mLabValuesButton;
	
	private View mTimerPanel, mNextQuestionButton, mPreviousQuestionButton;
	private ImageView mStopButton, mFlagButton, mPauseButton,mPreviousQuestionImage,mNextQuestionImage;
	private TextView mSubmitButton,mQuestToGo;
	private TextView mPreviousQuestionText,mNextQuestionText;
	private View mPauseButtonMargin0, mPauseButtonMargin1;
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(uiState != UIState.reviewAnswers)
		{
			// Each resume restarts the session, tells the server it resumed, and restarts the
			// countdown. onPause mirrors this in reverse.
			getExamBlockSession().start();
			resumeSession();
			startTimer();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		if(uiState != UIState.reviewAnswers)
		{
			interruptSession(null);
			syncProgress(null);
			stopTimer();
		}
	}
	
	/**
	 * Starts one patch per unsynced question plus one for the session itself. onFinish runs when
	 * the shared counter returns to zero. If nothing is unsynced, no task starts and onFinish is
	 * never run.
	 */
	public void syncProgress(Runnable onFinish)
	{
		if(mQuestionSet == null)
			return;
		
		boolean syncSession = !mQuestionSet.isSynced();
		ArrayList<IQuestion> questions = mQuestionSet.nonSyncedQuestionOccurrencesArray();
		// A non-null onFinish replaces any callback still pending from an earlier call. The
		// counter is shared across calls, so with 2 tasks in flight and 1 new one, the new
		// onFinish waits for all 3 responses.
		if (onFinish != null)
			mOnAllFinished = onFinish;
		
		for(IQuestion question : questions)
		{
			++mTaskCount;
			ServerAPI.getInstance().patchQuestionOccurrence((QuestionOccurrence)question, mOnTaskFinished);
		}
		
		if(syncSession)
		{
			++mTaskCount;
			ServerAPI.getInstance().patchExamBlockSession((ExamBlockSession)mQuestionSet, mOnTaskFinished);
		}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// result of the note screen
		if(requestCode == 2329 && resultCode == Activity.RESULT_OK)
		{
			String note_text = data.getStringExtra("NOTE_TEXT");
			int index = mViewPager.getCurrentItem();
			QuestionOccurrence question = (QuestionOccurrence) mQuestionSet.getQuestionByIndex(index);
			question.updateState(null, null, null, note_text);
			syncProgress(null);
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
