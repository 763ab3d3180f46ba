/*
 * Shows the results of a finished exam or of one exam block session. The screen gives the title,
 * time taken and finish date, and a round chart of correct, incorrect and unanswered counts. For a
 * whole exam it also shows a bar chart of summary statistics fetched from the server. Each of the
 * two show methods sets the mode by putting either an exam id or a block session id in the intent.
 * onCreate resolves that id through the exam store and closes the screen if the id is absent or
 * unknown. The resolved object feeds one of the updateCompletedTextsFor overloads, and the server
 * response is cached in mData so the bar chart can be redrawn later.
 */
package me.firecracker.common.ui.exam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.exam.Exam;
import me.firecracker.common.Model.exam.ExamBlockSession;
import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.FCActivity;

public class ExamResultsActivity extends FCActivity {
    private static final String EXAM_ID_KEY = "EXAM_ID";
    private static final String EXAM_BLOCK_SESSION_ID_KEY = "EXAM_BLOCK_SESSION_ID";
    private static final String ASSIGNMENT_ID_KEY = "ASSIGNMENT_ID";

    private View mRootView;
    private TextView mExamTitle;
    private TextView mLabelTime;
    private TextView mLabelDate;
    private TextView mGreenCount;
    private TextView mRedCount;
    private TextView mGrayCount;


    private ExamRoundProgressBar mProgress;
    private BarChartView mBarChart;

    private ProgressBar mNetProgress0;
    private ProgressBar mNetProgress1;

    /**
     * Holds the last statistics response as a plain Object, cast to SparseArray when the chart is
     * updated. It stays null until a response arrives, and also when the response carried no data.
     */
    private Object mData;

    /**
     * Exactly one of these is set once onCreate gets past its checks, matching the kind of id
     * found in the intent.
     */
    private Exam mExam;
    private ExamBlockSession mExamBlockSession;

