/*
 * Base screen that shows a question set as swipeable cards in a ViewPager. onCreate resolves the
 * set from the intent through the subclass lookup, builds the subclass's adapter, opens on the
 * requested or first unanswered question, and starts entry animations shared statically across
 * instances. Each page change updates the jump-to-last button and reads the new question aloud
 * when TTS is on; pausing stops speech. onResume rebuilds the pages when the snooze-state update
 * returns true, and a topic path returned for request 2300 is passed on to this screen's caller.
 */
package me.firecracker.common.ui.questions.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.lang.ref.WeakReference;

import me.firecracker.common.Model.base.IQuestion;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Network.annotator.AnnotatorStore;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FCActivity;
import me.firecracker.common.ui.anim.CardsTransformer;
import me.firecracker.common.utils.TTS;

public abstract class PagerActivity extends FCActivity {
	/**
	 * In milliseconds; used as the start offset for the delayed show and header animations.
	 */
	private static final int DEFAULT_SHOW_DELAY = 300;
	public static final int DEFAULT_SHOW_DURATION = 300;
	public static final String QUESTION_SET_ID_KEY = "QUESTION_SET_ID";
	public static final String POSITION_KEY = "POSITION_KEY";
	
	/**
	 * -1 means the intent carried no set id.
	 */
	protected int mQuestionSetId = -1;

	protected IQuestionSet mQuestionSet;
	protected PagerAdapter mPagerAdapter;
	protected ViewPager mViewPager;
	protected int startQuestionIndex;
	
	protected Toolbar toolbar;
	private View to_last_question;

