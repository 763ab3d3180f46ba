/*
 * Lists the exams in the exam store that have a session but are not yet completed, and binds each
 * one to an in-progress row. getData filters the store's sessions again on every call, and getView
 * takes the item at its position from that fresh list, so each row reflects the store at bind
 * time. A row shows the exam name and its block, question and minute counts. Those counts come
 * from the exam's block sessions when any exist and from its block definitions otherwise. Any
 * count that is zero is hidden, and the text is coloured from the night-mode preference.
 */
package me.firecracker.common.ui.exam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import me.firecracker.common.Model.exam.Exam;
import me.firecracker.common.Model.exam.ExamBlock;
import me.firecracker.common.Model.exam.ExamBlockSession;
import me.firecracker.common.Model.exam.ExamSession;
import me.firecracker.common.Model.exam.ExamStore;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.utils.TextUtils;

public class ExamInProgressAdapter extends ExamAdapter {

    @Override
    protected ArrayList<Exam> getData() {
        // Builds a new list on each call, so an empty store gives an empty list. It skips a
        // session with no exam, with an exam whose completion flag is not Boolean.FALSE, or with
        // an empty exam name.
        ArrayList<Exam> result = new ArrayList<>();

        ArrayList<ExamSession> sessions = ExamStore.getInstance().getAllExamSessions();
        for (ExamSession s : sessions) {
            if (s.getExam()!=null && s.getExam().isCompleted() == Boolean.FALSE && !TextUtils.isEmpty(s.getExam().getName()))
                result.add(s.getExam());
        }

        return result;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflator = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ViewHolder holder;
        // A recycled view is reused only if it carries a ViewHolder tag. Otherwise a fresh row is
        // inflated and its child views are looked up once and cached in the holder.
        if (convertView==null || convertView.getTag()==null) {
            convertView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_exam_inprogress,
                            parent, false);
            holder = new ViewHolder();
            holder.root = convertView;
            convertView.setTag(holder);

            holder.title = (TextView)holder.root.findViewById(R.id.title);
            holder.blocks_count = (TextView)holder.root.findViewById(R.id.blocks_count);
            holder.questions_count = (TextView)holder.root.findViewById(R.id.questions_count);
            holder.minutes_count = (TextView)holder.root.findViewById(R.id.minutes_count);
            holder.exam_clock = (ImageView)holder.root.findViewById(R.id.exam_clock);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Exam exam;
        // If the store has shrunk since the list was counted, the position can be past the end,
        // and the row is then returned without being bound.
        try {
            exam = getData().get(position);
        } catch (IndexOutOfBoundsException ex) {
            return convertView;
        }

        // In testing mode the exam id is put in front of the name, for example "42 Midterm".
        if (TheApp.isTesting())
            holder.title.setText(exam.getId() + " " + exam.getName());
        else
            holder.title.setText(exam.getName());

        int blocks_count;
        int questions_count;
        int minutes_count;
        ArrayList<ExamBlockSession> blockSessions = exam.getExamBlockSessions();
        // Counts come from the exam's block sessions when it has any. With none, they come from
        // the exam's block definitions instead.
        if (blockSessions.size() > 0) {
            blocks_count = blockSessions.size();
            questions_count = exam.getQuestionsCount(blockSessions);
            minutes_count = exam.getMinutesAvailable(blockSessions);
        } else {
            ArrayList<ExamBlock> examBlocks = exam.getExamBlocks();
            blocks_count = examBlocks.size();
            questions_count = exam.getBlocksQuestionsCount(examBlocks);
            minutes_count = exam.getBlocksMinutesAvailable(examBlocks);
        }
        // A zero count hides its label rather than showing 0, and zero minutes also hide the clock
        // icon. Each branch sets visibility explicitly because the row may be recycled from one
        // where the view was hidden.
        if (blocks_count == 0) {
            holder.blocks_count.setVisibility(View.GONE);
        } else {
            holder.blocks_count.setText(parent.getContext().getString(R.string.blocks_count, blocks_count));
            holder.blocks_count.setVisibility(View.VISIBLE);
        }
        if (questions_count == 0) {
            holder.questions_count.setVisibility(View.GONE);
        } else {
            holder.questions_count.setText(parent.getContext().getString(R.string.questions_count, questions_count));
            holder.questions_count.setVisibility(View.VISIBLE);
        }
        if (minutes_count == 0) {
            holder.minutes_count.setVisibility(View.GONE);
            holder.exam_clock.setVisibility(View.GONE);
        } else {
            holder.minutes_count.setText(parent.getContext().getString(R.string.minutes_count, minutes_count));
            holder.minutes_count.setVisibility(View.VISIBLE);
            holder.exam_clock.setVisibility(View.VISIBLE);
        }
        // Colours and the clock image are set in both branches on every bind, so a recycled row
        // never keeps the other mode's look. The preference is read anew each time.
        if (new Prefs().isNightMode()) {
            holder.blocks_count.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            holder.questions_count.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            holder.minutes_count.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            holder.exam_clock.setImageResource(R.drawable.exam_clock_night);
        } else {
            holder.blocks_count.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
            holder.questions_count.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
            holder.minutes_count.setTextColor(TheApp.getColorResId(R.color.textColor_normal));
            holder.exam_clock.setImageResource(R.drawable.exam_clock);
        }

        return convertView;
    }

    /**
     * Caches the row's child views on the row's tag so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        View root;
        TextView title;
        TextView blocks_count;
        TextView questions_count;
        TextView minutes_count;
        ImageView exam_clock;
    }

}