    /**
     * Does nothing for a null activity or exam. Otherwise the screen slides up over the caller.
     */
    public static void show(Activity context, Exam exam) {
        if (context == null || exam == null)
            return;

        Intent intent = new Intent(context, ExamResultsActivity.class);
        intent.putExtra(EXAM_ID_KEY, exam.getId());
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.show_translate_up, 0);
    }

    /**
     * The assignment id is put in the intent only when an assignment is given.
     */
    public static void show(Activity context, ExamBlockSession examBlock, Assignment assignment) {
        if (context == null || examBlock == null)
            return;

        Intent intent = new Intent(context, ExamResultsActivity.class);
        intent.putExtra(EXAM_BLOCK_SESSION_ID_KEY, examBlock.getId());
        if (assignment!=null)
            intent.putExtra(ASSIGNMENT_ID_KEY, assignment.getId());
        context.startActivity(intent);
        context.overridePendingTransition(R.anim.show_translate_up, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_results);

        mRootView = findViewById(R.id.root);

        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // -1 marks an absent id. When both ids are present the exam id wins, and a missing or
        // unknown id finishes the activity before any other view is looked up.
        int exam_id = getIntent().getIntExtra(EXAM_ID_KEY, -1);
        int exam_block_session_id = getIntent().getIntExtra(EXAM_BLOCK_SESSION_ID_KEY, -1);

        if (exam_id!=-1) {
            mExam = ExamStore.getInstance().findExamById(exam_id);
            if (mExam == null) {
                finish();
                return;
            }
        } else if (exam_block_session_id!=-1) {
            mExamBlockSession = ExamStore.getInstance().findExamBlockSessionById(exam_block_session_id);
            if (mExamBlockSession == null) {
                finish();
                return;
            }
        } else {
            finish();
            return;
        }

        mExamTitle = (TextView)findViewById(R.id.exam_title);

        mLabelTime = (TextView)findViewById(R.id.labelTime);
        mLabelDate = (TextView)findViewById(R.id.labelDate);

        mGreenCount = (TextView)findViewById(R.id.green_count);
        mRedCount = (TextView)findViewById(R.id.red_count);
        mGrayCount = (TextView)findViewById(R.id.gray_count);

        mProgress = (ExamRoundProgressBar)findViewById(R.id.round_progress);
        mBarChart = (BarChartView)findViewById(R.id.bar_chart);

        // The first spinner is registered with the app object. The second belongs to the bar chart
        // and is hidden below once it is no longer needed.
        mNetProgress0 = (ProgressBar)findViewById(R.id.net_progress);
        mNetProgress1 = (ProgressBar)findViewById(R.id.net_progress1);
        TheApp.getInstance().setNetProgress(mNetProgress0);

        if (mExam != null) {
            updateCompletedTextsFor(mExam);
        } else if (mExamBlockSession != null) {
            updateCompletedTextsFor(mExamBlockSession);
        } else {
            finish();
            return;
        }

        // Summary statistics are fetched only for a whole exam. For a block session, the bar chart
        // panel and its spinner are hidden instead.
        if (exam_id != -1) {
            ServerAPI.getInstance().getExamSummaryStatistics(exam_id, new ServerAPI.OnResponseListener() {
                @Override
                public void OnResponse(boolean isOk, Object data) {
                    // The spinner is hidden whether or not the call succeeded, and a null payload
                    // leaves the chart without an update.
                    mNetProgress1.setVisibility(View.GONE);
                    mData = data;
                    if (data != null) {
                        mBarChart.update((SparseArray) data, false);
                    }
                }
            });
        } else {
            mNetProgress1.setVisibility(View.GONE);
            findViewById(R.id.bar_chart_panel).setVisibility(View.GONE);
        }

        // In testing mode, a tap on the chart calls update again with the cached response and true
        // as the second argument.
        if (TheApp.isTesting()) {
            mBarChart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mData != null) {
                        mBarChart.update((SparseArray) mData, true);
                    }
                }
            });
        }

        // The answers screen gets true unless the exam or block session has its results hidden.
        findViewById(R.id.review_answers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mExam != null)
                    ExamAnswersActivity.show(ExamResultsActivity.this, mExam, !mExam.isHideResult());
                else if (mExamBlockSession != null) {
                    ExamAnswersActivity.show(ExamResultsActivity.this, mExamBlockSession, !mExamBlockSession.isHideResult());
                }
            }
        });

        updateNightMode();
    }

    /**
     * In day mode only the root background is set here. Every other view keeps the colours the
     * layout gives it.
     */
    private void updateNightMode() {
        boolean isNight = new Prefs().isNightMode();

        if (mRootView != null)
            mRootView.setBackgroundResource(isNight ? R.color.night_bg : android.R.color.white);

        if (isNight) {
            ((ImageView) mRootView.findViewById(R.id.exam_clock)).setImageResource(R.drawable.exam_clock_night);
            ((TextView) mRootView.findViewById(R.id.labelTime)).setTextColor(TheApp.getColorResId(R.color.textColor_white));
            ((ImageView) mRootView.findViewById(R.id.calendar)).setImageResource(R.drawable.calendar_night);
            ((TextView) mRootView.findViewById(R.id.labelDate)).setTextColor(TheApp.getColorResId(R.color.textColor_white));
            mGreenCount.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            ((TextView) mRootView.findViewById(R.id.green_count_text)).setTextColor(TheApp.getColorResId(R.color.textColor_white));
            mRedCount.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            ((TextView) mRootView.findViewById(R.id.red_count_text)).setTextColor(TheApp.getColorResId(R.color.textColor_white));
            mGrayCount.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            ((TextView) mRootView.findViewById(R.id.gray_count_text)).setTextColor(TheApp.getColorResId(R.color.textColor_white));
            ((TextView) mRootView.findViewById(R.id.how_you_stack_up)).setTextColor(TheApp.getColorResId(R.color.textColor_white));
        }
    }

    /**
     * Counts come from the exam's block sessions. Answered minus correct gives incorrect, and the
     * rest of the total is unanswered. For example, 10 questions with 8 answered and 6 correct
     * show 6, 2 and 2, and pass 6 / 8 = 0.75 to the bar chart.
     */
    private void updateCompletedTextsFor(Exam exam) {
        mExamTitle.setText(exam.getName());

        ArrayList<ExamBlockSession> blocks = exam.getExamBlockSessions();
        int time = exam.getMinutesTook(blocks);
        mLabelTime.setText(getString(R.string.took_n_min, time));

        Date endDate = exam.getFinishDate(blocks);
        // The date is formatted as MM/dd/yyyy with a US locale whatever the device settings are.
        // With no finish date the label is cleared.
        if (endDate != null) {
            mLabelDate.setText(getString(R.string.on_date,
                    new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(endDate)));
        } else {
            mLabelDate.setText(null);
        }

        int total = exam.getQuestionsCount(blocks);
        int correct = exam.getAnswersCorrectCount(blocks);
        int incorrect = exam.getAnswersTotalCount(blocks) - correct;
        mProgress.setProgress(correct, incorrect, total - correct - incorrect);
        // The share counts answered questions only. It falls back to 0 when nothing was answered,
        // which avoids dividing by zero.
        mBarChart.setCorrectAnswersPercent((correct + incorrect) > 0 ? (float)correct / (float)(correct + incorrect) : 0f);

        mGreenCount.setText(""+correct);
        mRedCount.setText(""+incorrect);
        mGrayCount.setText(""+(total-correct-incorrect));
    }

    /**
     * For a block session, the total is the number of question occurrences, and it also fills the
     * title through the block-name string. The count and chart steps mirror the exam overload.
     */
    private void updateCompletedTextsFor(ExamBlockSession examBlock) {
        int total = examBlock.getQuestionOccurrences().size();
        mExamTitle.setText(getString(R.string.exam_result_block_name, total));

        int time = examBlock.getMinutesTook();
        mLabelTime.setText(getString(R.string.took_n_min, time));

        Date endDate = examBlock.getEndedAt();
        if (endDate != null) {
            mLabelDate.setText(getString(R.string.on_date,
                    new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(endDate)));
        } else {
            mLabelDate.setText(null);
        }

        int correct = examBlock.getAnswersCorrectCount();
        int incorrect = examBlock.getAnswersTotalCount() - correct;
        mProgress.setProgress(correct, incorrect, total - correct - incorrect);
        mBarChart.setCorrectAnswersPercent((correct + incorrect) > 0 ? (float)correct / (float)(correct + incorrect) : 0f);

        mGreenCount.setText(""+correct);
        mRedCount.setText(""+incorrect);
        mGrayCount.setText(""+(total-correct-incorrect));
    }

    /**
     * Redraws the bar chart from the cached response, passing true, each time the screen resumes.
     * If no response has arrived yet, nothing happens.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mData != null) {
            mBarChart.update((SparseArray) mData, true);
        }
    }
}