	/**
	 * These static animations are shared by every instance, so the durations and interpolators set
	 * in onCreate apply wherever they are used. Y values are fractions of the view's own height:
	 * -1.2f moves it up by 120% of its height.
	 */
	protected static HideAnimation mAnimationHideUp = new HideAnimation(
            Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, 0.f,
            Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, -1.2f);
	public static HideAnimation mAnimationHideDown = new HideAnimation(
            Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, 0.f,
            Animation.RELATIVE_TO_SELF, 0.f, Animation.RELATIVE_TO_SELF, 1.2f);
	protected static Animation mAnimationShowWithDelay = new TranslateAnimation(
            Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
            Animation.RELATIVE_TO_SELF, 1.2f, Animation.RELATIVE_TO_SELF, 0f);
	public static Animation mAnimationShow = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
			Animation.RELATIVE_TO_SELF, 1.2f, Animation.RELATIVE_TO_SELF, 0f);
	protected static Animation mAnimationShowDown = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
			Animation.RELATIVE_TO_SELF, -1.f, Animation.RELATIVE_TO_SELF, 0f);
	public static Animation mAnimationScaleDown = new ScaleAnimation(
			1.f, 1.f, 0.f, 1.f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
	/**
	 * Per instance, unlike the static ones. It starts half the parent's height lower and slides
	 * into place with a bounce.
	 */
	protected Animation mAnimationHeaderTranslate = new TranslateAnimation(
			Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
			Animation.RELATIVE_TO_PARENT, 0.5f, Animation.RELATIVE_TO_PARENT, 0f);
	
	/**
	 * Translate animation that sets its target to GONE when it ends, so the view stays hidden
	 * instead of snapping back.
	 */
	public static class HideAnimation extends TranslateAnimation {
		
		/**
		 * A weak reference, so a statically held animation does not keep the view reachable. If
		 * the view has been collected, the end callback does nothing.
		 */
		private WeakReference<View> animator;

		public HideAnimation(int fromXType, float fromXValue, int toXType,
				float toXValue, int fromYType, float fromYValue, int toYType,
				float toYValue) {
			super(fromXType, fromXValue, toXType, toXValue, fromYType,
					fromYValue, toYType, toYValue);
			
			setAnimationListener(new Animation.AnimationListener() {			
				@Override
				public void onAnimationStart(Animation animation) {}				
				@Override
				public void onAnimationRepeat(Animation animation) {}				
				@Override
				public void onAnimationEnd(Animation animation) {
					if (HideAnimation.this.animator != null && HideAnimation.this.animator.get() != null) 
						HideAnimation.this.animator.get().setVisibility(View.GONE);
				}
			});
		}
		
		/**
		 * Returns itself so calls can be chained. A later call replaces the earlier target, and
		 * only the target set when the animation ends is hidden.
		 */
		public HideAnimation setAnimator(View animator) {
			this.animator = new WeakReference<>(animator);
			return this;
		}
	}
	
	protected abstract PagerAdapter createPagerAdapter();
	protected abstract IQuestionSet takeQuestionSetById(int questionSetId);
	public abstract void updateProgress();
	protected abstract int get_layout_activity();
	protected abstract int getToLastQuestionBottomMargin();
	
	/**
	 * Finishes when the set is missing or empty. Otherwise the start page comes from POSITION_KEY
	 * or, if that is absent, the first unanswered question; for example, answered, answered,
	 * unanswered gives 2. If every question is answered, the index stays -1.
	 */
	protected void loadDataFromIntent(Intent intent) {
        mQuestionSetId = intent.getIntExtra(QUESTION_SET_ID_KEY, -1);
        
        mQuestionSet = takeQuestionSetById(mQuestionSetId);

        if (mQuestionSet == null || mQuestionSet.getQuestionsCount() <= 0) {
        	finish();
        } else {
	        startQuestionIndex = intent.getIntExtra(POSITION_KEY, -1);
	        if(startQuestionIndex == -1){
	            IQuestion[] questions = mQuestionSet.getQuestions();
	            for (int i = 0; i < questions.length; i++) {
					IQuestion question = questions[i];
					if(!question.isAnswered()){
	                    startQuestionIndex = i;
	                    break;
	                }
				}
	            
	        }
        }
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Clears the annotator store before any page is built.
		AnnotatorStore.reset();

		setContentView(get_layout_activity());

		// `toolbar` stays null when the layout has none.
		if ((toolbar = (Toolbar) findViewById(R.id.toolbar)) != null) {
	        setSupportActionBar(toolbar);
	        getSupportActionBar().setDisplayShowTitleEnabled(false);
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    }
		
		inflateViews();
		
		// A local lookup, used only for the click listener. The field of the same name is set only
		// after the user check below, and updateToLastQuestionButton reads the field.
		View to_last_question = findViewById(R.id.to_last_question);		
		if (to_last_question != null) {
			to_last_question.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onLastQuestion(v);
				}
			});
		}

		// With no signed-in user, the screen closes and is not set up.
		if (ServerAPI.getInstance().getCurrentUser() == null) {
			finish();
		} else {
			
			loadDataFromIntent(getIntent());

			this.to_last_question = findViewById(R.id.to_last_question);

			mViewPager = (ViewPager) findViewById(R.id.container);

			// Created after loadDataFromIntent, because the adapter's constructor sizes its page
			// count from `startQuestionIndex` and the loaded set.
			mPagerAdapter = createPagerAdapter();
			
			// Keeps up to five pages on each side of the current one alive.
			mViewPager.setOffscreenPageLimit(5);
			mViewPager.setPageTransformer(true, new CardsTransformer());
			mViewPager.setAdapter(mPagerAdapter);
			
			mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {				
				@Override
				public void onPageSelected(int position) {
					PagerActivity.this.onPageChanged(position);
				}				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}				
				@Override
				public void onPageScrollStateChanged(int state) {}
			});
			
	        // The static animations are reconfigured on every onCreate.
	        mAnimationHideUp.setDuration(DEFAULT_SHOW_DURATION);
	        mAnimationHideDown.setDuration(DEFAULT_SHOW_DURATION);
	        mAnimationShow.setDuration(DEFAULT_SHOW_DURATION);
	        mAnimationShowWithDelay.setDuration(DEFAULT_SHOW_DURATION);
	        mAnimationShowDown.setDuration(DEFAULT_SHOW_DURATION);
	        mAnimationScaleDown.setDuration(DEFAULT_SHOW_DURATION);        
	        mAnimationHeaderTranslate.setDuration(DEFAULT_SHOW_DURATION);
	        
	        // Only these two wait DEFAULT_SHOW_DELAY before moving, so each finishes 600 ms after
	        // it starts.
	        mAnimationShowWithDelay.setStartOffset(DEFAULT_SHOW_DELAY);
	        mAnimationHeaderTranslate.setStartOffset(DEFAULT_SHOW_DELAY);
	        
	        mAnimationHideUp.setInterpolator(new DecelerateInterpolator());
	        mAnimationHideDown.setInterpolator(new DecelerateInterpolator());
	        mAnimationShow.setInterpolator(new DecelerateInterpolator());
	        mAnimationShowWithDelay.setInterpolator(new DecelerateInterpolator());
	        mAnimationShowDown.setInterpolator(new DecelerateInterpolator());
	        mAnimationScaleDown.setInterpolator(new DecelerateInterpolator());
	        mAnimationHeaderTranslate.setInterpolator(new BounceInterpolator());
	        
			mViewPager.startAnimation(mAnimationShowWithDelay);

			// At index 0 or -1 the pager is already on the first page, so no selection change
			// occurs and speech starts here. Otherwise setCurrentItem fires onPageSelected, which
			// speaks.
			if (startQuestionIndex <= 0) {
				speak();
			}
			else {
				mViewPager.setCurrentItem(startQuestionIndex, false);
			}		

			// On tablets in landscape, a task handed to TheApp.runOnUiThread narrows the toolbar
			// menu container to the display's minimum width and centres it, but only when the
			// container is wider.
			if (TheApp.isTabletLandscape(this)) {
				TheApp.getInstance().runOnUiThread(new Runnable() {
					@Override public void run() {
						View toolbar = findViewById(R.id.toolbarmenucontainer);
						if (toolbar != null && toolbar.getWidth() > TheApp.getDisplayMinWidth()) {
							Toolbar.LayoutParams lp = new Toolbar.LayoutParams(TheApp.getDisplayMinWidth(), Toolbar.LayoutParams.WRAP_CONTENT);
							lp.gravity = Gravity.CENTER;
							toolbar.setLayoutParams(lp);
						}
					}
				});
			}
		}
	}
	
	protected void onPageChanged(int position) {
		updateToLastQuestionButton(position);
		speak();
	}

	/**
	 * Shows the button only when the current question is answered, with the bottom margin supplied
	 * by the subclass.
	 */
	private void updateToLastQuestionButton(int position) {
		if (to_last_question != null) {
			if (mPagerAdapter.isCurrentQuestionAnswered()) {
				to_last_question.setVisibility(View.VISIBLE);
				FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams)to_last_question.getLayoutParams();
				lp.bottomMargin = getToLastQuestionBottomMargin();
				to_last_question.setLayoutParams(lp);
			} else
				to_last_question.setVisibility(View.GONE);
		}
	}

	/**
	 * If already on the last page, adds a page. If the last page is more than two away, jumps
	 * without animation to two before it and then scrolls smoothly the rest of the way; for
	 * example, current 1 with 10 pages jumps to 7, then scrolls to 9. Within two pages, it scrolls
	 * directly.
	 */
	public void onLastQuestion(View v) {
		final int current = mViewPager.getCurrentItem();
		final int target = mPagerAdapter.getCount() - 1;
		if (target == current)
			onNewQuestion();
		else if (target - current > 2) {
            mViewPager.setCurrentItem(target - 2, false);
			
			TheApp.getInstance().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mViewPager.setCurrentItem(target, true);
				}
			});
		}
		else 
			mViewPager.setCurrentItem(target, true);
	}
	
	public void toStart() {
		mViewPager.setCurrentItem(0, true);
	}

	/**
	 * newQuestion caps the count at the data count plus one, so at the cap this only reselects the
	 * last page.
	 */
	public void onNewQuestion() {
		mPagerAdapter.newQuestion();
		mViewPager.setCurrentItem(mPagerAdapter.getCount() - 1);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// When the storage call returns true, progress is refreshed and the adapter is re-set so
		// every page is rebuilt. The index is the larger of the current page and the start index;
		// for example, current 3 and start 5 gives 5, and a start of -1 keeps the current page.
		if (TheApp.getInstance().getFirebaseStorage().updateSnoozeStates()) {
			updateProgress();
			int index = Math.max(mViewPager.getCurrentItem(), startQuestionIndex);
			mViewPager.setAdapter(mPagerAdapter);
			mViewPager.setCurrentItem(index, false);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Speech stops whenever the screen leaves the foreground.
		TTS.getInstance().stop();
	}

	@Override
    public void onBackPressed() {
	    // An IllegalStateException from the base back handling is printed and swallowed, and the
	    // exit transition is then skipped.
	    try {
            super.onBackPressed();
            overridePendingTransition(0, R.anim.hide_translate_down);
        }
        catch (IllegalStateException e)
        {
          e.printStackTrace();
        }
	}
	
	private void speak() {
		if (TTS.isON())
			mPagerAdapter.speak();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For request 2300 with result 22 and a non-empty topic_path, sets the same result and
		// path on this activity and finishes, so the path reaches this screen's caller. The super
		// call still runs afterwards.
		if (requestCode == 2300 && resultCode == 22 && data.hasExtra("topic_path")) {
	    	String path = data.getStringExtra("topic_path");
	    	if (path != null && path.length() > 0) {
	    		Intent intent = new Intent();
                intent.putExtra("topic_path", path);
                setResult(22, intent);
                finish();
	    	}
	    }
	
		super.onActivityResult(requestCode, resultCode, data);
	}
}
