/*
 * Choice-answer list adapter for exam questions that never shows the per-answer explanation text.
 * When the adapter type is LOCKED, it reuses that row slot to show the percentage of all schools
 * that picked each answer. It passes null for the base adapter's third constructor argument and
 * supplies its own row layout.
 */
package me.firecracker.common.ui.exam.pager;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import me.firecracker.common.Model.base.IAnswer;
import me.firecracker.common.Model.exam.AnswerOccurrence;
import me.firecracker.common.R;
import me.firecracker.common.ui.questions.ChoiceAnswerAdapter;

public class ExamChoiceAnswerAdapter  extends ChoiceAnswerAdapter {

    public ExamChoiceAnswerAdapter(Context context, IAnswer[] pos_answers,
                                   String moreInfo, int selectedAnswerId,
                                   AdapterType inType, OnRightAnswerSelectedListener listener) {
        super(context, pos_answers, null, moreInfo, selectedAnswerId, inType, listener);
    }

    @Override
    protected void showExplanation(ChoiceAnswerAdapter.ViewHolder holder, int position) {
        // ignore explanation
        holder.explanation.setVisibility(View.GONE);
    }

    @Override
    protected int getRowLayoutRes() {
        return  R.layout.row_pos_answer;
    }

    /**
     * Only LOCKED counts as showing results. LOCKED_YELLOW and every other type keep the
     * percentages hidden.
     */
    public boolean isExplanationVisible() {
        return mType == ChoiceAnswerAdapter.AdapterType.LOCKED;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView =super.getView(position, convertView, parent);
        boolean isExplanationVisible = isExplanationVisible();
        ChoiceAnswerAdapter.ViewHolder holder = (ChoiceAnswerAdapter.ViewHolder) rowView.getTag();
        if (isExplanationVisible) {
            holder.explanation.setVisibility(View.VISIBLE);
            // Every answer passed in must be an AnswerOccurrence for this cast to hold.
            showPercent(holder.explanation, ((AnswerOccurrence)mPosAnswers[position]).allSchools);
        } else {
            holder.explanation.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * A value of -1 means there is no statistic, and the label is hidden. Any other value is
     * clamped to 0..100, so 130 shows as 100 and -5 shows as 0.
     */
    private void showPercent(TextView percentLabel, int percent) {
        if (percent != -1) {
            int value = Math.max(0, Math.min(100, percent));
            percentLabel.setText(percentLabel.getContext().getString(R.string.all_school_percent, value));
            percentLabel.setVisibility(View.VISIBLE);
        } else {
            percentLabel.setVisibility(View.GONE);
        }
    }
}
