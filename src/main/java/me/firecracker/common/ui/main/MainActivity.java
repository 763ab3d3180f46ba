/*
 * Hosts the main screen: creation only starts login, and onActivityResult calls init when request
 * 2011 returns OK, which loads products and then builds a sliding-pane layout with a main-pane
 * fragment and a menu-pane NavigationFragment. Server refreshes run through
 * NetworkUpdater.firstStep, then updateData, updateQuestions and secondStep, and end in updateUI,
 * which pushes new data into both panes. Assignments are routed by kind to detail activities, and
 * those activities' result codes come back to switch the navigation pane or open another
 * assignment. Study-mode, font, rating and doctor dialogs are drawn into the inherited
 * dialog_placeholder. Static helpers let any FCActivity build topic rows and create or reuse
 * refresh tasks.
 */
package me.firecracker.common.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SlidingPaneLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.RecallStatus;
import me.firecracker.common.Model.User;
import me.firecracker.common.Model.base.IQuestion;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.exam.Exam;
import me.firecracker.common.Model.exam.ExamBlockSession;
import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.Model.product.ProductStore;
import me.firecracker.common.Model.product.TopicsMarksStore;
import me.firecracker.common.Model.topic.Mark;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.analytics.AnalyticsEvent;
import me.firecracker.common.local_notif.BackgroundFetchBroadcastReceiver;
import me.firecracker.common.ui.FCActivity;
import me.firecracker.common.ui.GetAheadActivity;
import me.firecracker.common.ui.IBackPressed;
import me.firecracker.common.ui.INightContainer;
import me.firecracker.common.ui.RateSmileButtons;
import me.firecracker.common.ui.TocoboxCheckBox;
import me.firecracker.common.ui.details.OpenAssignmentActivity;
import me.firecracker.common.ui.details.daily_cv.DailyCVDetailsActivity;
import me.firecracker.common.ui.details.learn_topics.LearnTopicsActivity;
import me.firecracker.common.ui.details.lecture.LectureDetailsActivity;
import me.firecracker.common.ui.details.questions.ReviewAssignmentDetailsActivity;
import me.firecracker.common.ui.details.quiz.WeeklyQuizDetailsActivity;
import me.firecracker.common.ui.exam.ExamResultsActivity;
import me.firecracker.common.ui.html.HtmlViewerActivity;
import me.firecracker.common.ui.html.QuestionWebView;
import me.firecracker.common.ui.questions.QuestionsActivity;
import me.firecracker.common.ui.topic.TopicViewActivity;
import me.firecracker.common.ui.topic.TopicViewFragment;
import me.firecracker.common.utils.TTS;

import org.json.JSONObject;

public class MainActivity extends FCActivity implements INightContainer, INavigationActivity {
    /**
     * Duration in milliseconds given to both entrance animation sets built in inflateViews.
     */
    private static final int DEFAULT_SHOW_DURATION = 700;

    /**
     * Tag used for the deep-link URI log in onStart and the debug line in onActivityResult.
     */
    private static final String LOG_TAG = "FCActivity";

    /**
     * These sets are static, so every instance shares them. They start empty and are replaced with
     * filled sets each time an instance runs the one-time branch of inflateViews.
     */
    protected static AnimationSet mAnimationMainProgress = new AnimationSet( true );
    protected static AnimationSet mAnimationDashboard = new AnimationSet( true );

    /**
     * Null until inflateViews sets it up, which is why the product-update callback in init checks
     * it before closing the pane.
     */
    public SlidingPaneLayout mSideSlideLayout;
    /**
     * Guards the layout, animation and fragment setup so it runs once per instance. The steps
     * after that block in inflateViews still run on every call.
     */
    private boolean mViewsInflated = false;
    /**
     * Set by either study-mode checkbox listener. removeCustomDialog reads it, clears it and
     * refreshes assignments once.
     */
    private boolean mIsNeedReloadAfterCloseDialog = false;


    /**
     * Result codes that child activities send back. onActivityResult maps 22 to toProductList, 23
     * to toSearch and 55 to opening the assignment named by the QUESTION_SET_ID extra.
     * ShowDoctorDialog sets 55 and 22 on its host activity.
     */
    public static final int RESULT_TO_PRODUCT_LIST = 22;
    public static final int RESULT_TO_SEARCH = 23;
    public static final int RESULT_OPEN_ASSIGNMENT = 55;

    /**
     * Treats a non-null inherited dialog_placeholder as the sign that the main layout exists.
     * While it is null, onResume skips its refresh and onBackPressed does nothing.
     */
    private boolean isMainView(){
        return dialog_placeholder != null;
    }

