/*
 * Shows the details of an assignment with one action button, driven either by an exam or by an
 * exam block session. The activity calls show with both ids, and updateUI resolves one of them
 * through ExamStore. updateUI then picks the title, paragraphs and button style from the
 * completion state and the assignment's kind. For an exam, a button tap may start a chain:
 * createExamSessionFor, then showExam, then openExamBlockSession, each continuing through a
 * Runnable once the server responds. mExam and mExamBlockSession are shared fields, and most
 * helpers assume that updateUI has already set one of them.
 */
package me.firecracker.common.ui.details.quiz;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.exam.Exam;
import me.firecracker.common.Model.exam.ExamBlockSession;
import me.firecracker.common.Model.exam.ExamSession;
import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.Model.exam.QuestionOccurrence;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.R;
import me.firecracker.common.ui.details.ADetailsFragment;
import me.firecracker.common.ui.exam.ExamResultsActivity;
import me.firecracker.common.ui.exam.pager.ExamPagerActivity;

public class WeeklyQuizDetailsFragment extends ADetailsFragment {
  private TextView mTaskTitle, mParagraphs, mButton;
  private int exam_id = -1;
  private int exam_block_session_id = -1;
  private Exam mExam;
  private ExamBlockSession mExamBlockSession;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    rootView = inflater.inflate(R.layout.fragment_quiz_details, container, false);
    mTaskTitle = (TextView) rootView.findViewById(R.id.task_title);
    mParagraphs = (TextView) rootView.findViewById(R.id.paragraphs);
    return rootView;
  }

  /**
   * Stores the ids before passing the assignment on, so they are in place before the UI is
   * refreshed.
   */
  public void show(Assignment assignment, int exam_id, int exam_block_session_id) {
    this.exam_id = exam_id;
    this.exam_block_session_id = exam_block_session_id;
    show(assignment);
  }

  @Override
  protected void updateUI() {
    // The exam id takes precedence over the block session id. If the lookup finds nothing, the
    // method returns without changing any view.
    if (exam_id != -1) {
      mExam = ExamStore.getInstance().findExamById(exam_id);
      if (mExam == null) return;
    } else if (exam_block_session_id != -1) {
      mExamBlockSession = ExamStore.getInstance().findExamBlockSessionById(exam_block_session_id);
      if (mExamBlockSession == null) return;
    }

    TextView mButtonLink = (TextView) rootView.findViewById(R.id.button_link);
    TextView mButtonRounded = (TextView) rootView.findViewById(R.id.button_rounded);
    mTaskTitle.setText(getTaskTitle());
    mParagraphs.setText(mergeStrings(getMessageParagraphs()));
    // A completed item gets the link-style button and an open one gets the rounded button; the
    // style not used is hidden.
    if (isCompleted()) {
      mButton = mButtonLink;
      mButtonRounded.setVisibility(View.GONE);
    } else {
      mButton = mButtonRounded;
      mButtonLink.setVisibility(View.GONE);
    }
    mButton.setText(getActionButtonTitle());
    boolean isHiddenResult = mExam == null ? false : mExam.isHideResult();
    // The button is hidden only when the item is completed and the exam hides its results; a block
    // session never counts as hiding results.
    mButton.setVisibility((isCompleted() && isHiddenResult) ? View.GONE : View.VISIBLE);
    mButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (mExam != null) {
          Boolean isCompleted = mExam.isCompleted();
          if (isCompleted == null) {
            isCompleted = false;
          }
          // A tap starts or resumes the exam while it is unfinished or its results are hidden. The
          // button shows a building label until the chain reaches showExam's callback, which
          // restores the saved title.
          if (!isCompleted || mExam.isHideResult()) {
            final String title = mButton.getText().toString();
            mButton.setText(R.string.building);
            createExamSessionFor(mExam, new Runnable() {
              @Override
              public void run() {
                showExam(new Runnable() {
                  @Override
                  public void run() {
                    mButton.setText(title);
                  }
                });
              }
            });
          } else {
            ExamResultsActivity.show(getActivity(), mExam);
          }
        } else {
          // A block session opens at block index 0 and is flagged as the last block.
          openExamBlockSession(mExamBlockSession, 0, true);
        }
      }
    });
  }

  /**
   * Every branch of this method ends by running onFinish once: when the exam is null, when
   * creation fails, after the follow-up session fetch, or when no session is attached.
   */
  private void createExamSessionFor(final Exam exam, final Runnable onFinish) {
    if (exam == null) {
      if (onFinish != null) {
        onFinish.run();
      }
      return;
    }
    ServerAPI.getInstance().createExamSession(exam, null, new ServerAPI.OnResponseListener() {
      @Override
      public void OnResponse(boolean isOk, Object someobj) {
        if (!isOk) {
          if (onFinish != null) {
            onFinish.run();
          }
        } else {
          ExamSession session = exam.getExamSession();
          if (session != null) {
            // The exam is marked as the user's own before its session details are fetched.
            exam.mIsUserOwn = true;
            ServerAPI.getInstance().getExamSession(session, new ServerAPI.OnResponseListener() {
              @Override
              public void OnResponse(boolean isOk, Object someobj) {
                if (onFinish != null) {
                  onFinish.run();
                }
              }
            });
          } else if (onFinish != null) {
            onFinish.run();
          }
        }
      }
    });
  }

  private void showExam(final Runnable onFinish) {
    if (mExam == null) {
      if (onFinish != null) {
        onFinish.run();
      }
    }
    // The block to resume is the exam's current block. For example, with 3 blocks and current
    // index 2, index + 1 equals the count, so it is the last block.
    final int blockIndex = mExam.currentExamBlockIndex();
    final ExamBlockSession block = mExam.getExamBlockSessions().get(blockIndex);

    final boolean isLastBlock;
    if (mExam.getExamBlockSessionsCount() == blockIndex + 1) {
      isLastBlock = true;
    } else {
      isLastBlock = false;
    }

    if (block != null) {
      // The block opens whether or not the resume call succeeded, and onFinish runs after the
      // pager has been launched.
      ServerAPI.getInstance().resumeExamBlockSession(block, new ServerAPI.OnResponseListener() {
        @Override
        public void OnResponse(boolean isOk, Object someobj) {
          openExamBlockSession(block, blockIndex, isLastBlock);
          if (onFinish != null) {
            onFinish.run();
          }
        }
      });
    } else {
      if (onFinish != null) {
        onFinish.run();
      }
    }
  }

  /**
   * Opens at the first unanswered question. For example, if questions 0 and 1 are answered and
   * question 2 is not, it opens at 2; if every question is answered, it opens at 0.
   */
  private void openExamBlockSession(ExamBlockSession session, int blockIndex, boolean isLastBlock) {
    ArrayList<QuestionOccurrence> questions = session.getQuestionOccurrences();
    int position = 0;
    for (int i = 0; i < questions.size(); i++) {
      QuestionOccurrence q = questions.get(i);
      if (!q.isAnswered()) {
        position = i;
        break;
      }
    }
    ExamPagerActivity.show(getActivity(), session, blockIndex, position, isLastBlock);
  }

  /**
   * A block session's state takes precedence over the exam's. A null exam result counts as not
   * completed.
   */
  private boolean isCompleted() {
    boolean completed;
    if (mExamBlockSession != null) {
      completed = mExamBlockSession.isCompleted();
    } else {
      Boolean result = mExam.isCompleted();
      completed = result == null ? false : result;
    }
    return completed;
  }

  private String getTaskTitle() {
    return isCompleted() ? "All questions answered" : mAssignment.isWeeklyDiagnostic() ?
        "Let's see how prepared you are" : "Let's answer some questions";
  }

  /**
   * Daily-subject assignments get "Do Cases" or "Review Cases". Other assignments get "Review
   * Answers" once completed; otherwise "Start" or "Continue" plus the kind, for example "Continue
   * Quiz" for a started weekly quiz.
   */
  private String getActionButtonTitle() {
    return mAssignment.isDailySubject() ? (isCompleted() ? "Review" : "Do") + " Cases" :
        (
            isCompleted() ? "Review Answers" :
                ((mExam.isStarted()) ? "Continue" : "Start") + " " + (mAssignment.isWeeklyQuiz() ? "Quiz" : "Progress Exam"));
  }

  /**
   * Joins the parts with a blank line between them; an empty array gives an empty string.
   */
  private String mergeStrings(String[] strings) {
    String result = "";
    for (int i = 0; i < strings.length; i++) {
      if (i != 0) {
        result += "\n\n";
      }
      result += strings[i];
    }
    return result;
  }

  /**
   * A completed item has no paragraphs, so the paragraph text is left empty. Otherwise three
   * paragraphs are chosen by kind, with the progress-exam text used when the assignment is neither
   * a weekly quiz nor a daily subject.
   */
  private String[] getMessageParagraphs() {
    return isCompleted() ?
        new String[]{} :
        mAssignment.isWeeklyQuiz() ?
            new String[]{getString(R.string.paragraphs_weekly_quiz0), getString(R.string.paragraphs_weekly_quiz1), getString(R.string.paragraphs_weekly_quiz2)} :
            mAssignment.isDailySubject() ?
                new String[]{getString(R.string.paragraphs_daily_subject0), getString(R.string.paragraphs_daily_subject1), getString(R.string.paragraphs_daily_subject2)} :
                new String[]{getString(R.string.paragraphs_progress_exam0), getString(R.string.paragraphs_progress_exam1), getString(R.string.paragraphs_progress_exam2)};
  }
}
