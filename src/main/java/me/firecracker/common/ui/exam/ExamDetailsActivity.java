/*
 * Shows the summary screen for one exam and lets the user start, continue or review it. It is
 * launched with an exam id and an optional title, looks the exam up in the shared ExamStore, and
 * finishes at once if the id is missing or unknown. Each time the screen resumes, it recomputes
 * the block, question and minute totals and rebuilds the block timeline. Both steps read the
 * exam's block sessions when any exist and fall back to its block definitions otherwise. Start
 * first creates a server session and fetches it before opening the exam, while Continue opens it
 * directly. Opening sends completed exams to the answers screen and others to the pager,
 * positioned in the current block.
 */
package me.firecracker.common.ui.exam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import me.firecracker.common.Model.exam.Exam;
import me.firecracker.common.Model.exam.ExamBlock;
import me.firecracker.common.Model.exam.ExamBlockSession;
import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.Model.exam.QuestionOccurrence;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FCActivity;
import me.firecracker.common.ui.exam.pager.ExamPagerActivity;
import me.firecracker.common.ui.html.QuestionWebView;
import me.firecracker.common.utils.TextUtils;

public class ExamDetailsActivity extends FCActivity {

    /**
     * Intent extra keys shared by show() and onCreate; the id is read back with -1 as the
     * "missing" default.
     */
    private static final String EXAM_ID_KEY = "EXAM_ID";
    private static final String TITLE_KEY = "TITLE";
    /**
     * Resolved once in onCreate from ExamStore; every later method reads its live state rather
     * than a copy of counts.
     */
    private Exam mExam;
    private LinearLayout mBlockList;
    private TextView mResetExamButton, mContinueExamButton, mStartExamButton;
    private ProgressBar mProgressBar;
    private QuestionWebView mDescription;
    private View mRootView;
    private TextView mExamTitle;
    private TextView mBlocksCount;
    private TextView mQuestionsCount;
    private TextView mMinutesCount;

    /**
     * A null context is ignored. The title extra is added only when non-null, so onCreate then
     * keeps the toolbar title from the layout. Passing 0 as the exit animation leaves the calling
     * screen without one while this screen slides up.
     */
    public static void show(Activity context, int exam_id, String title) {
        if (context != null) {
            Intent intent = new Intent(context, ExamDetailsActivity.class);
            intent.putExtra(EXAM_ID_KEY, exam_id);
            if (title != null)
                intent.putExtra(TITLE_KEY, title);
            context.startActivity(intent);
            context.overridePendingTransition(R.anim.show_translate_up, 0);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_details);
        mRootView = findViewById(R.id.root);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mDescription = (QuestionWebView) findViewById(R.id.description);
        String title = getIntent().getStringExtra(TITLE_KEY);
        if (title != null) {
            ((TextView) findViewById(R.id.toolbar_title)).setText(title);
        }
        // -1 marks an absent extra. Calling finish() inside onCreate makes Android skip onStart
        // and onResume, so updateUI never runs with a null mExam.
        int exam_id = getIntent().getIntExtra(EXAM_ID_KEY, -1);
        if (exam_id == -1) {
            finish();
        } else {
            mExam = ExamStore.getInstance().findExamById(exam_id);
            if (mExam == null) {
                finish();
            } else {
                // The description web view is filled and shown only for non-empty exam text;
                // otherwise it keeps the visibility set in the layout.
                if (!TextUtils.isEmpty(mExam.getText())) {
                    mDescription.setVisibility(View.VISIBLE);
                    mDescription.setHtml(mExam.getText());
                    mDescription.setTextParams(TheApp.getColorResId(R.color.textColor_darkgray), false);
                    mDescription.updateView();
                }
                // These lookups happen only when the exam was found, and the later methods rely on
                // them being non-null.
                mExamTitle = (TextView) findViewById(R.id.exam_title);
                mBlocksCount = (TextView) findViewById(R.id.blocks_count);
                mQuestionsCount = (TextView) findViewById(R.id.questions_count);
                mMinutesCount = (TextView) findViewById(R.id.minutes_count);
                mBlockList = (LinearLayout) findViewById(R.id.block_list);
                mResetExamButton = (TextView) findViewById(R.id.reset_exam);
                mStartExamButton = (TextView) findViewById(R.id.start_exam);
                mContinueExamButton = (TextView) findViewById(R.id.continue_exam);
                mProgressBar = (ProgressBar) findViewById(R.id.net_progress);

                mExamTitle.setText(mExam.getName());
                updateNightMode();
            }
        }
    }

    /**
     * Only the night case changes text colours; in day mode the counts keep their layout colours.
     * View.findViewById also matches the view itself, so the background is set on the root.
     */
    private void updateNightMode() {
        boolean isNight = new Prefs().isNightMode();
        if (mRootView != null)
            mRootView.findViewById(R.id.root).setBackgroundResource(isNight ? R.color.night_bg : android.R.color.white);
        if (isNight) {
            mBlocksCount.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            mQuestionsCount.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            mMinutesCount.setTextColor(TheApp.getColorResId(R.color.textColor_white));
        }
    }

