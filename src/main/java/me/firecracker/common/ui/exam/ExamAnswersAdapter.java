/*
 * Renders the flat list of question items as rows. Each row shows "Question n", the user's answer
 * letter or an unanswered label, and a flag for marked questions; when results are visible it adds
 * a green or red dot for right or wrong. Each row root carries its item's IndexPath under a
 * dedicated tag id so the activity's click listener can map the row back to its block and
 * question. Rows are recycled through a ViewHolder stored as the view's plain tag.
 */
package me.firecracker.common.ui.exam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import me.firecracker.common.Model.exam.QuestionOccurrence;
import me.firecracker.common.Prefs;
import me.firecracker.common.R;
import me.firecracker.common.TheApp;
import me.firecracker.common.ui.questions.ChoiceAnswerAdapter;

public class ExamAnswersAdapter extends BaseAdapter {
    private ArrayList<Item> mData;
    private boolean mIsResultsVisible;

    public ExamAnswersAdapter (ArrayList<Item> data, boolean isResultsVisible) {
        mData = data;
        mIsResultsVisible = isResultsVisible;
    }

    @Override
    public int getCount () {
        return mData.size();
    }

    @Override
    public Object getItem (int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId (int position) {
        // The row id is the question occurrence's own id, not its position.
        return mData.get(position).question.getId();
    }

    @Override
    public View getView (int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView;
        ViewHolder holder;
        // A recycled view is reused only if it carries a holder tag.
        if (convertView != null && convertView.getTag() != null) {
            rowView = convertView;
            holder = (ViewHolder) rowView.getTag();
        } else {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_exam_questions, parent, false);
            holder = new ViewHolder();
            holder.root = rowView;
            rowView.setTag(holder);
            holder.title = (TextView) holder.root.findViewById(R.id.title);
            holder.answer = (TextView) holder.root.findViewById(R.id.answer);
            holder.indicator = (ImageView) holder.root.findViewById(R.id.indicator);
            holder.flag = (ImageView) holder.root.findViewById(R.id.flag);
            // The night-mode answer colour is applied only when a row is inflated, so a recycled
            // row keeps the colour it was created with.
            if (new Prefs().isNightMode()) {
                holder.answer.setTextColor(TheApp.getColorResId(R.color.textColor_white));
            }
        }

        Item item = mData.get(position);
        QuestionOccurrence question = item.question;
        // This keyed tag is separate from the holder tag and is rewritten on every bind because
        // the view may have held another item.
        holder.root.setTag(R.id.EXAM_INDEX_PATH_TAG_ID, item.indexPath);
        // Numbering uses the flat position plus one, so it runs on across blocks: position 4 reads
        // "Question 5" even when it is the second question of the second block.
        holder.title.setText(parent.getContext().getString(R.string.question_n, position + 1));
        // -1 means no answer was chosen, and the correctness dot is hidden.
        if (question.getUserAnswerOccurrenceId() == -1) {
            holder.answer.setText("- " + parent.getContext().getString(R.string.unanswered));
            holder.indicator.setVisibility(View.GONE);
        } else {
            // The letter comes from the chosen answer's index among the question's answers, e.g.
            // index 1 picks the second letter of ChoiceAnswerAdapter.answer_letter.
            holder.answer.setText("- " + ChoiceAnswerAdapter.answer_letter[question.getIndexOfAnswerId(question.getUserAnswerOccurrenceId())]);
            if (mIsResultsVisible) {
                holder.indicator.setVisibility(View.VISIBLE);
                // Correctness is decided by comparing the user's answer id with the correct answer
                // id.
                if(question.getUserAnswerOccurrenceId() == question.getCorrectAnswerOccurrenceId()) {
                    holder.indicator.setImageResource(R.drawable.circle_green);
                } else {
                    holder.indicator.setImageResource(R.drawable.circle_red);
                }
            } else {
                holder.indicator.setVisibility(View.GONE);
            }
        }

        // Visibility is set in both branches because a recycled row may still show the previous
        // item's flag.
        if (question.isMarked()) {
            holder.flag.setVisibility(View.VISIBLE);
        } else {
            holder.flag.setVisibility(View.GONE);
        }
        return rowView;
    }

    private static class ViewHolder {
        private View root;
        private TextView title;
        private TextView answer;
        private ImageView indicator;
        private ImageView flag;
    }

    public static class Item {
        public QuestionOccurrence question;
        public IndexPath indexPath;

        public Item (QuestionOccurrence question, IndexPath indexPath) {
            this.question = question;
            this.indexPath = indexPath;
        }
    }

    /**
     * sectionIndex is the block's position in the activity's block list, and rowIndex is the
     * question's position within that block.
     */
    public static class IndexPath {
        public int sectionIndex;
        public int rowIndex;

        public IndexPath (int sectionIndex, int rowIndex) {
            this.sectionIndex = sectionIndex;
            this.rowIndex = rowIndex;
        }
    }
}