    /**
     * Nothing is inflated here. The screen is built later, when the login result reaches
     * onActivityResult and calls init.
     */
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        TheApp.getInstance().showLoginActivity(this);
    }

    /**
     * With no current user, the views are still inflated, the condition is logged to Crashlytics
     * as an exception rather than thrown, and login is shown again with the extra flag set to
     * true. With a user, everything visible waits for the product update, while Firebase storage
     * sync and the topic-mark refresh start at once without waiting.
     */
    private void init() {
        if( User.getCurrentUser() == null ) {
            inflateViews();

            TheApp.getInstance().Crashlytics_logException( new Exception( "showLoginActivity MainActivity.onCreate; user=" + User.getCurrentUser() ) );
            TheApp.getInstance().showLoginActivity( this, true);
        }
        else {
            ProductStore.getInstance().updateProducts( new Runnable() {
                @Override
                public void run() {
                    // inflateViews runs inside the product callback, so the main-pane fragment
                    // exists before the posted updateUIAndAnimate looks it up.
                    inflateViews();
                    TheApp.getInstance().runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            updateUIAndAnimate();
                        }
                    } );
                    // Closing the menu pane leaves the main content showing once products are
                    // loaded.
                    if( mSideSlideLayout != null )
                        mSideSlideLayout.closePane();
                }
            } );

            // Both calls run straight after the product request starts, so their results may
            // arrive before or after the views are built.
            TheApp.getInstance().getFirebaseStorage().sync();
            TopicsMarksStore.getInstance().updateFromServer( null );
        }

    }

    /**
     * Facebook SDK setup, the TTS instance and the Intercom push check run on every call. The
     * layout block runs only once per instance. The rate-dialog check, alarm, night mode and
     * orientation steps at the end also repeat on each call.
     */
    protected void inflateViews(){
        TheApp.getInstance().FacebookSdkInitializeIfNeed();
        TTS.getInstance();
        TheApp.getInstance().Intercom_handlePushMessage();

        if( !mViewsInflated ) {
            setContentView( R.layout.activity_main );
            super.inflateViews();

            mSideSlideLayout = (SlidingPaneLayout)findViewById( R.id.side_slide_layout );
            // Parallax moves the covered pane 100 px. A slider fade colour of 0 means no fade over
            // the sliding pane. The covered pane is dimmed with black at alpha 200 of 255.
            mSideSlideLayout.setParallaxDistance( 100 );
            mSideSlideLayout.setSliderFadeColor( 0 );
            mSideSlideLayout.setCoveredFadeColor( Color.argb( 200, 0, 0, 0 ) );
            // The getDrawable overload that takes a Theme exists only from API 21, so older
            // releases use the one-argument form.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                mSideSlideLayout.setShadowDrawableLeft( getResources().getDrawable( R.drawable.slidingpane_shadow, getTheme() ) );
            }
            else {
                mSideSlideLayout.setShadowDrawableLeft( getResources().getDrawable( R.drawable.slidingpane_shadow ) );
            }

            final View menu_pane = findViewById( R.id.menu_pane );
            ViewGroup.LayoutParams params = menu_pane.getLayoutParams();
            // Menu width is the display width minus the panel_height dimension, truncated to an
            // int; a 1080 px display with a 168 px dimension gives 912 px. The layout params
            // object is changed in place.
            params.width = (int)( TheApp.getDisplayWidth() - getResources().getDimension( R.dimen.panel_height ) );


            // Fresh sets replace the static ones so that repeated inflation does not add duplicate
            // child animations to an old set.
            mAnimationMainProgress = new AnimationSet( true );
            mAnimationDashboard = new AnimationSet( true );
            {
                // The Y offset runs from 1.0 to 0.0 of the parent's height, so the main progress
                // view starts one full parent height below its place and slides up while fading
                // in.
                Animation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 1.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
                animation.setInterpolator( new DecelerateInterpolator() );
                mAnimationMainProgress.addAnimation( animation );
            }

            {
                Animation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setInterpolator( new AccelerateInterpolator() );
                mAnimationMainProgress.addAnimation( animation );
            }
            mAnimationMainProgress.setDuration( DEFAULT_SHOW_DURATION );


            {
                // The dashboard starts 1.5 parent heights down instead of 1.0. In the same 700 ms
                // it covers more distance, so it moves faster than the progress view.
                Animation animation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF,
                    0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_PARENT, 1.5f, Animation.RELATIVE_TO_PARENT, 0.0f);
                animation.setInterpolator( new DecelerateInterpolator() );
                mAnimationDashboard.addAnimation( animation );
            }

            {
                Animation animation = new AlphaAnimation(0.0f, 1.0f);
                animation.setInterpolator( new AccelerateInterpolator() );
                mAnimationDashboard.addAnimation( animation );
            }
            mAnimationDashboard.setDuration( DEFAULT_SHOW_DURATION );

            // commitAllowingStateLoss() lets the replace go through even once state has been
            // saved. Any other exception is caught and the replace is dropped.
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace( R.id.main_pane, MainFragmentFactory.createFragment(MainActivity.this) );
                transaction.commitAllowingStateLoss();
            }
            catch (RuntimeException e) {
            }

            // The flag is set even when the fragment replace above was dropped, so later calls do
            // not rebuild the layout.
            mViewsInflated = true;
        }
        // These steps run on every inflateViews call. The null key passed to
        // updateRequestedOrientation locks phones to portrait.
        tryShowRateDialog();

        BackgroundFetchBroadcastReceiver.SetAlarm();

        updateNightMode();
        updateRequestedOrientation(null);
    }

    /**
     * Tablets are never locked. On phones, only the ProductsFragment and TopicSearchFragment keys
     * allow user rotation; every other key, including null, forces portrait. The keys are simple
     * class names, which is how updateFragment derives them.
     */
    public void updateRequestedOrientation(final String fragment_key) {
        if( !TheApp.isTabletScreen(MainActivity.this)){
            if( "ProductsFragment".equals(fragment_key) || "TopicSearchFragment".equals(fragment_key)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
            else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );

        updateFragment();
    }

    /**
     * The current main-pane fragment is identified by its simple class name. ProductsFragment and
     * TopicSearchFragment are left in place so their state survives, for example across rotation.
     * Any other fragment, or an empty pane, is replaced with a fresh one from MainFragmentFactory.
     * This uses plain commit(), so a replace after state has been saved throws; the exception is
     * caught and printed.
     */
    private void updateFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentById( R.id.main_pane );
        String fragment_key = null;
        if( fragment != null ) {
            fragment_key = fragment.getClass().getSimpleName();
        }
        if( !"ProductsFragment".equals(fragment_key) && !"TopicSearchFragment".equals(fragment_key) ) {
            try {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.main_pane, MainFragmentFactory.createFragment(MainActivity.this));
                transaction.commit();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deep links are handled in onStart. The first path segment after a "topics" segment that
     * parses as an int opens that topic, and non-numeric segments are skipped without ending the
     * scan. For example, /a/topics/17 opens topic 17, and /topics/abc/42 opens 42. Clearing the
     * intent data stops the same link reopening on the next onStart.
     */
    @Override
    public  void onStart(){
        super.onStart();

        Uri uri = getIntent().getData();
        if (uri != null) {
            boolean isUriHandled = false;
            Log.i(LOG_TAG, "Branch uri=" + uri);

            List<String> path = uri.getPathSegments();
            if (path != null) {
                boolean topicsFound = false;
                for (String segment : path) {
                    if( topicsFound ) {
                        try {
                            int topic_id = Integer.parseInt(segment);
                            TopicViewActivity.show(this, topic_id, TopicViewFragment.ReviewType.NORMAL);
                            isUriHandled = true;
                            getIntent().setData(null);
                            break;
                        }
                        catch (NumberFormatException e) {

                        }
                    }
                    if(segment.equals("topics")) {
                        topicsFound = true;
                    }
                }
            }
            // URIs with no numeric segment after "topics", including URIs with no "topics"
            // segment, go to the deep-linking session. Their data stays on the intent, so each
            // later onStart passes them again.
            if (!isUriHandled) {
                TheApp.getInstance().DeepLinkingHelper_initSession(this, uri);
            }
        }

    }

    @Override
    protected void onNewIntent (Intent intent){
        super.onNewIntent( intent );

        // Replacing the stored intent lets later getIntent() calls, including the one in onStart,
        // see the new link data.
        setIntent(intent);

        TheApp.getInstance().Intercom_handlePushMessage();
    }

    /**
     * The server refresh starts only when there is a logged-in user and the main pane holds an
     * IMainFragment. updateUI is always posted to the UI thread, so the current cached data is
     * drawn straight away. The refresh chain then redraws when secondStep finishes.
     */
    public void updateUIAndAnimate(){
        IMainFragment mainFragment = null;
        Fragment fragment = getSupportFragmentManager().findFragmentById( R.id.main_pane );
        if( fragment != null && fragment instanceof IMainFragment) {
            mainFragment = (IMainFragment) fragment;
        }

        if( ServerAPI.getInstance().getCurrentUser() != null && mainFragment != null ) {

            updateAssignmentsFromServer( null );

        }

        TheApp.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateUI();
            }
        });
    }

    /**
     * When today's data has not been updated, firstStep runs before updateQuestions; otherwise
     * updateQuestions runs at once. updateUI runs immediately after either path starts, before any
     * network step completes.
     */
    public void updateData( final Runnable onFinishNetworkUpdate ){
        if( ServerAPI.getInstance().getCurrentUser() != null ) {
            if( User.getCurrentUser().isTodayNotUpdated() ) {
                NetworkUpdater.getInstance().firstStep(new Runnable() {
                    @Override
                    public void run() {
                        updateQuestions(onFinishNetworkUpdate);
                    }
                });
            }
            else {
                updateQuestions(onFinishNetworkUpdate);
            }

            updateUI();
        }
    }

    /**
     * Both panes are refreshed. menu_pane is cast straight to NavigationFragment, so it must hold
     * that type or nothing.
     */
    public void updateUI() {
        Fragment fragment = getSupportFragmentManager().findFragmentById( R.id.main_pane );
        IMainFragment mainFragment = null;
        if( fragment != null && fragment instanceof IMainFragment) {
            mainFragment = (IMainFragment) fragment;
        }
        if( mainFragment != null ){
            mainFragment.updateUI();
        }
        NavigationFragment navigationFragment = (NavigationFragment)getSupportFragmentManager().findFragmentById( R.id.menu_pane );
        if( navigationFragment != null ){
            navigationFragment.updateUI();
        }
    }

    /**
     * The View argument is ignored, and an empty path is forwarded.
     */
    public void toProductList(View v) {
        toProductList("");
    }


    /**
     * Navigation is delegated to the menu-pane fragment. The topics-button analytics event is
     * logged only when that fragment exists. toSearch logs the same event.
     */
    public void toProductList(final String path) {

        NavigationFragment navigationFragment = (NavigationFragment)getSupportFragmentManager().findFragmentById( R.id.menu_pane );
        if( navigationFragment != null ){
            navigationFragment.toProductList( path );

            TheApp.getInstance().getAnalytics().markTopicsButtonClickEvent();
        }
    }

    public void toSearch(){
        NavigationFragment navigationFragment = (NavigationFragment)getSupportFragmentManager().findFragmentById( R.id.menu_pane );
        if( navigationFragment != null ){
            navigationFragment.toSearch();

            TheApp.getInstance().getAnalytics().markTopicsButtonClickEvent();
        }

    }

    /**
     * Static because the static ShowDoctorDialog uses it. -1 means the available count is unknown.
     * Each doctor dialog resets it before its request, and the count-field watcher uses it as an
     * upper bound once the server answers.
     */
    private static int mAvailableCountInt = -1;

    /**
     * Static form for callers that only have a plain Activity, such as GetRefreshTask. It runs
     * firstStep and then the callback only, with no updateData and no UI refresh.
     */
    protected static void updateAssignmentsFromServer_static( final Runnable onFinishNetworkUpdate ){
        NetworkUpdater.getInstance().firstStep( new Runnable() {
            @Override
            public void run() {

                if( onFinishNetworkUpdate != null ) {

                    onFinishNetworkUpdate.run();
                }

            }
        } );
    }

    /**
     * After firstStep, the callback runs and then updateData receives the same callback. If the
     * user has assignments, updateQuestions runs it a second time after secondStep, so a non-null
     * callback can run twice. Every call shown here passes null.
     */
    protected void updateAssignmentsFromServer( final Runnable onFinishNetworkUpdate ){
        NetworkUpdater.getInstance().firstStep( new Runnable() {
            @Override
            public void run() {

                if( onFinishNetworkUpdate != null ) {

                    onFinishNetworkUpdate.run();
                }

                updateData( onFinishNetworkUpdate );
            }
        } );
    }

    /**
     * With zero assignments, the mark-topics panel is shown and the chain stops there; secondStep,
     * updateUI and the callback do not run. Otherwise the panel is hidden, and secondStep ends in
     * updateUI and then the callback. The current user is used without a null check, because
     * updateData checks it before calling here.
     */
    private void updateQuestions( final Runnable onFinishNetworkUpdate ){
        Fragment fragment = getSupportFragmentManager().findFragmentById( R.id.main_pane );
        IMainFragment mainFragment = null;
        if( fragment != null && fragment instanceof IMainFragment) {
            mainFragment = (IMainFragment) fragment;
        }

        if( ServerAPI.getInstance().getCurrentUser().getAssignmentCount() == 0 ){

            if( mainFragment != null ) {
                mainFragment.showMarkTopicsPanel(true);
            }
        }
        else {

            if( mainFragment != null )
                mainFragment.showMarkTopicsPanel( false );

            NetworkUpdater.getInstance().secondStep( new Runnable() {
                @Override
                public void run() {
                    updateUI();

                    if( onFinishNetworkUpdate != null ) {
                        onFinishNetworkUpdate.run();
                    }
                }
            } );
        }
    }

    public void openAssignment( final Assignment assignment ){

        // A single-topic refresh goes straight to the topic view, carrying the assignment id. If
        // getSingleTopic returns null, control falls through, and the refresh kind below sends it
        // to the review details screen.
        if( assignment.isKind( IQuestionSet.Kind.refresh ) && assignment.isSingleTopicRefresh() ) {
            final Topic topic = assignment.getSingleTopic();
            if( topic != null ) {
                TopicViewActivity.show( this, topic.getId(), TopicViewFragment.ReviewType.SINGLE_TOPIC_ASSIGNMENT, assignment.getId() );
                return;
            }
        }

        // The kind checks run in order and the first match wins.
        if ( assignment.isKind(IQuestionSet.Kind.daily_review, IQuestionSet.Kind.get_ahead, IQuestionSet.Kind.refresh) ) {
            ReviewAssignmentDetailsActivity.show(this, assignment);
        } else if ( assignment.isKind(IQuestionSet.Kind.daily_cv, IQuestionSet.Kind.get_ahead_cv) ) {
            DailyCVDetailsActivity.show(this, assignment);
        } else if ( assignment.isKind(IQuestionSet.Kind.learn_topic) ) {
            LearnTopicsActivity.show(this);
        } else if ( assignment.isKind(IQuestionSet.Kind.weekly_lecture) ) {
            LectureDetailsActivity.show(this, assignment);
        } else if ( assignment.isKind(IQuestionSet.Kind.weekly_diagnostic, IQuestionSet.Kind.daily_subject, IQuestionSet.Kind.weekly_quiz) ) {
            // Quiz-type kinds need the exam loaded first. When the load fails, both callbacks open
            // nothing.
            showWaitProgress(true);
            ExamStore.getInstance().loadExamForAssignment(assignment, new ExamStore.OnQuizCallback() {
                @Override
                public void onQuizExam(Exam exam, Assignment assignment, boolean isOk) {
                    showWaitProgress(false);
                    if (isOk) {
                        WeeklyQuizDetailsActivity.show(MainActivity.this, exam, assignment);
                    }
                }

                @Override
                public void onQuizBlock(ExamBlockSession blockSession, Assignment assignment, boolean isOk) {
                    showWaitProgress(false);
                    if (isOk) {
                        Exam exam = blockSession.getExamSession().getExam();
                        // hideResult defaults to true when the session has no exam. A completed
                        // block shows the results screen only when an exam exists and does not
                        // hide results; every other case opens the details screen.
                        boolean hideResult = (exam != null ? exam.isHideResult() : true);

                        if (!blockSession.isCompleted() || hideResult) {
                            WeeklyQuizDetailsActivity.show(MainActivity.this, blockSession, assignment);
                        }
                        else {
                            ExamResultsActivity.show(MainActivity.this, blockSession, assignment);
                        }
                    }
                }
            });

        } else {
            // Any kind not listed above opens the generic assignment screen.
            OpenAssignmentActivity.show( this, assignment );
        }
    }

    private void showWaitProgress( boolean show ) {

    }

    public void onResume(){
        super.onResume();

        // The refresh runs on every resume once the main layout is present, so data changed in
        // child activities is reloaded on return.
        if( isMainView() ) {
            updateUIAndAnimate();
        }
    }

    /**
     * Request 2011 carries the login result: OK builds the screen through init, and anything else
     * finishes this activity. For the listed detail-screen request codes, the result code picks a
     * navigation action, and each action is posted to the UI thread. isFragmentChanged records
     * whether such an action was queued.
     */
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        Log.d( LOG_TAG, "onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode );

        boolean isFragmentChanged = false;
        if( requestCode == 2011 ){
            if( resultCode == Activity.RESULT_OK ){
                init();
            }
            else {
                finish();
            }
        }
        else if( requestCode == 2300 || requestCode == 2143 ||
                 requestCode == 1920 || requestCode == LearnTopicsActivity.REQUEST_ID ||
                 requestCode == LectureDetailsActivity.REQUEST_ID || requestCode == DailyCVDetailsActivity.REQUEST_ID ||
                 requestCode == OpenAssignmentActivity.REQUEST_ID
                    ) {

            // With data but no topic_path extra, nothing is queued and isFragmentChanged stays
            // false. With null data, the product list opens at the empty path, which is what a
            // result set without an intent, such as toMarkTopics in ShowDoctorDialog, produces.
            if( resultCode == RESULT_TO_PRODUCT_LIST ){
                if( data != null ) {
                    if( data.hasExtra( "topic_path" ) ) {
                        final String path = data.getStringExtra( "topic_path" );
                        isFragmentChanged = true;
                        TheApp.getInstance().runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                toProductList( path );
                            }
                        } );
                    }
                }
                else {
                    isFragmentChanged = true;
                    TheApp.getInstance().runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            toProductList( "" );
                        }
                    } );
                }
            }
            // The result-code checks are separate ifs, but one result code can match at most one
            // of them.
            if( resultCode == RESULT_TO_SEARCH ){
                isFragmentChanged = true;
                TheApp.getInstance().runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        toSearch();
                    }
                } );
            }
            // Both a missing extra and the -1 default skip the action. The id is looked up in the
            // current user's assignments only when the posted runnable runs, and an unknown id is
            // ignored.
            if( resultCode == RESULT_OPEN_ASSIGNMENT ){
                if( data != null && data.hasExtra( "QUESTION_SET_ID" ) ) {
                    final int assignment_id = data.getIntExtra( "QUESTION_SET_ID", -1 );
                    if( assignment_id != -1 ) {
                        TheApp.getInstance().runOnUiThread( new Runnable() {
                            @Override
                            public void run() {
                                Assignment assignment = ServerAPI.getInstance().getCurrentUser().getAssignmentById( assignment_id );
                                if( assignment != null ) {
                                    openAssignment( assignment );
                                }
                            }
                        } );
                    }
                }
            }
        }

        // On tablets the main fragment is rebuilt after any child result that queued no navigation
        // change, including RESULT_OPEN_ASSIGNMENT. ProductsFragment and TopicSearchFragment are
        // exempt, because updateFragment skips them.
        if( TheApp.isTabletScreen(MainActivity.this) && !isFragmentChanged ) {
            TheApp.getInstance().runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    updateFragment();
                }
            } );
        }
        // super runs last, after all follow-up work has been posted.
        super.onActivityResult( requestCode, resultCode, data );
    }

    public void changeNightMode(boolean nightmode) {

        // The new mode is saved and tracked before the UI refresh, so updateNightMode and later
        // dialogs read the new value from Prefs.
        Prefs prefs = new Prefs();
        prefs.setNightMode( nightmode );

        TheApp.getInstance().getAnalytics().trackNightModeEvent( nightmode );

        updateNightMode();
    }


    /**
     * Only the main-pane fragment is told, and only when it implements INightContainer. The menu
     * pane is not updated here.
     */
    public void updateNightMode() {
        Fragment mainFragment = getSupportFragmentManager().findFragmentById( R.id.main_pane );
        if( mainFragment != null && mainFragment instanceof INightContainer ){
            ((INightContainer)mainFragment).updateNightMode();
        }
    }

    public void ShowStudyModeDialog() {
        // Any dialog already in the placeholder is removed first, so only one custom dialog shows
        // at a time.
        dialog_placeholder.removeAllViews();
        dialog_placeholder.setVisibility( View.VISIBLE );

        View dialog = getLayoutInflater().inflate( R.layout.dialog_study_mode, null );
        dialog_placeholder.addView( dialog );
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT );
        dialog.setLayoutParams( lp );

        dialog.setVisibility( View.VISIBLE );

        final TextView high_yield_text = (TextView)dialog.findViewById( R.id.study_mode_high_yield_text );
        final TextView dtp_text = (TextView)dialog.findViewById( R.id.study_mode_dtp_text );

        final TextView high_yield_red_hint = (TextView)dialog.findViewById( R.id.study_mode_high_yield_red_hint );
        final TextView dtp_red_hint = (TextView)dialog.findViewById( R.id.study_mode_dtp_red_hint );

        final TocoboxCheckBox high_yield_checkbox = (TocoboxCheckBox)dialog.findViewById( R.id.study_mode_high_yield_checkbox );
        final TocoboxCheckBox dtp_checkbox = (TocoboxCheckBox)dialog.findViewById( R.id.study_mode_dtp_checkbox );


        final User user = User.getCurrentUser();
        // All listeners and night-mode styling are set up only when there is a current user.
        // Without one, the layout is shown bare.
        if( user != null ){

            boolean isHighYield = user.isHighYield();
            boolean isDTP = user.isDTPMode();

            // Initial states are set before the listeners are attached, so opening the dialog
            // neither posts preferences nor sets the reload flag.
            dtp_checkbox.setChecked(isDTP);
            high_yield_checkbox.setChecked(isHighYield);

            high_yield_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Checking one box unchecks the other. That setChecked call fires the other
                    // box's listener before this one continues, and both listeners then report the
                    // same final pair to onPrefsChanged.
                    if( isChecked ){
                        dtp_checkbox.setChecked( false );
                    }
                    // Hints read both boxes' live state rather than isChecked, so they are right
                    // after the cascade from the other listener.
                    high_yield_red_hint.setVisibility(high_yield_checkbox.isChecked() ? View.VISIBLE : View.GONE);
                    dtp_red_hint.setVisibility(dtp_checkbox.isChecked() ? View.VISIBLE : View.GONE);

                    // The assignment reload waits until the dialog closes; removeCustomDialog does
                    // it.
                    mIsNeedReloadAfterCloseDialog = true;

                    onPrefsChanged(high_yield_checkbox.isChecked(), dtp_checkbox.isChecked());
                }
            });
            dtp_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if( isChecked ){
                        high_yield_checkbox.setChecked( false );
                    }
                    high_yield_red_hint.setVisibility(high_yield_checkbox.isChecked() ? View.VISIBLE : View.GONE);
                    dtp_red_hint.setVisibility(dtp_checkbox.isChecked() ? View.VISIBLE : View.GONE);

                    mIsNeedReloadAfterCloseDialog = true;

                    onPrefsChanged(high_yield_checkbox.isChecked(), dtp_checkbox.isChecked());
                }
            });

            high_yield_red_hint.setVisibility(isHighYield ? View.VISIBLE : View.GONE);
            dtp_red_hint.setVisibility(isDTP ? View.VISIBLE : View.GONE);

            if( new Prefs().isNightMode() ){
                dialog.findViewById( R.id.dialog_panel ).setBackgroundResource( R.drawable.shadow_background_night );
                high_yield_text.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                dtp_text.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                ((TextView)dialog.findViewById( R.id.dialog_title )).setTextColor(TheApp.getColorResId( R.color.textColor_gray ));
            }

            TextView learn_more = (TextView)dialog.findViewById( R.id.study_mode_learn_more );
            learn_more.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    HtmlViewerActivity.show( MainActivity.this, ServerAPI.URLForStudyModeExplanation() );
                }
            } );

            View back = dialog.findViewById(R.id.back);
            back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    removeCustomDialog();
                }
            });

        }
    }

    /**
     * changeHighYield builds the preference body to send, and a null result means nothing is sent.
     * When the server rejects the change, fetching the server's preferences again restores them.
     */
    private void onPrefsChanged(boolean isHighYield, boolean isDTP) {
        JSONObject preference = User.getCurrentUser().changeHighYield(isHighYield, isDTP);
        if (preference != null) {
            ServerAPI.getInstance().putPreference(preference, new ServerAPI.OnResponseListener() {
                @Override
                public void OnResponse(boolean isOk, Object someobj) {
                    if (!isOk) {
                        // revert back
                        ServerAPI.getInstance().getPreferences(null);
                    }
                }
            });
        }
    }

    /**
     * The seek bar stores a step from 0 to 12, and Prefs.getFontScale turns a step into the scale
     * shown and applied to the preview. Only the Save button stores the step. Leaving the dialog
     * any other way keeps the old value.
     */
    public void ShowFontScaleDialog() {
        dialog_placeholder.removeAllViews();
        dialog_placeholder.setVisibility( View.VISIBLE );

        View dialog = getLayoutInflater().inflate( R.layout.dialog_font_scale, null );
        dialog_placeholder.addView( dialog );

        dialog.setVisibility( View.VISIBLE );



        int fontScaleCurrentValue = new Prefs().getFontScaleSeekBarValue();

        final TextView font_value = (TextView)dialog.findViewById( R.id.font_value );
        // "%.1f" formats with the default locale, so some locales show a comma as the decimal
        // separator.
        font_value.setText( String.format( "%.1f", Prefs.getFontScale( fontScaleCurrentValue)) );

        final QuestionWebView webview_example = (QuestionWebView)dialog.findViewById( R.id.webview_example );
        webview_example.setFontSize( Prefs.getFontScale( fontScaleCurrentValue ) );
        webview_example.setTextParams( TheApp.getColorResId(R.color.rateRed), false );
        webview_example.setHtml( "<div style=\"width:100%\"><center>" + getString( R.string.font_scale_example ) + "</center></div>" );
        webview_example.updateView();

        if( new Prefs().isNightMode() ){
            dialog.findViewById( R.id.dialog_panel ).setBackgroundResource( R.drawable.shadow_background_night );
            font_value.setTextColor(TheApp.getColorResId(R.color.textColor_white));

            ((TextView)dialog.findViewById( R.id.dialog_title )).setTextColor(TheApp.getColorResId( R.color.textColor_gray ));
        }

        final SeekBar font_scale_seekbar = (SeekBar)dialog.findViewById( R.id.font_scale_seekbar );
        // setMax comes before setProgress, so a stored step up to 12 is shown as is. The listener
        // is attached after setProgress, so the first preview comes from the setup above.
        font_scale_seekbar.setMax( 12 );
        font_scale_seekbar.setProgress( fontScaleCurrentValue );
        font_scale_seekbar.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                // Each move recomputes the scale and reloads the whole preview HTML at the new
                // font size.
                font_value.setText( String.format( "%.1f", Prefs.getFontScale(progress) ) );
                webview_example.setFontSize( Prefs.getFontScale(progress) );
                webview_example.setHtml( "<div style=\"width:100%\"><center>" + getString( R.string.font_scale_example ) + "</center></div>" );
                webview_example.updateView();
            }

            @Override
            public void onStartTrackingTouch( SeekBar seekBar ) {

            }

            @Override
            public void onStopTrackingTouch( SeekBar seekBar ) {

            }
        } );

        final TextView font_save = (TextView)dialog.findViewById( R.id.font_save );
        font_save.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // The dialog is removed first and the step saved after. That removal reloads
                // assignments only if a study-mode change is pending.
                removeCustomDialog();
                Prefs prefs = new Prefs();
                prefs.setFontScale( font_scale_seekbar.getProgress() );
            }
        } );
    }

    /**
     * Runs on every inflateViews call. Prefs decides whether the prompt is due.
     */
    public void tryShowRateDialog() {
        if( new Prefs().isTimeToReview() ){
            ShowRateDialog();
        }
    }

    /**
     * A tap on a smile rating first tracks a Local rating event. It then shows one action button
     * and recolours the texts: below 3 gives the red message button, above 3 gives the green store
     * button, and exactly 3 gives the yellow message button. Only the close button calls
     * ReviewInNextVersion; the action buttons and the back key just remove the dialog.
     */
    protected void ShowRateDialog() {
        dialog_placeholder.removeAllViews();
        dialog_placeholder.setVisibility( View.VISIBLE );

        final View rate_dialog = getLayoutInflater().inflate( R.layout.dialog_rate, null );
        dialog_placeholder.addView(rate_dialog);

        final TextView rate_dialog_title = (TextView)rate_dialog.findViewById( R.id.rate_dialog_title );
        final TextView rate_dialog_msg = (TextView)rate_dialog.findViewById( R.id.rate_dialog_msg );

        RateSmileButtons rate_dialog_smile_buttons = (RateSmileButtons)rate_dialog.findViewById( R.id.rate_dialog_smile_buttons );
        rate_dialog_smile_buttons.setOnRateClickedListener(new RateSmileButtons.OnRateClickedListener() {
            @Override
            public void onRateClicked(final int rating) {
                TheApp.getInstance().getAnalytics().trackRateEvent(rating, AnalyticsEvent.AnalyticsRateEventType.Local);

                if (rating < 3) {
                    View button = rate_dialog.findViewById(R.id.rate_dialog_button_msg);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The low-rating button and the middle-rating button both track
                            // SendMessage and open the Intercom messenger. Only their texts and
                            // colours differ.
                            TheApp.getInstance().getAnalytics().trackRateEvent(rating, AnalyticsEvent.AnalyticsRateEventType.SendMessage);
                            TheApp.getInstance().Intercom_displayMessenger();
                            removeCustomDialog();
                        }
                    });

                    rate_dialog_title.setText(R.string.rate_title_bad);
                    rate_dialog_msg.setText(R.string.rate_msg_bad);

                    rate_dialog_title.setTextColor(TheApp.getColorResId(R.color.rateRed));
                    rate_dialog_msg.setTextColor(TheApp.getColorResId(R.color.rateRed));
                }
                else if (rating > 3) {
                    View button = rate_dialog.findViewById(R.id.rate_dialog_button_rate);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TheApp.getInstance().getAnalytics().trackRateEvent(rating, AnalyticsEvent.AnalyticsRateEventType.AppStore);
                            // High ratings lead to the Google Play listing and are tracked as an
                            // AppStore event.
                            TheApp.gotoGooglePlay(v.getContext());
                            removeCustomDialog();
                        }
                    });

                    rate_dialog_title.setText(R.string.rate_title_good);
                    rate_dialog_msg.setText(R.string.rate_msg_good);

                    rate_dialog_title.setTextColor(TheApp.getColorResId(R.color.rateGreen));
                    rate_dialog_msg.setTextColor(TheApp.getColorResId(R.color.rateGreen));
                }
                else {
                    View button = rate_dialog.findViewById(R.id.rate_dialog_button_normal);
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            TheApp.getInstance().getAnalytics().trackRateEvent(rating, AnalyticsEvent.AnalyticsRateEventType.SendMessage);
                            TheApp.getInstance().Intercom_displayMessenger();
                            removeCustomDialog();
                        }
                    });

                    rate_dialog_title.setText(R.string.rate_title_normal);
                    rate_dialog_msg.setText(R.string.rate_msg_normal);

                    rate_dialog_title.setTextColor(TheApp.getColorResId(R.color.rateYellow));
                    rate_dialog_msg.setTextColor(TheApp.getColorResId(R.color.rateYellow));
                }
            }
        });

        View rate_dialog_close = rate_dialog.findViewById(R.id.rate_dialog_close);
        rate_dialog_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Prefs prefs = new Prefs();
                prefs.ReviewInNextVersion();

                removeCustomDialog();
            }
        });

    }

    /**
     * After the base class removes the dialog, a pending study-mode change triggers one assignment
     * refresh. The flag is cleared before the refresh starts, so a repeated close does not refresh
     * again.
     */
    public void removeCustomDialog(){
        super.removeCustomDialog();

        if( mIsNeedReloadAfterCloseDialog ) {
            mIsNeedReloadAfterCloseDialog = false;

            updateAssignmentsFromServer( null );
        }
    }

    /**
     * When the main layout is missing, nothing happens, not even the default back action. A
     * visible custom dialog is closed first. Otherwise each fragment that implements IBackPressed
     * is asked in FragmentManager order, and the first one returning true consumes the press.
     */
    public void onBackPressed() {
        if( isMainView() ) {
            if (dialog_placeholder != null && dialog_placeholder.getVisibility() == View.VISIBLE) {
                removeCustomDialog();
            }
            else {
                List<Fragment> fragments = getSupportFragmentManager().getFragments();
                for (Fragment fr : fragments) {
                    if (fr instanceof IBackPressed) {
                        if (((IBackPressed) fr).onBackPressed()) {
                            return;
                        }
                    }
                }
                super.onBackPressed();
            }
        }
    }

    /**
     * Builds the post-review dialog in any FCActivity's placeholder. Status counts set the header,
     * title and icons. Two tabs switch between the refresh panel and the get-ahead panel. The
     * get-ahead panel creates a new task and ends the host with a result code. The refresh panel
     * lists the assignment's topics with checkboxes and creates or reuses a refresh task. A null
     * assignment shows nothing.
     */
    public static void ShowDoctorDialog( final FCActivity context, final Assignment assignment ){
        if( assignment != null ) {
            RecallStatus[] sts = assignment.getAllCVQuestionStatus();

            boolean isAllCorrect = true;
            boolean isAllIncorrect = true;
            int correct_count = 0;
            int i;
            // Statuses other than correct and incorrect count toward neither flag, so an empty
            // array leaves both isAllCorrect and isAllIncorrect true. For example, [correct,
            // incorrect, correct] clears both flags with correct_count 2, and the title is
            // formatted with 2 and 3.
            for( i = 0; i < sts.length; i++ ) {
                if( sts[ i ] == RecallStatus.correct ) {
                    isAllIncorrect = false;
                    correct_count++;
                } else if( sts[ i ] == RecallStatus.incorrect ) {
                    isAllCorrect = false;
                }
            }

            context.dialog_placeholder.removeAllViews();
            context.dialog_placeholder.setVisibility( View.VISIBLE );

            final View doctor_dialog = context.getLayoutInflater().inflate( R.layout.dialog_doctor, null );
            context.dialog_placeholder.addView( doctor_dialog );

            doctor_dialog.setVisibility( View.VISIBLE );

            final View doctor_dialog_tab_refresh = doctor_dialog.findViewById( R.id.doctor_dialog_tab_refresh );
            final View doctor_dialog_tab_getahead = doctor_dialog.findViewById( R.id.doctor_dialog_tab_getahead );
            final View doctor_dialog_refresh_panel = doctor_dialog.findViewById(R.id.doctor_dialog_refresh_panel);
            final View doctor_dialog_getahead_panel = doctor_dialog.findViewById(R.id.doctor_dialog_getahead_panel);
            final View tab_refresh_inducator = doctor_dialog.findViewById(R.id.tab_refresh_inducator);
            final View tab_getahead_inducator = doctor_dialog.findViewById(R.id.tab_getahead_inducator);

            // The tabs swap which panel is visible. INVISIBLE keeps the hidden indicator's space,
            // so the tab row does not shift. Which tab shows first comes from the layout.
            doctor_dialog_tab_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doctor_dialog_refresh_panel.setVisibility(View.VISIBLE);
                    doctor_dialog_getahead_panel.setVisibility(View.GONE);

                    tab_refresh_inducator.setVisibility(View.VISIBLE);
                    tab_getahead_inducator.setVisibility(View.INVISIBLE);
                }
            });

            doctor_dialog_tab_getahead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doctor_dialog_refresh_panel.setVisibility(View.GONE);
                    doctor_dialog_getahead_panel.setVisibility(View.VISIBLE);

                    tab_refresh_inducator.setVisibility(View.INVISIBLE);
                    tab_getahead_inducator.setVisibility(View.VISIBLE);
                }
            });

            final View getAheadProgress = doctor_dialog.findViewById(R.id.ahead_progress);
            final EditText getaheadCount = (EditText) doctor_dialog.findViewById(R.id.count);
            final TextView onGetAhead = (TextView) doctor_dialog.findViewById(R.id.post_ahead);
            final TextView availableCount = (TextView) doctor_dialog.findViewById(R.id.available_count);

            // On success with a real id, the mapping from this assignment to the new get-ahead id
            // is saved and the id returned as QUESTION_SET_ID with code 55, which
            // MainActivity.onActivityResult uses to open it. An id of -1 sends the same code
            // without the extra, so nothing opens. toMarkTopics returns code 22 with no data,
            // which opens the product list at the empty path.
            final GetAheadActivity.OnGetAheadResult onResult = new GetAheadActivity.OnGetAheadResult() {
                @Override
                public void onShowProgress() {
                    onGetAhead.setVisibility(View.GONE);
                    getAheadProgress.setVisibility(View.VISIBLE);
                }

                @Override
                public void onHideProgress() {
                    onGetAhead.setVisibility(View.VISIBLE);
                    getAheadProgress.setVisibility(View.GONE);
                }

                @Override
                public void onSuccessfullCreate(int get_ahead_assignment_id) {
                    Intent intent = new Intent();
                    if (get_ahead_assignment_id != -1) {
                        new Prefs().saveGetAheadId(assignment.getId(), get_ahead_assignment_id);

                        intent.putExtra("QUESTION_SET_ID", get_ahead_assignment_id);
                    }
                    context.setResult(RESULT_OPEN_ASSIGNMENT, intent);
                    context.finish();
                    context.overridePendingTransition(0, R.anim.hide_translate_down);
                }

                @Override
                public void toMarkTopics() {
                    context.setResult(RESULT_TO_PRODUCT_LIST);
                    context.finish();
                }

                @Override
                public void onCancel() {
                    context.removeCustomDialog();
                }
            };

            // Places the cursor after the text already in the count field.
            getaheadCount.setSelection(getaheadCount.length(), getaheadCount.length());
            getaheadCount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    boolean handled = false;
                    // Accepts an action id equal to the field's own id, as well as DONE. Text that
                    // does not parse is logged, and the action is still reported as handled.
                    if (actionId == R.id.count || actionId == EditorInfo.IME_ACTION_DONE) {

                        try {
                            int count = Integer.parseInt(getaheadCount.getText().toString());

                            GetAheadActivity.onGetAhead(context, textView, assignment.getId(), count, IQuestionSet.Kind.get_ahead_cv, onResult);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        handled = true;
                    }
                    return handled;
                }
            });

            onGetAhead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int count = Integer.parseInt(getaheadCount.getText().toString());

                        GetAheadActivity.onGetAhead(context, v, assignment.getId(), count, IQuestionSet.Kind.get_ahead_cv, onResult);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            });

            // Reset before the asynchronous request, so until the server answers only the cap of
            // 50 applies. A failed request hides the label and leaves no upper bound from the
            // server.
            mAvailableCountInt = -1;
            ServerAPI.getInstance().getQuestionsAvailableCount(true, new ServerAPI.OnResponseListener() {
                @Override
                public void OnResponse(boolean isOk, Object someobj) {
                    if (isOk) {
                        mAvailableCountInt = (Integer) someobj;

                        availableCount.setText(context.getString(R.string.n_available, ((Integer) someobj).intValue()));
                    } else {
                        availableCount.setVisibility(View.GONE);
                    }
                }
            });

            getaheadCount.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The count is capped at 50 and then at the available number. Each setText
                    // re-enters this watcher with the capped value. With 30 available, typing 75
                    // becomes 50 and then 30, and the button label ends at 30. Unparseable text,
                    // such as an empty field, throws and is swallowed, leaving the label
                    // unchanged.
                    try {
                        int count1 = Integer.parseInt(getaheadCount.getText().toString());
                        if (count1 > 50) {
                            count1 = 50;
                            getaheadCount.setText("" + count1);
                        }
                        if (mAvailableCountInt != -1 && count1 > mAvailableCountInt) {
                            count1 = mAvailableCountInt;
                            getaheadCount.setText("" + count1);
                        }
                        // A count of exactly 1 uses the singular label string.
                        if (count1 == 1) {
                            onGetAhead.setText(context.getString(R.string.create_post_ahead_cv_one, count1));
                        } else {
                            onGetAhead.setText(context.getString(R.string.create_post_ahead_cv, count1));
                        }
                    } catch (Exception e) {
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Setting "2" already runs the watcher, so the following line sets the same label a
            // second time.
            getaheadCount.setText("2");
            onGetAhead.setText(context.getString(R.string.create_post_ahead_cv, 2));

            ((TextView) doctor_dialog.findViewById( R.id.doctor_dialog_header_title )).setText(
                    !isAllIncorrect ? R.string.doctor_dialog_sweet : R.string.doctor_dialog_bummer );

            ((ImageView) doctor_dialog.findViewById( R.id.doctor_dialog_doctor )).setImageResource(
                    !isAllIncorrect ? R.drawable.doctor_female_happy : R.drawable.doctor_female_sad );

            ((ImageView) doctor_dialog.findViewById( R.id.doctor_dialog_header_icon )).setImageResource(
                    isAllCorrect ? R.drawable.task_correct : R.drawable.task_incorrect );

            final TextView doctor_dialog_title = (TextView) doctor_dialog.findViewById( R.id.doctor_dialog_title );
            final TextView doctor_dialog_msg = (TextView) doctor_dialog.findViewById( R.id.doctor_dialog_msg );

            // isAllCorrect is tested first, so a run with no correct or incorrect statuses gets
            // the all-correct texts.
            if( isAllCorrect ) {
                doctor_dialog_title.setText( R.string.doctor_dialog_title_correct );
                doctor_dialog_msg.setText( R.string.doctor_dialog_msg_correct );
            }
            else if( isAllIncorrect ) {
                doctor_dialog_title.setText( R.string.doctor_dialog_title_incorrect );
                doctor_dialog_msg.setText( R.string.doctor_dialog_msg_incorrect );
            }
            else {
                doctor_dialog_title.setText( context.getString(R.string.doctor_dialog_title_some_incorrect, correct_count, sts.length) );
                doctor_dialog_msg.setText( R.string.doctor_dialog_msg_some_incorrect );
            }

            LinearLayout topic_layout = (LinearLayout)doctor_dialog.findViewById( R.id.doctor_dialog_topic_layout );

            if( new Prefs().isNightMode() ){
                doctor_dialog.findViewById( R.id.doctor_dialog_panel ).setBackgroundResource( R.drawable.shadow_background_night );
                doctor_dialog_title.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                doctor_dialog_msg.setTextColor(TheApp.getColorResId( R.color.textColor_gray ));
                ((TextView) doctor_dialog.findViewById( R.id.doctor_dialog_tab_title_refresh )).setTextColor(TheApp.getColorResId(R.color.textColor_white));
                ((TextView) doctor_dialog.findViewById( R.id.doctor_dialog_tab_title_getahead )).setTextColor(TheApp.getColorResId(R.color.textColor_white));

                doctor_dialog.findViewById( R.id.get_ahead_panel ).setBackgroundResource( R.drawable.shadow_background_night );
                ((TextView)doctor_dialog.findViewById( R.id.get_ahead_cv_msg )).setTextColor( TheApp.getColorResId( R.color.textColor_white ) );
                ((TextView)doctor_dialog.findViewById( R.id.available_count )).setTextColor( TheApp.getColorResId( R.color.textColor_white ) );
            }

            final TextView button_ok = (TextView)doctor_dialog.findViewById( R.id.doctor_dialog_button_ok );

            // Sized to the topic count. Slots stay null for topics that getTopicByIndex returns as
            // null, which is why the loops below check for null.
            final CheckBox[] topicChecks = new CheckBox[ assignment.getTopicCount() ];

            if( assignment.getTopicCount() > 0 ) {
                topic_layout.setVisibility( View.VISIBLE );
                topic_layout.removeAllViews();

                // The OK label shows the sum of refresh-question counts over checked topics.
                // Checking topics with 3 and 5 refresh questions shows 8, and a sum of 0 falls
                // back to the plain label.
                final Runnable updateTopicChecks = new Runnable() {
                    @Override
                    public void run() {
                        int question_count = 0;
                        for( int i = 0; i < assignment.getTopicCount(); i++ ) {
                            if( i < topicChecks.length && topicChecks[i] != null && topicChecks[i].isChecked() ) {
                                question_count += assignment.getRefreshQuestionsCount( i );
                            }
                        }
                        if( question_count != 0 ) {
                            button_ok.setText(context.getString(R.string.doctor_dialog_button_ok_num, question_count ) );
                        }
                        else {
                            button_ok.setText(context.getString(R.string.doctor_dialog_button_ok ) );
                        }
                    }
                };

                // A topic's status is that of its latest question, except that incorrect sticks
                // once any of its questions is incorrect. [incorrect, correct] stays incorrect,
                // but [correct, unknown] ends unknown. Only correct gives a green row.
                SparseArray<RecallStatus> statusByQuestion = assignment.getHashAllCVQuestionStatus();

                SparseArray<RecallStatus> statusByTopic = new SparseArray<>();

                // Reuses the outer loop variable i. Each question's topic is used without a null
                // check.
                for( i = 0; i < assignment.getQuestionsCount(); i++ ) {
                    IQuestion q = assignment.getQuestionByIndex(i);

                    Topic topic = q.getTopic();

                    RecallStatus status = statusByQuestion.get( q.getId() );

                    RecallStatus s = statusByTopic.get(topic.getId());
                    if( s != null && ( s == RecallStatus.incorrect || status == RecallStatus.incorrect ) ) {
                        status = RecallStatus.incorrect;
                    }
                    statusByTopic.put( topic.getId(), status );
                }

                int count = assignment.getTopicCount();
                for( i = 0; i < count; i++) {
                    Topic topic = assignment.getTopicByIndex(i);

                    if( topic != null ) {
                        RecallStatus status = statusByTopic.get( topic.getId() );

                        // The last row hides its bottom separator. Tapping a row opens the topic
                        // with review type NONE.
                        View row = MainActivity.inflateTopicCVRow( context, topic, assignment.getRefreshQuestionsCount( i ), status == RecallStatus.correct, TopicViewFragment.ReviewType.NONE, i == count-1 );
                        topicChecks[ i ] = (CheckBox) row.findViewById( R.id.topic_check );

                        topic_layout.addView( row );

                        topicChecks[ i ].setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                                updateTopicChecks.run();
                            }
                        } );

                        // With a single topic, its checkbox and question count are hidden. The
                        // checkbox's state from the layout alone decides the OK label and whether
                        // that topic is sent.
                        if( assignment.getTopicCount() == 1 ) {
                            topicChecks[ i ].setVisibility( View.GONE );
                            row.findViewById( R.id.topic_qs_count ).setVisibility( View.GONE );
                        }

                    }
                }
                // Computes the initial OK label once all rows and their checkboxes exist.
                updateTopicChecks.run();

                button_ok.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick( View v ) {
                        // Topic ids are gathered into a set, so duplicates collapse. The dialog is
                        // removed before the refresh task is requested.
                        Set<Integer> topic_ids = new HashSet<Integer>();
                        for( int i = 0; i < assignment.getTopicCount(); i++ ) {
                            if( topicChecks[ i ] != null && topicChecks[ i ].isChecked() ) {
                                Topic topic = assignment.getTopicByIndex(i);
                                if( topic != null ) {
                                    topic_ids.add( topic.getId() );
                                }
                            }
                        }

                        context.removeCustomDialog();
                        MainActivity.GetRefreshTask( context, assignment, topic_ids, true );
                    }
                } );
            }
            else {
                // With no topics, only the get-ahead panel and the cancel button remain usable.
                topic_layout.setVisibility( View.GONE );
                button_ok.setVisibility( View.GONE );
            }

            TextView button_cancel = (TextView)doctor_dialog.findViewById( R.id.doctor_dialog_button_cancel );
            button_cancel.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {
                    context.removeCustomDialog();
                }
            } );

        }
    }

    /**
     * Builds one topic row. The mark image comes from a four-slot array with a 1 in the topic's
     * mark-kind slot, or all zeros when the kind is out of range. Tapping the mark pointer toggles
     * the marks menu, and on every tap the posted runnable re-runs initMenu, the width check and
     * all click handlers. The new handlers replace the old ones, so a click is never handled
     * twice.
     */
    public static View inflateTopicCVRow( final Activity context, final Topic topic, int questions_count, boolean isCorrect, final TopicViewFragment.ReviewType topicReviewType, boolean isLast ){
        final View row = context.getLayoutInflater().inflate( R.layout.row_topic_cv, null );

        TextView topicTitle = (TextView)row.findViewById( R.id.topic_title );
        final TextView topic_qs_count = (TextView)row.findViewById( R.id.topic_qs_count );
        final View topic_vertical_line = row.findViewById(R.id.topic_vertical_line);

        final ImageView topic_mark = (ImageView)row.findViewById( R.id.topic_mark_pointer );
        final View bottom_separator = row.findViewById( R.id.bottom_separator );
        // INVISIBLE rather than GONE keeps the last row the same height as the others.
        bottom_separator.setVisibility( isLast ? View.INVISIBLE : View.VISIBLE );

        if( new Prefs().isNightMode() ) {
            topicTitle.setTextColor(TheApp.getColorResId(R.color.textColor_white));
        }

        int marks[] = new int[ 4 ];

        Mark mark = TopicsMarksStore.getInstance().getMark( topic.getId() );
        if( mark.kind >= 0 && mark.kind < marks.length ) {
            marks[ mark.kind ]++;
        }
        topic_mark.setImageBitmap( TopicsMarksStore.getMarkImage( marks ) );

        topicTitle.setText( topic.getName() );
        topic_qs_count.setText(""+ questions_count);

        row.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                TopicViewActivity.show( context, topic.getId(), topicReviewType );
            }
        } );

        View correct_indicator = row.findViewById( R.id.correct_indicator );
        correct_indicator.setBackgroundResource( isCorrect ? R.color.rateGreen : R.color.rateRed );

        final View marks_layout = row.findViewById( R.id.marks_layout );

        topic_mark.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if( marks_layout.getVisibility() == View.VISIBLE ){
                    TopicsMarksStore.animationMarkMenuHide( marks_layout );
                    topic_vertical_line.setVisibility(View.INVISIBLE);
                }
                else {
                    TopicsMarksStore.animationMarkMenuShow( marks_layout );
                    topic_vertical_line.setVisibility(View.VISIBLE);
                }
                // Posting delays the menu wiring until after the current click has been handled.
                TheApp.getInstance().runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        View root = row.findViewById( R.id.marks_layout );

                        TopicsMarksStore.initMenu(
                                (TextView) root.findViewById( R.id.mark_urgent_text ),
                                (TextView) root.findViewById( R.id.mark_current_text ),
                                (TextView) root.findViewById( R.id.mark_past_text ),
                                (TextView) root.findViewById( R.id.mark_unmark_text ),
                                (ImageView) root.findViewById( R.id.mark_urgent ),
                                (ImageView) root.findViewById( R.id.mark_current ),
                                (ImageView) root.findViewById( R.id.mark_past ),
                                (ImageView) root.findViewById( R.id.mark_unmark ) );

                        final View mark_urgent_layout = row.findViewById( R.id.mark_urgent_layout );
                        final View mark_current_layout = row.findViewById( R.id.mark_current_layout );
                        final View mark_past_layout = row.findViewById( R.id.mark_past_layout );
                        final View mark_unmark_layout = row.findViewById( R.id.mark_unmark_layout );
                        final View indicator_cancel = row.findViewById( R.id.indicator_cancel  );
                        TopicsMarksStore.checkMenuWidth( mark_urgent_layout, mark_current_layout, mark_past_layout, mark_unmark_layout );

                        mark_urgent_layout.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                // After posting kind 1, the image is rebuilt from the kind read
                                // back from the store, not from the posted number. The four menu
                                // entries post 1, 2, 3 and 0.
                                TopicsMarksStore.getInstance().postMark( topic, 1 );

                                Mark mark = TopicsMarksStore.getInstance().getMark( topic.getId() );

                                int marks[] = new int[ 4 ];
                                marks[ mark.kind ] = 1;

                                topic_mark.setImageBitmap( TopicsMarksStore.getMarkImage( marks ) );
                                TopicsMarksStore.animationMarkMenuHide( marks_layout );
                                topic_vertical_line.setVisibility(View.INVISIBLE);
                            }
                        } );

                        mark_current_layout.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                TopicsMarksStore.getInstance().postMark( topic, 2 );

                                Mark mark = TopicsMarksStore.getInstance().getMark( topic.getId() );

                                int marks[] = new int[ 4 ];
                                marks[ mark.kind ] = 1;

                                topic_mark.setImageBitmap( TopicsMarksStore.getMarkImage( marks ) );
                                TopicsMarksStore.animationMarkMenuHide( marks_layout );
                                topic_vertical_line.setVisibility(View.INVISIBLE);
                            }
                        } );

                        mark_past_layout.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                TopicsMarksStore.getInstance().postMark( topic, 3 );

                                Mark mark = TopicsMarksStore.getInstance().getMark( topic.getId() );

                                int marks[] = new int[4];
                                marks[ mark.kind ] = 1;

                                topic_mark.setImageBitmap( TopicsMarksStore.getMarkImage( marks ) );
                                TopicsMarksStore.animationMarkMenuHide( marks_layout );
                                topic_vertical_line.setVisibility(View.INVISIBLE);
                            }
                        } );

                        mark_unmark_layout.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                TopicsMarksStore.getInstance().postMark( topic, 0 );

                                Mark mark = TopicsMarksStore.getInstance().getMark( topic.getId() );

                                int marks[] = new int[4];
                                marks[ mark.kind ] = 1;

                                topic_mark.setImageBitmap( TopicsMarksStore.getMarkImage( marks ) );
                                TopicsMarksStore.animationMarkMenuHide( marks_layout );
                                topic_vertical_line.setVisibility(View.INVISIBLE);
                            }
                        } );

                        indicator_cancel.setOnClickListener( new View.OnClickListener() {
                            @Override
                            public void onClick( View v ) {
                                // Cancel only hides the menu and the vertical line, and posts no
                                // mark.
                                TopicsMarksStore.animationMarkMenuHide( marks_layout );
                                topic_vertical_line.setVisibility(View.INVISIBLE);
                            }
                        } );
                    }
                } );
            }
        } );

        return row;
    }

    /**
     * First looks for a refresh assignment linked to this one in either direction. If one exists,
     * it opens immediately and returns, whatever topic_ids and startQuestionActivity hold.
     * Otherwise a non-empty topic set asks the server for a new refresh task; a null or empty set,
     * or a failed request, does nothing.
     */
    public static void GetRefreshTask( final Activity context, final Assignment assignment, Set<Integer> topic_ids, final boolean startQuestionActivity ) {
        if( assignment != null ) {
            ArrayList<Assignment> assignments = User.getCurrentUser().getAssignments();
            // reuse an existing refresh task linked to this assignment
            for( Assignment refreshAssignment : assignments ) {
                if( refreshAssignment.isKind( IQuestionSet.Kind.refresh ) && ( assignment.getRelatedAssignmentId() == refreshAssignment.getId() ||
                    refreshAssignment.getRelatedAssignmentId() == assignment.getId() ) ) {
                    QuestionsActivity.show( context, refreshAssignment.getId() );
                    return;
                }
            }

            if( topic_ids != null && topic_ids.size() > 0 ) {
                ServerAPI.getInstance().createRefreshTask( assignment.getId(), topic_ids, new ServerAPI.OnResponseListener() {
                    @Override
                    public void OnResponse( boolean isOk, Object someobj ) {
                        if( isOk && someobj != null && someobj instanceof Assignment ) {
                            final Assignment created = (Assignment)someobj;

                            TheApp.getInstance().getAnalytics().trackCreateRefreshTaskEvent();

                            // A returned refresh task with questions opens at once while
                            // assignments update in the background. Otherwise the screen opens
                            // only after the update, and then only if startQuestionActivity is
                            // true and the task has the refresh kind, even when it has zero
                            // questions.
                            if( startQuestionActivity && created != null && created.isKind( IQuestionSet.Kind.refresh ) && created.getQuestionsCount() != 0 ) {
                                updateAssignmentsFromServer_static( null );
                                QuestionsActivity.show( context, created.getId() );
                            }
                            else {
                                updateAssignmentsFromServer_static( new Runnable() {
                                    @Override
                                    public void run() {
                                        if( startQuestionActivity && created != null && created.isKind( IQuestionSet.Kind.refresh ) ) {
                                            QuestionsActivity.show( context, created.getId() );
                                        }
                                    }
                                } );
                            }
                        }
                    }
                } );
            }
        }
    }
}