    /**
     * Runs again on returning from the pager or answers screen, so the buttons, totals and
     * timeline show progress made there.
     */
    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Session data wins when present. For example, with 3 block sessions the header shows 3 blocks
     * and totals summed over those sessions; with none it falls back to the exam's block
     * definitions.
     */
    private void updateUI() {
        setupButtons();
        int blocksCount;
        int questionsCount;
        int minutesCount;
        ArrayList<ExamBlockSession> blockSessions = mExam.getExamBlockSessions();
        if (blockSessions.size() > 0) {
            blocksCount = blockSessions.size();
            questionsCount = mExam.getQuestionsCount(blockSessions);
            minutesCount = mExam.getMinutesAvailable(blockSessions);
        } else {
            ArrayList<ExamBlock> examBlocks = mExam.getExamBlocks();
            blocksCount = examBlocks.size();
            questionsCount = mExam.getBlocksQuestionsCount(examBlocks);
            minutesCount = mExam.getBlocksMinutesAvailable(examBlocks);
        }
        mBlocksCount.setText(getString(R.string.blocks_count, blocksCount));
        mQuestionsCount.setText(getString(R.string.questions_count, questionsCount));
        mMinutesCount.setText(getString(R.string.minutes_count, minutesCount));


        updateBlockList();
    }

