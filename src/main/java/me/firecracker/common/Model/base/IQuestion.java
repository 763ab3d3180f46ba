/*
 * Describes a question: its body and explanation, its answer choices and the right answer (as
 * object, id and index), the user's Answer and Recall, and its snooze and sync state. It also
 * gives its attachments, concepts and topic, and its type, recall or choice. setScore and
 * updateCVRecall each return a Recall for an assignment. setScore also takes a database and a
 * new-item flag.
 */
package me.firecracker.common.Model.base;

import android.util.SparseArray;

import java.util.ArrayList;

import me.firecracker.common.Model.Answer;
import me.firecracker.common.Model.Attachment;
import me.firecracker.common.Model.MyDatabase;
import me.firecracker.common.Model.Recall;
import me.firecracker.common.Model.topic.Concept;
import me.firecracker.common.Model.topic.Topic;

public interface IQuestion {

    public enum QuestionType {
        recall,
        choice
    }

    String getExplanation();

    IAnswer getRightAnswer();

    int getRightAnswerId();

    int getRightAnswerIndex();

    String getBody();

    Answer getAnswer();

    Recall getRecall();

    boolean isSnoozed();

    boolean justSnoozed();

    boolean isAnswered();

    boolean isSynced();

    IAnswer[] getPossibleAnswers();

    Recall updateCVRecall(int assignment_id, int possible_answer_id);

    void speakPossibleAnswers();

    void speak();

    int getIndexOfAnswerId(int answerId);

    Recall setScore(int score, int assignment_id, MyDatabase db, boolean new_item);

    int getId();

    int getOrder();

    String getMoreInfo();

    String htmlRepresentation(boolean showExplanation);

    Attachment[] getAttachments();

    Attachment[] getMoreInfoAttachments();

    QuestionType getQuestionType();

    int getSelectedAnswerId();

    ArrayList<Concept> getConceptsArray(boolean unique);

    Topic getTopic();

    SparseArray<Concept> conceptsDict();
}
