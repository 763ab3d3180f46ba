/*
 * Builds a plain-text info block about the current assignment, topic, exam or question and opens
 * the app's message composer prefilled with it. A subclass implements init(), which is expected to
 * call one of the initFeedbackButton overloads. Each overload collects lines into a list.
 * setMessageWith then joins them between "– Info –" and "– Feedback –" headers into mMessage.
 * send() runs init() first and opens the composer only when mMessage is non-null.
 */
package me.firecracker.common.Model;

import android.text.Spanned;

import java.util.ArrayList;

import me.firecracker.common.Model.base.IQuestion;
import me.firecracker.common.Model.base.IQuestionSet;
import me.firecracker.common.Model.exam.Exam;
import me.firecracker.common.Model.exam.QuestionOccurrence;
import me.firecracker.common.Model.topic.Topic;
import me.firecracker.common.TheApp;

public abstract class FeedbackInfo {
    private String mMessage;

    protected void initFeedbackButton(IQuestionSet assignment, IQuestion question){
        if(assignment != null) {
            int mAssignmentId = assignment.getId();
            ArrayList<String> list = new ArrayList<String>();

            // For these two kinds the question argument is ignored: only the assignment id and the
            // URL of the set's single question, if any, are recorded.
            if(assignment.isKind(IQuestionSet.Kind.daily_cv,IQuestionSet.Kind.get_ahead_cv)){
                list.add("CV: "+mAssignmentId);

                IQuestion q = assignment.getSingleQuestion();
                if(q != null){
                    list.add(questionUrl(mAssignmentId,q.getId()));
                }

            }else if(question != null) {
                Topic t = question.getTopic();
                if (t != null)
                    list.add(topicInfo(t));

                int question_id = question.getId();
                list.add(questionUrl(mAssignmentId, question_id));
                list.add("Question: " + question_id);
            }

            // Reached even when nothing was added, for example a non-CV set with a null question,
            // which gives a message holding only the two headers.
            setMessageWith(list);
        }
    }

    /**
     * With no question passed, lines are added only when the assignment is of a CV kind.
     */
    protected void initFeedbackButton(Assignment assignment){
        initFeedbackButton(assignment,null);
    }

    protected void initFeedbackButton(Topic topic){
        if(topic != null) {
            ArrayList<String> list = new ArrayList<String>();
            list.add(topicInfo(topic));

            String topic_url = topic.getTopicLink();
            if(topic_url != null)
                list.add("Url: "+topic_url);

            setMessageWith(list);
        }
    }

    protected void initFeedbackButton(Exam exam, IQuestion question){
        ArrayList<String> list = new ArrayList<String>();
        if(exam != null)
            list.add("Exam: "+exam.getId());

        if(question != null){
            // For an occurrence the reported id comes from getQuestionId() rather than the
            // occurrence's own getId().
            if(question instanceof QuestionOccurrence){
                int question_id = ((QuestionOccurrence)question).getQuestionId();
                list.add("Question: " + question_id);
            }else{
                int question_id =  question.getId();
                list.add("Question: " + question_id);
            }
        }

        // Unlike the other overloads, this one sets a message even when both arguments are null.
        setMessageWith(list);
    }



    /**
     * Replaces any earlier message instead of appending to it, so the last overload called wins.
     */
    private void setMessageWith(ArrayList<String> list){
        mMessage = "– Info –";
        for (String str : list) {
            mMessage += "\n"+str;
        }
        mMessage += "\n– Feedback –\n";
    }

    private String questionUrl(int assignment_id, int question_id) {
        // Builds a line such as "Url: …/tree/go/12/question/345" for assignment 12 and question
        // 345.
        return "Url: https://app.quizapp.example/#/tree/go/" + assignment_id + "/question/" + question_id;
    }

    /**
     * Topic 7 named "Algebra" gives "Topic: 7 Algebra"; with a null name it gives just "Topic: 7".
     */
    private String topicInfo(Topic t){
        String str = "Topic: ";
            str += t.getId();
        Spanned name = t.getName();
        if(name!=null)
            str += " "+name.toString();
        return str;
    }

    /**
     * mMessage is never cleared, so if init() sets nothing the message from a previous send is
     * shown again.
     */
    public void send(){
        init();
        if(mMessage != null) {
            TheApp.getInstance().Intercom_displayMessageComposer(mMessage);
        }
    }

    protected abstract void init();
}
