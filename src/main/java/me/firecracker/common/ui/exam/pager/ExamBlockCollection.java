/*
 * Flattens an exam's block sessions into one question array and keeps per-block totals, so that a
 * global question position can be mapped back to its block and to its place inside that block. The
 * private constructor looks the exam up in the store and builds the question array and both lists
 * together. create returns null when no exam is found, so every other method can rely on mExam and
 * the lists being set. All block lookups go through getCurrentBlockIndex. The remaining
 * IQuestionSet members delegate to the exam or return fixed values.
 */
package me.firecracker.common.ui.exam.pager;

import java.util.ArrayList;

import me.firecracker.common.Model.base.IQuestion;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.exam.Exam;
import me.firecracker.common.Model.exam.ExamBlockSession;
import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.Model.exam.QuestionOccurrence;

public class ExamBlockCollection implements IQuestionSet {
    private Exam mExam;
    /**
     * Running totals of questions per block. For blocks of 3, 5 and 2 questions it holds 3, 8, 10,
     * and each entry is the global index one past that block's last question.
     */
    private ArrayList<Integer> mBlocksSizes;
    /**
     * Each block's own question count, kept at the same position as the matching entry in
     * mBlocksSizes.
     */
    private ArrayList<Integer> mBlocksCounts;
    private IQuestion[] mAllQuestions;


    private ExamBlockCollection(int examId) {
        mExam = ExamStore.getInstance().findExamById(examId);
        if (mExam != null) {
            ArrayList<ExamBlockSession> blocks = mExam.getExamBlockSessions(true);
            ArrayList<QuestionOccurrence> all_questions = new ArrayList<>();
            mBlocksSizes = new ArrayList<>();
            mBlocksCounts = new ArrayList<>();
            int blocksSize = 0;
            for (ExamBlockSession block : blocks) {
                ArrayList<QuestionOccurrence> questions = block.getQuestionOccurrences();
                all_questions.addAll(questions);
                mBlocksCounts.add(questions.size());
                blocksSize += questions.size();
                mBlocksSizes.add(blocksSize);
            }
            // Questions are appended in block order, so positions in this array line up with the
            // running totals in mBlocksSizes.
            mAllQuestions = all_questions.toArray(new IQuestion[all_questions.size()]);
        }
    }

    public static ExamBlockCollection create(int examId) {
        ExamBlockCollection result = new ExamBlockCollection(examId);
        if (result.mExam == null) {
            result = null;
        }
        return result;
    }

    /**
     * Returns the first block whose running total is greater than globalIndex. With totals 3, 8,
     * 10, index 3 gives block 1 and index 9 gives block 2. An index at or past the total falls
     * back to the last block, and with no blocks the result is -1.
     */
    public int getCurrentBlockIndex(int globalIndex) {
        int i;
        for (i = 0; i < mBlocksSizes.size(); i++) {
            if (mBlocksSizes.get(i) > globalIndex) {
                return i;
            }
        }
        return mBlocksSizes.size() - 1;
    } 

    public boolean isLastBlock(int globalIndex) {
        return getCurrentBlockIndex(globalIndex) == mBlocksSizes.size() - 1;
    }

    public int getIndexInCurrentBlock(int globalIndex) {
        int currentBlockIndex = getCurrentBlockIndex(globalIndex);
        // Subtracts the previous block's running total. With totals 3, 8, 10, global index 5 is in
        // block 1, so it becomes 5 - 3 = 2.
        return currentBlockIndex != 0 ? globalIndex - mBlocksSizes.get(currentBlockIndex - 1) : globalIndex;
    }

    public int getCurrentBlockCount(int globalIndex) {
        int currentBlockIndex = getCurrentBlockIndex(globalIndex);
        return mBlocksCounts.get(currentBlockIndex);
    }


    @Override
    public int getId() {
        return mExam.getId();
    }

    @Override
    public IQuestion[] getQuestions() {
        return mAllQuestions;
    }

    @Override
    public int getQuestionsCount() {
        return mAllQuestions.length;
    }

    @Override
    public IQuestion getQuestionByIndex(int index) {
        // An index at or past the end returns null instead of throwing.
        return index < mAllQuestions.length ? mAllQuestions[index] : null;
    }

    @Override
    public Kind getKind() {
        return Kind.exam;
    }

    @Override
    public Boolean isAnswered() {
        return mExam.isCompleted();
    }

    @Override
	public boolean isHideResult() {
        return mExam.isHideResult();
    }

    @Override
    public boolean isSynced() {
        return true;
    }

    @Override
    public ArrayList<IQuestion> nonSyncedQuestionOccurrencesArray() {
        ArrayList<IQuestion> result = new ArrayList<>();
        // Filters by each question's own sync flag, even though isSynced reports the set itself as
        // synced.
        for (IQuestion q : mAllQuestions) {
            if (!q.isSynced()) {
                result.add(q);
            }
        }
        return result;
    }

    @Override
    public void snooze(int new_days_to_add) {

    }

    @Override
    public boolean canSnooze(int days) {
        return false;
    }

    @Override
    public boolean isAllowPausing() {
        return mExam.isAllowPausing();
    }

    @Override
    public boolean isKind(Kind... kinds) {
        // True if any of the given kinds equals this set's kind, which is always exam. An empty
        // argument list gives false.
        boolean isThere = false;
        Kind kind = getKind();
        for (Kind k : kinds) {
            if (kind == k) {
                isThere = true;
                break;
            }
        }
        return isThere;
    }

    @Override
    public ListGroup getListGroup() {
        return ListGroup.TodaysTasks;
    }

    @Override
    public IQuestion getSingleQuestion() {
        return null;
    }
}
