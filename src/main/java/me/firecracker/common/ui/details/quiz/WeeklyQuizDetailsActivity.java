/*
 * Opens a details screen for one assignment, backed either by an exam or by a single exam block
 * session. The two static show methods put the assignment id and one of the two ids into the
 * intent, then start the screen for a result with a slide-up animation. onCreate reads those
 * extras back, looks up the assignment on the current user and passes everything to the fragment
 * in its layout. It finishes at once when any required piece is missing.
 */
package me.firecracker.common.ui.details.quiz;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import me.firecracker.common.Model.Assignment;
import me.firecracker.common.Model.exam.Exam;
import me.firecracker.common.Model.exam.ExamBlockSession;
import me.firecracker.common.Network.ServerAPI;
import me.firecracker.common.R;
import me.firecracker.common.ui.details.ADetailsActivity;

public class WeeklyQuizDetailsActivity extends ADetailsActivity {
  private static final String EXAM_BLOCK_SESSION_ID_KEY = "EXAM_BLOCK_SESSION_ID";
  private static final String EXAM_ID_KEY = "EXAM_ID";
  /**
   * Passed to startActivityForResult, so the calling activity can recognise this screen's result.
   */
  public static int REQUEST_ID = 2014;

  /**
   * Does nothing when either argument is null. Only the block session id is put into the intent,
   * so the exam id extra reads back as -1.
   */
  public static void show(Activity context, ExamBlockSession blockSession, Assignment assignment) {
    if (assignment == null || blockSession == null) return;
    Intent intent = new Intent(context, WeeklyQuizDetailsActivity.class);
    intent.putExtra(EXAM_BLOCK_SESSION_ID_KEY, blockSession.getId());
    intent.putExtra("QUESTION_SET_ID", assignment.getId());
    context.startActivityForResult(intent, REQUEST_ID);
    context.overridePendingTransition(R.anim.show_translate_up, 0);
  }

  /**
   * Puts the exam id into the intent and leaves out the block session id, so the screen takes the
   * exam path.
   */
  public static void show(Activity context, Exam exam, Assignment assignment) {
    if (assignment == null || exam == null) return;
    Intent intent = new Intent(context, WeeklyQuizDetailsActivity.class);
    intent.putExtra(EXAM_ID_KEY, exam.getId());
    intent.putExtra("QUESTION_SET_ID", assignment.getId());
    context.startActivityForResult(intent, REQUEST_ID);
    context.overridePendingTransition(R.anim.show_translate_up, 0);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_quiz_details);
    inflateViews();
    // -1 is the missing-value marker for all three ids read in this method.
    int assignment_id = getIntent().getIntExtra("QUESTION_SET_ID", -1);
    if (assignment_id == -1) {
      finish();
    } else {
      // The lookup needs a logged-in user; with no current user the assignment is treated as
      // missing, and the screen closes.
      Assignment assignment = ServerAPI.getInstance().getCurrentUser() != null ? ServerAPI.getInstance().getCurrentUser().getAssignmentById(assignment_id) : null;
      if (assignment == null) {
        finish();
      } else {
        int exam_id = getIntent().getIntExtra(EXAM_ID_KEY, -1);
        int exam_block_session_id = getIntent().getIntExtra(EXAM_BLOCK_SESSION_ID_KEY, -1);
        // At least one of the two ids must be present; the fragment's updateUI uses the exam id
        // whenever it is set.
        if (exam_id == -1 && exam_block_session_id == -1) {
          finish();
        } else {
          // The fragment comes from the layout set above, so setContentView must run before this
          // lookup.
          mFragment = (WeeklyQuizDetailsFragment) getSupportFragmentManager()
              .findFragmentById(R.id.fragment_view);
          ((WeeklyQuizDetailsFragment) mFragment).show(assignment, exam_id, exam_block_session_id);
        }
      }
    }
  }
}