    /**
     * Here a null completion flag counts as not completed. A completed exam with hidden results
     * gets no buttons at all.
     */
    private void setupButtons() {
        Boolean isCompleted = mExam.isCompleted();
        if (isCompleted == null)
            isCompleted = false;
        if (isCompleted && mExam.isHideResult()) {
            mContinueExamButton.setVisibility(View.GONE);
            mStartExamButton.setVisibility(View.GONE);
            mResetExamButton.setVisibility(View.GONE);
        } else {
            // For a completed exam the continue button is relabelled to review answers; it still
            // routes through continueExam.
            mContinueExamButton.setText(isCompleted ? R.string.review_answers : R.string.continue_exam);
            boolean isStarted = mExam.isStarted();
            // Reset is always hidden. Exactly one of Start and Continue is visible: an exam that
            // is started but not completed shows only Continue, and one not yet started shows only
            // Start.
            mResetExamButton.setVisibility(View.GONE);
            mContinueExamButton.setVisibility(isStarted ? View.VISIBLE : View.GONE);
            mStartExamButton.setVisibility(!isStarted ? View.VISIBLE : View.GONE);
            // Listeners are reassigned on every resume, each replacing the previous one.
            mStartExamButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startExam();
                }
            });
            mContinueExamButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    continueExam();
                }
            });
        }
    }

    /**
     * With no existing session it makes two chained server calls: create, then fetch. The progress
     * bar stays up until the second call returns or the first one fails. Any failure just hides
     * the bar and leaves the user here. If a session already exists, the exam opens immediately.
     */
    private void startExam() {
        if ((mExam != null) && (mExam.getExamSession() == null)) {
            mProgressBar.setVisibility(View.VISIBLE);
            ServerAPI.getInstance().createExamSession(mExam, null, new ServerAPI.OnResponseListener() {
                @Override
                public void OnResponse(boolean isOk, Object someobj) {
                    if (isOk) {
                        mExam.mIsUserOwn = true;
                        // The fetch request takes mExam.getExamSession(), read only after creation
                        // reported success.
                        ServerAPI.getInstance().getExamSession(mExam.getExamSession(), new ServerAPI.OnResponseListener() {
                            @Override
                            public void OnResponse(boolean isOk, Object someobj) {
                                mProgressBar.setVisibility(View.GONE);
                                if (isOk) {
                                    showExam();
                                }
                            }
                        });
                    } else
                        mProgressBar.setVisibility(View.GONE);
                }
            });
        } else
            showExam();
    }

    private void continueExam() {
        showExam();
    }

    /**
     * Unlike setupButtons, a null completion flag is routed to the answers screen as if completed.
     * Results are shown there unless the exam hides them.
     */
    private void showExam() {
        if (mExam != null) {
            Boolean isCompleted = mExam.isCompleted();
            if ((isCompleted == null) || (isCompleted)) {
                ExamAnswersActivity.show(this, mExam,!mExam.isHideResult());
            } else {
                // The block counts as the last one when its index equals the session count minus
                // one; with 3 sessions, index 2 is last.
                int blockIndex = mExam.currentExamBlockIndex();
                ExamBlockSession block = mExam.getExamBlockSessions(true).get(blockIndex);
                if (block != null)
                    openExamBlockSession(block, blockIndex, (blockIndex == mExam.getExamBlockSessionsCount() - 1));
            }
        }
    }

    /**
     * Starts the pager at the first unanswered question. For answered, answered, unanswered the
     * position is 2. If every question is answered or the list is empty, the position stays 0.
     */
    private void openExamBlockSession(ExamBlockSession block, int blockIndex, boolean isLastBlock) {
        int position = 0;
        final ArrayList<QuestionOccurrence> questions = block.getQuestionOccurrences();
        for (int i = 0; i < questions.size(); i++) {
            QuestionOccurrence q = questions.get(i);
            if (!q.isAnswered()) {
                position = i;
                break;
            }
        }
        ExamPagerActivity.show(this, block, blockIndex, position, isLastBlock);
    }

    /**
     * Clears and re-inflates every row on each call, so repeated resumes never duplicate rows.
     * Without sessions each block is drawn gray with its planned counts. With sessions, completed
     * blocks show the completed label and hide their minutes and icon, keeping the layout's own
     * drawables. Unfinished blocks get gray line and indicator images and their counts.
     */
    private void updateBlockList() {
        ArrayList<ExamBlock> blocks = mExam.getExamBlocks();
        ArrayList<ExamBlockSession> blockSessions = mExam.getExamBlockSessions();
        mBlockList.removeAllViews();
        if (blockSessions.size() == 0) {
            for (int i = 0; i < blocks.size(); i++) {
                ExamBlock b = blocks.get(i);
                View exam_block_view = getLayoutInflater().inflate(R.layout.row_exam_block, null);
                TextView title = (TextView) exam_block_view.findViewById(R.id.title);
                TextView questions_count = (TextView) exam_block_view.findViewById(R.id.questions_count);
                TextView minutes_count = (TextView) exam_block_view.findViewById(R.id.minutes_count);
                // Night mode is re-read from Prefs for every row.
                if (new Prefs().isNightMode()) {
                    title.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                    questions_count.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                    minutes_count.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                }
                // Parts are numbered from i + 1, so the first row is part 1.
                title.setText(mExam.getName() + " " + getString(R.string.part_n, i + 1));
                questions_count.setText(getString(R.string.questions_count, b.getQuestionsCount()));
                minutes_count.setText(getString(R.string.minutes_count, b.getMinutesCount()));
                ImageView line_up = (ImageView) exam_block_view.findViewById(R.id.line_up);
                ImageView indicator = (ImageView) exam_block_view.findViewById(R.id.indicator);
                ImageView line_down = (ImageView) exam_block_view.findViewById(R.id.line_down);
                // Hiding the top connector of the first row and the bottom connector of the last
                // row leaves lines only between rows.
                if (i == 0)
                    line_up.setVisibility(View.INVISIBLE);
                if (i == blocks.size() - 1)
                    line_down.setVisibility(View.INVISIBLE);
                line_up.setImageResource(R.drawable.exam_line_gray);
                indicator.setImageResource(R.drawable.exam_circle_gray);
                line_down.setImageResource(R.drawable.exam_line_gray);

                mBlockList.addView(exam_block_view);
            }
        } else {
            int unfinished_count = 0;
            for (int i = 0; i < blockSessions.size(); i++) {
                ExamBlockSession b = blockSessions.get(i);
                ExamBlockSession b_next = null;
                if (i < blockSessions.size() - 1)
                    b_next = blockSessions.get(i + 1);
                View exam_block_view = getLayoutInflater().inflate(R.layout.row_exam_block, null);
                TextView title = (TextView) exam_block_view.findViewById(R.id.title);
                TextView questions_count = (TextView) exam_block_view.findViewById(R.id.questions_count);
                TextView minutes_count = (TextView) exam_block_view.findViewById(R.id.minutes_count);
                if (new Prefs().isNightMode()) {
                    title.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                    questions_count.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                    minutes_count.setTextColor(TheApp.getColorResId(R.color.textColor_white));
                }
                title.setText(mExam.getName() + " " + getString(R.string.part_n, i + 1));
                ImageView line_up = (ImageView) exam_block_view.findViewById(R.id.line_up);
                ImageView indicator = (ImageView) exam_block_view.findViewById(R.id.indicator);
                ImageView line_down = (ImageView) exam_block_view.findViewById(R.id.line_down);
                if (b.isCompleted()) {
                    questions_count.setText(R.string.completed);
                    minutes_count.setVisibility(View.GONE);
                    exam_block_view.findViewById(R.id.minutes_icon).setVisibility(View.GONE);
                } else {
                    unfinished_count++;
                    questions_count.setText(getString(R.string.questions_count, b.getQuestionsCount()));
                    minutes_count.setText(getString(R.string.minutes_count, b.getMinutesCount()));
                    line_up.setImageResource(R.drawable.exam_line_gray);
                    indicator.setImageResource(R.drawable.exam_circle_gray);
                }
                // The connector below a row turns gray only when the next block is unfinished;
                // below a completed neighbour it keeps the layout drawable.
                if (b_next != null && !b_next.isCompleted())
                    line_down.setImageResource(R.drawable.exam_line_gray);
                if (i == 0)
                    line_up.setVisibility(View.INVISIBLE);
                if (i == blockSessions.size() - 1)
                    line_down.setVisibility(View.INVISIBLE);

                mBlockList.addView(exam_block_view);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
