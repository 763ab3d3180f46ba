/*
 * Shows every question occurrence of either a whole exam or a single exam block session. One of
 * the two show overloads starts it, passing an id and a results-visible flag in the intent.
 * onCreate resolves that id through ExamStore, closes the screen if nothing is found, and builds
 * mBlocks, the ordered list of block sessions. onResume flattens those blocks into adapter items,
 * each tagged with its block index and question index. Tapping a row opens ExamPagerActivity: as a
 * review when the exam or block is completed, and otherwise at the tapped block and question,
 * after which this screen closes.
 */
package me.firecracker.common.ui.exam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;

import me.firecracker.common.Model.exam.Exam;
import me.firecracker.common.Model.exam.ExamBlockSession;
import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.Model.exam.QuestionOccurrence;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.ui.FCActivity;
import me.firecracker.common.ui.exam.pager.ExamPagerActivity;

public class ExamAnswersActivity extends FCActivity {
    /**
     * The two id keys are alternatives; each show overload writes only one of them, and onCreate
     * checks the exam id first.
     */
    private static final String EXAM_ID_KEY = "EXAM_ID";
    private static final String EXAM_BLOCK_SESSION_ID_KEY = "EXAM_BLOCK_SESSION_ID";

    private View mRootView;
    private ListView mAnswerList;
    private Exam mExam;
    private ExamBlockSession mExamBlockSession;
    private ProgressBar mProgressBar;

    private static final String IS_RESULTS_VISIBLE_KEY = "IS_RESULTS_VISIBLE";
    private boolean mIsResultsVisible;
    /**
     * Blocks in display order; the sectionIndex of each row's IndexPath indexes into this list.
     */
    private ArrayList<ExamBlockSession> mBlocks;

    /**
     * Whole-exam entry point; a null context does nothing, but exam must be non-null because its
     * id is read.
     */
    public static void show (Activity context, Exam exam, boolean isResultsVisible) {
        if (context != null) {
            Intent intent = new Intent(context, ExamAnswersActivity.class);
            intent.putExtra(EXAM_ID_KEY, exam.getId());
            intent.putExtra(IS_RESULTS_VISIBLE_KEY, isResultsVisible);
            context.startActivity(intent);
            // Slides this screen up with no exit animation for the caller.
            context.overridePendingTransition(R.anim.show_translate_up, 0);
        }
    }

    public static void show (Activity context, ExamBlockSession examBlockSession, boolean isResultsVisible) {
        if (context != null) {
            Intent intent = new Intent(context, ExamAnswersActivity.class);
            intent.putExtra(EXAM_BLOCK_SESSION_ID_KEY, examBlockSession.getId());
            intent.putExtra(IS_RESULTS_VISIBLE_KEY, isResultsVisible);
            context.startActivity(intent);
            context.overridePendingTransition(R.anim.show_translate_up, 0);
        }
    }

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_answers);

        mRootView = findViewById(R.id.root);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
                finish();
            }
        });
        mProgressBar = (ProgressBar) findViewById(R.id.net_progress);
        // -1 stands for an absent extra, so a real id of -1 cannot be passed.
        int exam_id = getIntent().getIntExtra(EXAM_ID_KEY, -1);
        int exam_block_session_id = getIntent().getIntExtra(EXAM_BLOCK_SESSION_ID_KEY, -1);
        // Neither id was supplied, so there is nothing to show.
        if (exam_id == -1 && exam_block_session_id == -1) {
            finish();
        } else {
            mIsResultsVisible = getIntent().getBooleanExtra(IS_RESULTS_VISIBLE_KEY, false);
            mBlocks = null;
            if (exam_id != -1) {
                mExam = ExamStore.getInstance().findExamById(exam_id);
                if (mExam == null) {
                    finish();
                    return;
                }
                mBlocks = mExam.getExamBlockSessions(true);
            } else if (exam_block_session_id != -1) {
                mExamBlockSession = ExamStore.getInstance().findExamBlockSessionById(exam_block_session_id);
                if (mExamBlockSession == null) {
                    finish();
                    return;
                }
                // A single block is wrapped in a one-element list so that onResume and the click
                // handler treat both modes alike; every row's sectionIndex is then 0.
                mBlocks = new ArrayList<>();
                mBlocks.add(mExamBlockSession);
            }

            mAnswerList = (ListView) findViewById(R.id.answer_list);
            mAnswerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick (AdapterView<?> parent, View view, int position, long id) {
                    // The tag is written onto each row root by ExamAnswersAdapter.getView.
                    Object tag = view.getTag(R.id.EXAM_INDEX_PATH_TAG_ID);
                    if (tag != null && tag instanceof ExamAnswersAdapter.IndexPath) {
                        if (isCompleted()) {
                            // review mode
                            mProgressBar.setVisibility(View.VISIBLE);
                            // In review mode the whole exam gets the flat list position, while a
                            // single block gets block index 0 with the same position, because
                            // there its positions equal its row indexes, e.g. the third row passes
                            // 2.
                            if (mExam != null) {
                                ExamPagerActivity.show(ExamAnswersActivity.this, mExam, position);
                            } else if (mExamBlockSession != null) {
                                ExamPagerActivity.show(ExamAnswersActivity.this, mExamBlockSession, 0, position, true);
                            }
                        } else {
                            ExamAnswersAdapter.IndexPath indexPath = (ExamAnswersAdapter.IndexPath) tag;
                            int blockIndex = indexPath.sectionIndex;
                            ExamBlockSession block = mBlocks.get(blockIndex);
                            if (ServerAPI.getInstance().getCurrentUser() != null && block != null) {
                                mProgressBar.setVisibility(View.VISIBLE);
                                // The last argument is true only when the tapped block is the last
                                // one, e.g. with three blocks only rows in block 2 pass true. The
                                // screen is finished so the pager replaces it, and nothing happens
                                // unless a current user is signed in.
                                ExamPagerActivity.show(ExamAnswersActivity.this, block, blockIndex, indexPath.rowIndex, blockIndex != mBlocks.size() - 1 ? false : true);
                                finish();
                            }
                        }
                    }
                }
            });
            updateNightMode();
        }
    }

    private void updateNightMode () {
        boolean isNight = new Prefs().isNightMode();
        if (mRootView != null) {
            mRootView.setBackgroundResource(isNight ? R.color.night_bg : android.R.color.white);
        }
    }

    /**
     * Checks the exam first. A null completion state on the exam counts as not completed, and with
     * neither exam nor block the result is false.
     */
    private boolean isCompleted () {
        boolean result = false;
        if (mExam != null) {
            Boolean completed = mExam.isCompleted();
            if (completed != null) {
                result = completed;
            }
        } else if (mExamBlockSession != null) {
            result = mExamBlockSession.isCompleted();
        }
        return result;
    }

    @Override
    public void onResume () {
        super.onResume();
        ArrayList<ExamAnswersAdapter.Item> questions = new ArrayList<>();
        for (int i = 0; i < mBlocks.size(); i++) {
            ExamBlockSession s = mBlocks.get(i);
            ArrayList<QuestionOccurrence> qs = s.getQuestionOccurrences();
            for (int j = 0; j < qs.size(); j++) {
                QuestionOccurrence q = qs.get(j);
                questions.add(new ExamAnswersAdapter.Item(q, new ExamAnswersAdapter.IndexPath(i, j)));
            }
        }
        mAnswerList.setAdapter(new ExamAnswersAdapter(questions, mIsResultsVisible));
        if (mProgressBar != null) {
            mProgressBar.setVisibility(View.GONE);
        }
    }
}
