/*
 * Lists completed exams as rows showing the name, a score or a completion label, the minutes taken
 * and the finish date, coloured for night or day mode. It overrides ExamAdapter's getData and
 * getView. getData builds a new list from ExamStore's exam sessions on each call, keeping the exam
 * of each session whose exam is marked completed and has a non-empty name. getView calls getData
 * for every row it binds and reads the exam at that position.
 */
package me.firecracker.common.ui.exam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import me.firecracker.common.Model.exam.Exam;
import me.firecracker.common.Model.exam.ExamBlockSession;
import me.firecracker.common.Model.exam.ExamSession;
import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.utils.TextUtils;

public class ExamCompletedAdapter extends ExamAdapter {

    @Override
    protected ArrayList<Exam> getData () {
        ArrayList<Exam> result = new ArrayList<>();
        ArrayList<ExamSession> sessions = ExamStore.getInstance().getAllExamSessions();
        for (ExamSession s : sessions) {
            // Sessions are skipped if they have no exam, if the exam's completion is not TRUE
            // (null included), or if its name is empty.
            if (s.getExam() != null && s.getExam().isCompleted() == Boolean.TRUE && ! TextUtils.isEmpty(s.getExam().getName())) {
                result.add(s.getExam());
            }
        }
        return result;
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        ViewHolder holder;
        if (convertView != null && convertView.getTag() != null) {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        } else {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_exam_completed, parent, false);
            holder = new ViewHolder();
            holder.root = rowView;
            rowView.setTag(holder);
            holder.title = (TextView) holder.root.findViewById(R.id.title);
            holder.labelQuestions = (TextView) holder.root.findViewById(R.id.label_questions);
            holder.labelQuestionsCorrect = (TextView) holder.root.findViewById(R.id.label_questions_correct);
            holder.labelTime = (TextView) holder.root.findViewById(R.id.labelTime);
            holder.labelDate = (TextView) holder.root.findViewById(R.id.labelDate);
            holder.exam_clock = (ImageView) holder.root.findViewById(R.id.exam_clock);
            holder.calendar_dark = (ImageView) holder.root.findViewById(R.id.calendar_dark);
        }

        // The list is rebuilt for each row, so the position indexes a fresh list in the order
        // getAllExamSessions returns.
        Exam exam = getData().get(position);
        if(TheApp.isTesting()) {
            // Testing builds put the exam id in front of the name so rows can be told apart.
            holder.title.setText(exam.getId() + " " + exam.getName());
        } else {
            holder.title.setText(exam.getName());
        }
        ArrayList<ExamBlockSession> blocks = exam.getExamBlockSessions();
        // When results are hidden, the score text is blanked and the second label reads "exam
        // complete" instead of "correct".
        if (exam.isHideResult()) {
            holder.labelQuestions.setText("");
            holder.labelQuestionsCorrect.setText(R.string.exam_complete);
        } else {
            // Correct and total counts are both computed over the same blocks, giving text such as
            // 7 of 10.
            holder.labelQuestions.setText(parent.getContext().getString(R.string.count_of_count, exam.getAnswersCorrectCount(blocks), exam.getQuestionsCount(blocks)));
            holder.labelQuestionsCorrect.setText(R.string.correct);
        }
        holder.labelTime.setText(parent.getContext().getString(R.string.took_n_min, exam.getMinutesTook(blocks)));
        Date endDate = exam.getFinishDate(blocks);
        if (endDate != null) {
            // The fixed pattern and US locale keep the month/day/year digit order the same on
            // every device locale.
            holder.labelDate.setText(parent.getContext().getString(R.string.on_date, new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(endDate)));
        } else {
            // The date is cleared when there is none so a recycled row does not keep a stale date.
            holder.labelDate.setText(null);
        }
        // Colours and icons are set in both branches on every bind, so recycled rows follow the
        // current mode.
        if (new Prefs().isNightMode()) {
            holder.labelQuestions.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            holder.labelQuestionsCorrect.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            holder.labelTime.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            holder.labelDate.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            holder.exam_clock.setImageResource(R.drawable.exam_clock_night);
            holder.calendar_dark.setImageResource(R.drawable.calendar_night);
        } else {
            holder.labelQuestions.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
            holder.labelQuestionsCorrect.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
            holder.labelTime.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
            holder.labelDate.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
            holder.exam_clock.setImageResource(R.drawable.exam_clock);
            holder.calendar_dark.setImageResource(R.drawable.calendar_dark);
        }
        return rowView;
    }

    private static class ViewHolder {
        private View root;
        private TextView title;
        private TextView labelQuestions;
        private TextView labelQuestionsCorrect;
        private TextView labelTime;
        private TextView labelDate;
        private ImageView exam_clock;
        private ImageView calendar_dark;
    }

}
